/*
 * Extends the material date picker with an extra reset button in its done/cancel button row. A
 * single listener receives both the chosen date and the reset.
 */
package org.cyberix.android.app.smart_home.ui.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.cyberix.android.app.smart_home.R;

public class CustomDatePickerDialog extends DatePickerDialog {

  private CustomDatePickerListener customDatePickerListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    LinearLayout buttonBackground = (LinearLayout)view.findViewById(R.id.mdtp_done_background);

    Button resetButton = (Button)LayoutInflater.from(getActivity()).inflate(R.layout.date_picker_button, null);
    resetButton.setOnClickListener((v) -> {
      // customDatePickerListener is set only by initialize(listener, calendar); if the dialog is
      // set up through the base initialize instead, this throws NullPointerException.
      customDatePickerListener.onDateReset();
      dismiss();
    });

    // Index 1 puts the reset button second among the children of the button row.
    buttonBackground.addView(resetButton, 1);

    return view;
  }

  public void initialize(CustomDatePickerListener listener, Calendar calendar) {
    customDatePickerListener = listener;
    // The method reference adapts the custom listener to the base dialog's date-set callback, so
    // chosen dates and resets reach the same object.
    initialize(customDatePickerListener::onDateSet, calendar);
  }

  public interface CustomDatePickerListener {
    void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    void onDateReset();
  }
}
