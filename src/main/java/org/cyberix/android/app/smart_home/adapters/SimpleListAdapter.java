/*
 * Lists plain strings and highlights at most one selected row with the primary colour and white
 * text. A tap reports the row's bound position to the IItemClicked callback. Only setSelection
 * moves the highlight, not taps.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.interfaces.IItemClicked;

public class SimpleListAdapter extends RecyclerView.Adapter<SimpleListAdapter.SimpleViewHolder> {

    private List<String> dataSource;
    private IItemClicked iItemClicked;

    /**
     * -1 means no row is highlighted. Because setSelection ignores negative values, the highlight
     * can be moved once set but not cleared.
     */
    private int selectedIndex = -1;

    public SimpleListAdapter(List<String> dataSource, IItemClicked iItemClicked) {
        this.dataSource = dataSource;
        this.iItemClicked = iItemClicked;
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_text_item, parent, false);

        return new SimpleViewHolder(view);
    }

    public void setSelection(int selection) {
        if (selection >= 0) {
            selectedIndex = selection;
            // Rebinds every row so the previously highlighted row gets its default colours back.
            notifyDataSetChanged();
        }

    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        holder.setupView(position);
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    class SimpleViewHolder extends RecyclerView.ViewHolder {

        private int mPosition;
        private TextView mTitleView;
        private final Drawable mDefaultBackground;
        private final ColorStateList mDefaultTextColors;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(R.id.text_title);
            // The defaults are captured once when the holder is created, so a recycled row can be
            // restored after it was highlighted.
            mDefaultBackground = mTitleView.getBackground();
            mDefaultTextColors = mTitleView.getTextColors();
            // Reports the position stored at the last bind; the second argument is always null.
            itemView.setOnClickListener(v -> iItemClicked.onItemClicked(mPosition, null));
        }

        void setupView(int position) {
            mPosition = position;
            mTitleView.setText(dataSource.get(position));
            // Colours are set for the selected row and restored for the others.
            if (selectedIndex == position) {
                mTitleView.setBackground(new ColorDrawable(ContextCompat.getColor(mTitleView.getContext(), R.color.colorPrimary)));
                mTitleView.setTextColor(ContextCompat.getColor(mTitleView.getContext(), R.color.md_white_1000));
            } else {
                mTitleView.setBackground(mDefaultBackground);
                mTitleView.setTextColor(mDefaultTextColors);
            }

        }
    }

}
