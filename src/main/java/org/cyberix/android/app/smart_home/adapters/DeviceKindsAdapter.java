/*
 * Shows a list of device kinds in a RecyclerView, each row with a title and an icon tinted by its
 * kind, plus at most one highlighted selected row. The adapter also serves as a MaterialDialogs
 * list adapter. The dialog handed over through setDialog is passed, with the clicked position, to
 * the IItemClicked callback. Holders read deviceKinds and selectedIndex straight from the outer
 * adapter, so setSelection redraws every row.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;

import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.interfaces.IItemClicked;

public class DeviceKindsAdapter extends RecyclerView.Adapter<DeviceKindsAdapter.DeviceKindsHolder>
        implements MDAdapter
{

    /**
     * One list entry. kind chooses the icon tint in setupView, value is checked for "true" on
     * alarm kinds, and kindImage is a drawable resource id.
     */
    public static class DeviceKind
    {
        public final String kind;
        public final String kindTitle;
        final int kindImage;
        public final String propertyId;

        public DeviceKind(String kind, String value, String kindTitle, int kindImage, String propertyId)
        {
            this.kind = kind;
            this.value = value;
            this.kindTitle = kindTitle;
            this.kindImage = kindImage;
            this.propertyId = propertyId;
        }

        /**
         * The only non-final field, so an entry's value can be changed after it is built without
         * replacing the entry.
         */
        public String value;
    }
    
    /**
     * An inner, non-static class, so every holder reads the adapter's current list, selection,
     * click callback and dialog.
     */
    class DeviceKindsHolder extends RecyclerView.ViewHolder
    {
        /**
         * The position from the latest setupView call; the click listener reads it at click time,
         * so a recycled holder reports the row it currently shows.
         */
        private int mPosition;

        private ImageView mImageView;
        private TextView mTitleView;
        /**
         * Captured once from the freshly inflated layout, so rows can get their default look back
         * after a reused holder showed the selection colours.
         */
        private final ColorStateList mDefaultTitleColors;
        /**
         * The ConstantState is kept instead of the Drawable, so each restore gets its own drawable
         * from newDrawable() rather than sharing one instance between rows.
         */
        private final Drawable.ConstantState mDefaultTitleBackground;

        DeviceKindsHolder(View itemView)
        {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.device_kind_image);
            mTitleView = (TextView) itemView.findViewById(R.id.device_kind_title);
            mDefaultTitleColors = mTitleView.getTextColors();
            Drawable background = mTitleView.getBackground();
            mDefaultTitleBackground = background == null ? null : background.getConstantState();
            // Installed once per holder; dialog is read when the click happens, so it stays null
            // until setDialog has been called.
            itemView.setOnClickListener(v ->
                    iItemClicked.onItemClicked(mPosition, dialog));
        }

        void setupView(int position)
        {
            mPosition = position;
            mTitleView.setText(deviceKinds.get(position).kindTitle);
            mImageView.setImageResource(deviceKinds.get(position).kindImage);
            // kind must not be null, since a switch on a null String throws a
            // NullPointerException.
            switch (deviceKinds.get(position).kind)
            {
                case "POWER":
                case "CONSUME_ENERGY":
                case "TEMPERATURE":
                case "CO2":
                case "VOC":
                case "VOC_LEVEL":
                case "AMPERAGE":
                case "HUMIDITY":
                case "LUMINOSITY":
                case "VOLTAGE":
                    // Measured-value kinds always get the accent tint, whatever their value.
                    ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                    break;
                case "CO2_ALARM":
                case "TAMPER":
                    // Only the exact string "true" gives the warning colour; any other value, such
                    // as "false", gives green.
                    if (deviceKinds.get(position).value.equals("true"))
                        ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.getContext(), R.color.colorWarning)));
                    else
                        ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.getContext(), R.color.colorGreen)));
                    break;
                case "BATTERY":
                    ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.getContext(), R.color.colorGreen)));
                    break;
                // Clearing the tint keeps a reused holder from carrying over the previous row's
                // tint.
                default:
                    mImageView.setImageTintList(null);
            }

            // For example, after setSelection(2), row 2 gets the primary background and white
            // text, and every other row is reset.
            if (selectedIndex == position)
            {
                mTitleView.setBackgroundColor(ContextCompat.getColor(mTitleView.getContext(), R.color.colorPrimary));
                mTitleView.setTextColor(ContextCompat.getColor(mTitleView.getContext(), R.color.md_white_1000));
            }
            else
            {
                // Reset is needed because holders are reused, and the row may have shown the
                // selection colours before.
                mTitleView.setBackground(mDefaultTitleBackground == null ? null : mDefaultTitleBackground.newDrawable());
                mTitleView.setTextColor(mDefaultTitleColors);
            }
        }
    }

    private List<DeviceKind> deviceKinds;
    private IItemClicked iItemClicked;
    /**
     * -1 means no row is selected; setSelection ignores negative values, so this value cannot be
     * set back to -1 through it.
     */
    private int selectedIndex = -1;
    private MaterialDialog dialog;

    public DeviceKindsAdapter(List<DeviceKind> deviceKinds, IItemClicked iItemClicked)
    {
        this.deviceKinds = deviceKinds;
        this.iItemClicked = iItemClicked;
    }

    @NonNull
    @Override
    public DeviceKindsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.layout_kind_item, parent, false);
        return new DeviceKindsHolder(view);
    }

    /**
     * Called through the MDAdapter contract, which provides the dialog passed on with each click.
     */
    @Override
    public void setDialog(MaterialDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Every row is rebound, not just the new one, because the row selected before must also lose
     * its highlight.
     */
    public void setSelection(int pos)
    {
        if (pos >= 0)
        {
            selectedIndex = pos;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceKindsHolder deviceKindsHolder, int i)
    {
        deviceKindsHolder.setupView(i);
    }

    /**
     * Counts the list passed to the constructor, which is kept by reference, so changes made to it
     * show up after the next notify.
     */
    @Override
    public int getItemCount()
    {
        return deviceKinds.size();
    }
}
