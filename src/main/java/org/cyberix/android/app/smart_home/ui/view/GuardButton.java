/*
 * Compound guard control that shows a house's emergency-mode variable as a tinted round button
 * with an icon, a progress ring, a status text, a caption and an optional call section.
 * setEmergencyMode parses the variable's value and sets each of these for the mode. A long press
 * on the main button calls onGuardButtonClicked, and a long press on the disarming button calls
 * onGuardDisarming; a short press there only shows a hint toast. The listener must be set before
 * any long press, because both handlers call it without a null check.
 */
package org.cyberix.android.app.smart_home.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.Variable;

import timber.log.Timber;

public class GuardButton extends ConstraintLayout {

  public static final String TAG = "GuardButton";

  private final int ANIMATION_DURATION = 300;

  private FloatingActionButton actionButton;

  private ImageView actionIcon;

  private ProgressBar actionProgress;

  private TextView guardStatus;

  private TextView guardCaption;

  private View guardCallLayout;

  /**
   * Last parsed mode, read by the main button's long-press handler; it is null until
   * setEmergencyMode is first called.
   */
  private House.EmergencyMode emergencyMode;



  public GuardButton(Context context) {
    super(context);
    init();
  }

  public GuardButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GuardButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.layout_guard_button, this);

    actionButton = (FloatingActionButton) findViewById(R.id.guardActionButton);
    actionIcon = (ImageView)findViewById(R.id.guardActionIcon);
    actionProgress = (ProgressBar)findViewById(R.id.guardActionProgress);

    guardStatus = (TextView)findViewById(R.id.guardStatus);
    guardCaption = (TextView)findViewById(R.id.guardCaption);
    guardCallLayout = findViewById(R.id.guardCallLayout);
    Button guardDisarming = (Button)findViewById(R.id.guardDisarming);

    guardDisarming.setOnClickListener((v) -> {
        Toast.makeText(getContext(), getContext().getString(R.string.press_for_disarming), Toast.LENGTH_SHORT).show();
    });

    guardDisarming.setOnLongClickListener((v) -> {
        guardClickListener.onGuardDisarming();
        return true;
    });

    actionButton.setOnLongClickListener((v) -> {
      guardClickListener.onGuardButtonClicked();
      // The listener is notified in every mode, but in DISARMING the press is reported as not
      // consumed. The framework then skips its long-press haptic feedback. While the mode is still
      // null, this returns true.
      return emergencyMode != House.EmergencyMode.DISARMING;
    });

  }

  private GuardClickListenr guardClickListener;

  public void setOnGuardClickListener(GuardClickListenr listener) {
    guardClickListener = listener;
  }

  public void setEmergencyMode(Variable variable) {

    emergencyMode = House.EmergencyMode.fromString(variable.value);
    Timber.tag(TAG).d("setEmergencyMode " + variable.value + ", " + emergencyMode);
    // The status text comes from the variable's own title for its value, not from the parsed mode.
    guardStatus.setText(variable.getValueTitle());

    // Each listed case sets the button tint, progress ring, caption, call layout and ripple, so no
    // look from the previous mode lingers. The icon is the exception: ARMING, REARMING and
    // DISARMING keep whatever icon is already there.
    switch (emergencyMode) {
      case IDLE:
      case CANCELED:
      case EXCLUDED:
        setButtonColor(R.color.colorGray);
        setIconResource(R.drawable.shield_norm);
        setProgressColor(0);
        guardCaption.setText(getContext().getString(R.string.press_for_arming));
        guardCallLayout.setVisibility(GONE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorGreen));

        break;
      case ARMED:
        setButtonColor(R.color.colorGreen);
        setIconResource(R.drawable.shield_norm);
        setProgressColor(0);
        guardCaption.setText(getContext().getString(R.string.press_for_disarming));
        guardCallLayout.setVisibility(GONE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorGray));

        break;
      case ARMING:
      case REARMING: {
        // shield_norm is set here only when the button has never had an icon, for example when the
        // first mode received is ARMING.
        if (actionIcon.getDrawable() == null) {
          setIconResource(R.drawable.shield_norm);
        }
        setButtonColor(R.color.colorGray);
        // A non-zero color resource shows the indeterminate ring and tints it; passing 0 hides it.
        setProgressColor(R.color.colorGreen);
        guardCaption.setText(getContext().getString(R.string.press_for_cancel));
        guardCallLayout.setVisibility(GONE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorGray));

        break;
      }
      case DISARMING:
        if (actionIcon.getDrawable() == null) {
          setIconResource(R.drawable.shield_norm);
        }
        setButtonColor(R.color.colorWarning);
        setProgressColor(R.color.colorWarning);
        guardCaption.setText("");
        guardCallLayout.setVisibility(GONE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorGray));
        break;
      case ALARMED:
        setButtonColor(R.color.colorCritical);
        setIconResource(R.drawable.shield_alarm);
        setProgressColor(0);
        guardCaption.setText(getContext().getString(R.string.press_for_rearming));
        // ALARMED is the only case that shows the call layout; every other case hides it.
        guardCallLayout.setVisibility(VISIBLE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorWarning));

        break;
      case ERROR:
        setButtonColor(R.color.colorWarning);
        setIconResource(R.drawable.shield_error);
        setProgressColor(0);
        guardCaption.setText(getContext().getString(R.string.press_for_arming));
        guardCallLayout.setVisibility(GONE);
        actionButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.colorCritical));

        break;
      // Modes not listed change nothing, so the previous appearance stays in place.
      default:
        break;
    }
  }

  private void setButtonColor(int resourceId) {
    // Resolves the color resource to a single color value, from which the button tint list is
    // built.
    int color = getResources().getColor(resourceId);
    actionButton.setBackgroundTintList(getColorStateList(color));
  }

  private void setIconResource(int resourceId) {
    actionIcon.setImageResource(resourceId);
  }

  private void setProgressColor(int resourceId) {
    // 0 means no progress. INVISIBLE rather than GONE keeps the ring's space in the layout, so the
    // other views do not shift.
    if (resourceId == 0) {
      actionProgress.setVisibility(View.INVISIBLE);
    } else {
      int color = getResources().getColor(resourceId);
      actionProgress.setVisibility(View.VISIBLE);
      // SRC_IN replaces the drawable's colors with this one while keeping its shape and alpha.
      actionProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private ColorStateList getColorStateList(int color) {
    // The list has one entry, which maps state_enabled to the single given color.
    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
    int[] colors = new int[]{color};
    return new ColorStateList(states, colors);
  }

  public interface GuardClickListenr {
    void onGuardButtonClicked();
    void onGuardDisarming();
  }
}
