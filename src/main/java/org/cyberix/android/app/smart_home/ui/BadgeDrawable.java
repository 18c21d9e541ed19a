/*
 * Drawable that paints a count in white text on a filled circle near the top-right corner of its
 * bounds, for use as one layer of a LayerDrawable icon. setCount stores the text and hides the
 * badge when the count is "0". setBadge reuses the badge already in the given layer, or creates
 * one, sets its count and puts it back into the icon.
 */
package org.cyberix.android.app.smart_home.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import org.cyberix.android.app.smart_home.R;

public class BadgeDrawable extends Drawable {

  private Paint mBadgePaint;
  private Paint mBadgeBorderPaint;
  private Paint mTextPaint;

  private Rect mTxtRect = new Rect();

  private String mCount = "";
  /**
   * False until setCount is called with a count other than "0", so a new badge draws nothing.
   */
  private boolean mWillDraw;

  public BadgeDrawable(Context context) {

    Resources resources = context.getResources();
    float mTextSize = resources.getDimension(R.dimen.text_size_piko);

    mBadgePaint = new Paint();
    mBadgePaint.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorCritical));
    mBadgePaint.setAntiAlias(true);
    mBadgePaint.setStyle(Paint.Style.FILL);

    mBadgeBorderPaint = new Paint();
    mBadgeBorderPaint.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorCritical));
    mBadgeBorderPaint.setAntiAlias(true);
    mBadgeBorderPaint.setStyle(Paint.Style.FILL);

    mTextPaint = new Paint();
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setTypeface(Typeface.DEFAULT);
    mTextPaint.setTextSize(mTextSize);
    mTextPaint.setAntiAlias(true);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public void draw(Canvas canvas) {
    if (!mWillDraw) {
      return;
    }

    Rect bounds = getBounds();
    float width = bounds.right - bounds.left;

    // The radius is a third of the larger side. For 60x60 bounds it is 60/2/1.5 = 20, centerX =
    // 60-20-1+5 = 44 and centerY = 20-5 = 15, so the circle, drawn at radius 22, reaches past the
    // right and top edges.
    float radius = ((Math.max(width, bounds.bottom - bounds.top)) / 2) / 1.5f;
    float centerX = width - radius - 1 + 5;
    float centerY = radius - 5;

    canvas.drawCircle(centerX, centerY, (int) (radius + 2), mBadgeBorderPaint);

    canvas.drawCircle(centerX, centerY, (int) (radius + 1), mBadgePaint);

    // CENTER alignment centres the text horizontally on centerX. The baseline then moves down by a
    // third of the measured text height so the glyphs sit near the circle's centre.
    mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);

    float textHeight = mTxtRect.bottom - mTxtRect.top;
    float textY = centerY + (textHeight / 3f);

    canvas.drawText(mCount, centerX, textY, mTextPaint);
  }

  /**
   * Alpha and colour filters have no effect on this badge, and getOpacity reports UNKNOWN.
   */
  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  /**
   * The comparison ignores case, and any other string, including an empty one, shows the badge.
   * count must not be null, because equalsIgnoreCase is called on it.
   */
  public void setCount(String count) {
    mCount = count;
    mWillDraw = !count.equalsIgnoreCase("0");
    invalidateSelf();
  }

  /**
   * containerResId must be a layer id of icon. Reusing an existing BadgeDrawable in that layer
   * keeps a second badge from being stacked on each call.
   */
  public static void setBadge(Context context, LayerDrawable icon, int containerResId, String count) {

    Drawable mBadgeDrawable = icon.findDrawableByLayerId(containerResId);
    BadgeDrawable badge;

    if (mBadgeDrawable instanceof BadgeDrawable) {
      badge = (BadgeDrawable) mBadgeDrawable;
    } else {
      badge = new BadgeDrawable(context);
    }

    badge.setCount(count);

    // mutate keeps the layer swap from spreading to other drawables that share the icon's constant
    // state.
    icon.mutate();
    icon.setDrawableByLayerId(containerResId, badge);
    icon.invalidateSelf();
  }
}
