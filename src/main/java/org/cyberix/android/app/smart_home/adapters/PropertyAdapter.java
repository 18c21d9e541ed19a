/*
 * Lists device properties sorted by the digits in their apartment string, and shows for each the
 * apartment, an entered value, the current value and an apply button. What each row shows depends
 * on the property's correction code. onEditCorrection, onCorrected and onCorrectError write that
 * code into the property and redraw only its row. Tapping the value reports onPropertyClicked and
 * tapping the apply button reports onPropertyCorrection to the listener.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;

public class PropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PropertyAdapter";

    /**
     * Codes stored in DeviceProperty.correction and read by setupView's switch. A value outside 0
     * to 3 matches no case, so a recycled row keeps its previous text and button state.
     */
    private final int CORRECTION_NONE = 0;
    private final int CORRECTION_EDIT = 1;
    private final int CORRECTION_OK = 2;
    private final int CORRECTION_ERROR = 3;

    public interface IPropertyListener {
        void onPropertyClicked(DeviceProperty property);

        void onPropertyCorrection(DeviceProperty property);
    }

    private IPropertyListener iPropertyListener;
    private ArrayList<DeviceProperty> deviceProperties;

    public PropertyAdapter(IPropertyListener longClickListener) {
        iPropertyListener = longClickListener;
        deviceProperties = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_property_item,
                parent, false);
        return new PropertyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PropertyViewHolder) holder).setupView(position);
    }

    @Override
    public int getItemCount() {
        return deviceProperties.size();
    }

    class PropertyViewHolder extends RecyclerView.ViewHolder {

        private DeviceProperty deviceProperty;
        private TextView apartmentTextView;
        private TextView valueTextView;
        private TextView currentValueTextView;
        private ImageButton changeValueButton;

        PropertyViewHolder(@NonNull View itemView) {
            super(itemView);

            apartmentTextView = itemView.findViewById(R.id.textApartment);
            valueTextView = itemView.findViewById(R.id.textValue);
            currentValueTextView = itemView.findViewById(R.id.textCurrentValue);
            changeValueButton = itemView.findViewById(R.id.buttonApply);
        }

        void setupView(int position) {
            // Stored in a holder field that the click lambdas read, so a tap reports the property
            // bound most recently, not the one bound when the lambda was made.
            deviceProperty = deviceProperties.get(position);
            apartmentTextView.setText(deviceProperty.apartment);

            valueTextView.setOnClickListener((view)-> iPropertyListener.onPropertyClicked(deviceProperty));

            changeValueButton.setOnClickListener(v -> iPropertyListener.onPropertyCorrection(deviceProperty));

            switch (deviceProperty.correction) {
                case CORRECTION_NONE:
                    valueTextView.setText("");
                    currentValueTextView.setText(deviceProperty.getCurrentValue());
                    // The apply button is shown only in the edit state, so a correction can only
                    // be submitted after onEditCorrection.
                    changeValueButton.setVisibility(View.INVISIBLE);
                    break;
                case CORRECTION_EDIT:
                    valueTextView.setText(deviceProperty.newValue);
                    currentValueTextView.setText(deviceProperty.getCurrentValue());
                    changeValueButton.setVisibility(View.VISIBLE);
                    break;
                case CORRECTION_OK:
                    valueTextView.setText(deviceProperty.newValue);
                    // показываем новое значение как текущее
                    currentValueTextView.setText(deviceProperty.newValue);
                    changeValueButton.setVisibility(View.INVISIBLE);
                    break;
                case CORRECTION_ERROR:
                    // On error, the value cell shows the error string and the current value is
                    // blanked.
                    valueTextView.setText(R.string.error);
                    currentValueTextView.setText("");
                    changeValueButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    public void setItems(List<DeviceProperty> items) {
        // Sorting a copy leaves the caller's list unchanged. Properties with equal keys keep their
        // input order, because Collections.sort is stable.
        deviceProperties = new ArrayList<>(items);
        Collections.sort(deviceProperties, (t, t1) -> {
            int intValue1 = extractInt(t.apartment);
            int intValue2 = extractInt(t1.apartment);
            // Both keys are non-negative, so the subtraction cannot overflow.
            return intValue1 - intValue2;
        });
        notifyDataSetChanged();
    }

    /**
     * Does not store the item. It only redraws the row of an equal item that is already in the
     * list.
     */
    public void setItem(DeviceProperty item) {
        notifyItemChanged(deviceProperties.indexOf(item));
    }

    /**
     * Keeps every digit and joins them in order. For example, "Apt 12" gives 12, "Block 2 Apt 15"
     * gives 215 and a string with no digits gives 0. A digit run longer than int can hold makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int extractInt(@NonNull String input) {

        String num = input.replaceAll("\\D", "");

        return num.isEmpty() ? 0 : Integer.parseInt(num);
    }

    public void clearAdapter() {
        deviceProperties.clear();
        notifyDataSetChanged();
    }

    /**
     * Changes the property object the caller passed in. The row is redrawn only if an equal object
     * is in the list.
     */
    public void onEditCorrection(DeviceProperty property) {
        property.correction = CORRECTION_EDIT;
        notifyItemChanged(deviceProperties.indexOf(property));
    }

    public void onCorrected(DeviceProperty property) {
        property.correction = CORRECTION_OK;
        notifyItemChanged(deviceProperties.indexOf(property));
    }

    public void onCorrectError(DeviceProperty property) {
        property.correction = CORRECTION_ERROR;
        notifyItemChanged(deviceProperties.indexOf(property));
    }
}
