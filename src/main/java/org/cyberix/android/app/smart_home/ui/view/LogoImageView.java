/*
 * Logo image view that hides itself on displays 640 pixels tall or less and caps its measured
 * height at the logo_height dimension.
 */
package org.cyberix.android.app.smart_home.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import org.cyberix.android.app.smart_home.R;

public class LogoImageView extends AppCompatImageView {
  public LogoImageView(Context context) {
    super(context);
  }

  public LogoImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LogoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    // getSize reports the display size in pixels, so the 640 threshold below is in pixels, not
    // density-independent units.
    display.getSize(size);

    // Nothing here makes the view visible again, so once hidden it stays hidden even if a later
    // measure sees a taller display.
    if (size.y <= 640) {
      setVisibility(GONE);
    }
    // AT_MOST lets the image be shorter than logo_height but never taller, whatever height the
    // parent offered.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.logo_height), MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
