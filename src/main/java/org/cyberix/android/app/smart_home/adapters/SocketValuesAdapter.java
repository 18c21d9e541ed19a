/*
 * Shows one row per entry of dataSource, each holding a numbered channel title and an on/off
 * switch, and records each switch state in checkedValues at the row's index. Only the size of
 * dataSource is used, to count rows; the titles come from a string resource and the row number. A
 * view holder remembers the position it was last bound to, and its switch listener writes into
 * checkedValues at that position. The caller reads the result through getCheckedArray, which hands
 * back the same list the switches update.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cyberix.android.app.smart_home.R;

/**
 * Адаптер для выбора канала для каждой из розеток,
 * переданных в списке dataSource
 */
public class SocketValuesAdapter extends RecyclerView.Adapter<SocketValuesAdapter.SocketValueViewHolder> {

    private List<String> dataSource;
    private List<Boolean> checkedValues;
    private static final String TAG = "SocketValuesAdapter";
    /**
     * The value -1 matches no adapter position, so no row is highlighted while it stays at -1.
     */
    private int selectedIndex = -1;
    /**
     * Конструктор адаптера, неободимо ему список источников информации (имена переключателей)
     *
     * @param dataSource источник информации (имена переключателей)
     * @param checkedValues состояния переключателей; если список пуст, все выключены
     */
    public SocketValuesAdapter(List<String> dataSource, List<Boolean> checkedValues) {
        this.dataSource = dataSource;
        if (checkedValues.isEmpty()) {
            // The empty case builds a list of dataSource.size() null slots and then fills them
            // with FALSE; for three sockets this gives [false, false, false]. A list passed in
            // non-empty is kept as it is, so its size must reach dataSource.size(), or get and set
            // in the holder throw IndexOutOfBoundsException.
            this.checkedValues = new ArrayList<>(Arrays.asList(new Boolean[dataSource.size()]));
            Collections.fill(this.checkedValues, Boolean.FALSE);
        } else {
            this.checkedValues = checkedValues;
        }
    }

    /**
     * Создание нового View
     */
    @Override
    public SocketValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_socket_value_item, parent, false);
        return new SocketValueViewHolder(v);
    }

    /**
     * Returns the list that the switch listeners keep writing to, not a copy.
     */
    public List<Boolean> getCheckedArray() {
        return checkedValues;
    }

    /**
     * ViewHolder - содержит интерфейс для работы с конкрентным элементом списка
     */
    class SocketValueViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleView;
        private final Switch mSocketSwitchValue;
        /**
         * Adapter position from the latest setupView call; the switch listener writes to this
         * index.
         */
        private int mPosition;

        SocketValueViewHolder(View view) {
            super(view);
            mTitleView = view.findViewById(R.id.socket_value_title);
            mSocketSwitchValue = view.findViewById(R.id.switch_socket_value);
            mSocketSwitchValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i(TAG, "onCheckedChanged " + mPosition + " " + isChecked);
                    // A recycled holder writes to the position it is bound to now, not the one it
                    // was created for.
                    checkedValues.set(mPosition, isChecked);
                }
            });

        }

        void setupView(int position) {
            // Must be set before setChecked: setChecked fires the listener when the state changes,
            // and that listener writes at mPosition. A holder moved from row 0 to row 2 would
            // otherwise copy row 2's value into slot 0.
            mPosition = position;
            // Numbering starts at one, so position 0 shows the channel string followed by " 1".
            String title = itemView.getContext().getString(R.string.chanel) + " " + (position + 1);
            mSocketSwitchValue.setChecked(checkedValues.get(position));
            mTitleView.setText(title);

            if (selectedIndex == position) {
                // Выделяем выбранный элемент
                mTitleView.setBackgroundColor(ContextCompat.getColor(mTitleView.getContext(), R.color.colorPrimary));
                mTitleView.setTextColor(ContextCompat.getColor(mTitleView.getContext(), R.color.md_white_1000));
            }
        }
    }

    @Override
    public void onBindViewHolder(SocketValueViewHolder holder, int position) {
        holder.setupView(position);
    }

    /**
     * @return количество элементов списка
     */
    @Override
    public int getItemCount() {
        return dataSource.size();
    }
}
