/*
 * Shows a script's actions as a RecyclerView list with one row per ScriptAction, a footer row that
 * is always last, and a header row that appears only while the list is empty. An empty list
 * therefore shows header then footer, while three actions fill positions 0–2 with the footer at 3.
 * Because the header disappears as soon as one action exists, an item's adapter position equals
 * its index in mScriptActions, which setupView, onClick and moveItem rely on. Rows take their
 * title, icon and caption from the action type, looking up devices through IScriptEditor and
 * cameras through CamerasEntryPoint. Clicks on items, header and footer are all forwarded to
 * IScriptEditor.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IScriptEditor;
import org.cyberix.android.app.smart_home.utils.Constants;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.script.ScriptAction;

import timber.log.Timber;

/**
 * Скрипт адаптер для списка действий
 */
public class ScriptsActionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ScriptsConditionsAdapt";
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Backing list owned by the adapter; setItems copies into it rather than keeping the caller's
     * list, and addItems and moveItem change it in place.
     */
    private ArrayList<ScriptAction> mScriptActions;
    /**
     * Set once in the constructor; supplies header and footer titles and device lookups, and
     * receives edit and footer clicks.
     */
    private IScriptEditor iScriptEditor;

    public ScriptsActionsAdapter(IScriptEditor iScriptEditor) {
        this.iScriptEditor = iScriptEditor;
        mScriptActions = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any unknown view type gets the header layout, because default shares the TYPE_HEADER
        // branch.
        switch (viewType) {
            case TYPE_ITEM:
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.layout_script_condition, viewGroup, false);
                return new ConditionViewHolder(itemView);
            case TYPE_FOOTER:
                final View footerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.layout_script_footer, viewGroup, false);
                return new FooterViewHolder(footerView);
            default:
            case TYPE_HEADER:
                final View headerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.layout_script_header, viewGroup, false);
                return new HeaderViewHolder(headerView);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the type chosen by getItemViewType, so each cast matches the holder built
        // for that type in onCreateViewHolder.
        switch (viewHolder.getItemViewType()) {
            case TYPE_HEADER:
                ((HeaderViewHolder) viewHolder).setHeaderTitle(iScriptEditor.getHeaderTitle());
                break;
            case TYPE_ITEM:
                ((ConditionViewHolder) viewHolder).setupView();
                break;
            case TYPE_FOOTER:
                ((FooterViewHolder) viewHolder).setFooterTitle(iScriptEditor.getFooterTitle());
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Shifts the footer by one while the header is present: with no actions the footer sits at
        // position 1 after the header; with n actions it sits at position n.
        int magicFoot = isNeedHeader() ? 1 : 0;
        if (position == mScriptActions.size() + magicFoot) {
            return TYPE_FOOTER;
        }

        // Position 0 is the header only for an empty list; otherwise it is the first action.
        if (position == 0) {
            if (isNeedHeader()) {
                return TYPE_HEADER;
            }
        }

        return TYPE_ITEM;
    }

    /**
     * True only for position 1 and only when more than one action exists; e.g. with two actions
     * positions 0 and 1 are items, and only 1 reports true.
     */
    public boolean isMovable(int position) {
        return position == 1 && mScriptActions.size() > 1;
    }

    class ConditionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View mView;
        final TextView conditionTitle;
        final TextView conditionCaption;
        final ImageView imageScriptAction;
        final ImageView dragHandleImage;
        final TextView cameraConditionTitle;
        final TextView cameraConditionCaption;
        private ScriptAction scriptAction;
        /**
         * Each holder builds its own CamerasEntryPoint from the item view's context, used for
         * camera titles in notification and recording rows.
         */
        private CamerasEntryPoint camerasEntryPoint;

        ConditionViewHolder(View view) {
            super(view);
            mView = view;
            camerasEntryPoint = new CamerasEntryPoint(itemView.getContext());
            conditionTitle = view.findViewById(R.id.condition_title);
            conditionCaption = view.findViewById(R.id.condition_caption);
            cameraConditionTitle = view.findViewById(R.id.camera_condition_title);
            cameraConditionCaption = view.findViewById(R.id.camera_condition_caption);
            imageScriptAction = view.findViewById(R.id.image_script_condition);
            dragHandleImage = view.findViewById(R.id.script_actions_drag_handle);
            mView.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
            // Passes the action bound in setupView and the current adapter position, which equals
            // its list index since no header exists while items do.
            iScriptEditor.onActionEdit(scriptAction, getAdapterPosition());
        }

        void setupView() {
            // Reads by adapter position, which equals the list index because the header row only
            // exists when the list is empty and so never precedes an item.
            scriptAction = mScriptActions.get(getAdapterPosition());

            // INVISIBLE rather than GONE keeps the handle's space, so a single row lines up the
            // same way as rows that show it.
            if (mScriptActions.size() == 1) {
                dragHandleImage.setVisibility(View.INVISIBLE);
            } else {
                dragHandleImage.setVisibility(View.VISIBLE);
            }

            final float scale = mView.getResources().getDisplayMetrics().density;
            // Converts 7 dp to pixels with rounding; at density 2.0 that is (int)(14 + 0.5) = 14
            // px. Device rows later reset the padding to 0.
            int pixels = (int) (7 * scale + 0.5f);
            imageScriptAction.setPadding(pixels, pixels, pixels, pixels);

            // Camera rows are hidden up front because holders are recycled; only a notification
            // carrying camera data shows them again.
            cameraConditionTitle.setVisibility(View.GONE);
            cameraConditionCaption.setVisibility(View.GONE);

            switch (scriptAction.type) {
                case SEND_NOTIFICATION:
                    imageScriptAction.setImageResource(R.drawable.alarm);
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_critical);
                    conditionTitle.setText(R.string.notification);
                    conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                    conditionCaption.setText(scriptAction.getNotificationMessage());
                    Timber.tag(TAG).e("scriptAction.isContainsCameraData() %s",scriptAction.isContainsCameraData());
                    if (scriptAction.isContainsCameraData()) {
                        cameraConditionTitle.setVisibility(View.VISIBLE);
                        cameraConditionCaption.setVisibility(View.VISIBLE);
                        cameraConditionTitle.setText("Изображение с камеры");
                        // The camera is looked up by id on every bind, and its title is shown
                        // wrapped in single quotes.
                        Camera camera = camerasEntryPoint.getCameraById(scriptAction.getCameraID());
                        cameraConditionCaption.setText("'" + camera.getTitle() + "'");

                    }
                    break;
                case SET_HOUSE_VARIABLE:
                    imageScriptAction.setImageResource(R.drawable.house);
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    conditionTitle.setText(R.string.set_mode);
                    conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                    conditionCaption.setText(Constants.getHomeModeCaption(scriptAction.getHouseMode()));
                    break;
                case SET_DEVICE_PROPERTY:
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    // The device comes from the editor by node id; its title becomes the row
                    // title.
                    Device device = iScriptEditor.getDeviceByNodeId(scriptAction.getNodeId());
                    conditionTitle.setText(device.title);
                    // Number of actions in the list that target the same node as this one, this
                    // one included; used below to decide whether the caption needs the property
                    // name.
                    final int nodesCount = getSameNodesCount();

                    // Device rows clear any tint and padding so the device's own icon fills the
                    // circle.
                    ImageViewCompat
                            .setImageTintList(imageScriptAction, null);
                    imageScriptAction.setPadding(0, 0, 0, 0);
                    Timber.tag(TAG).i("nodesCount %s", nodesCount);
                    // Caption and icon depend on the stored value: "true" shows the on text with
                    // the regular icon, "false" the off text with the offline icon, digits a level
                    // percentage, and an r=/g=/b= value a colour swatch.
                    if (scriptAction.getDeviceValue().equals("true")) {
                        String caption = itemView.getContext().getString(R.string.on);
                        // The property title is appended only when the caption would be ambiguous,
                        // i.e. this node appears in more than one action or the device has more
                        // than one on/off property, and only if the action's property is of kind
                        // ON_OFF; the caption becomes the on text followed by that title in single
                        // quotes.
                        if (nodesCount > 1 || device.getOnOffProperties().size() > 1) {
                            if ("ON_OFF".equals(device.getKindByPropertyId(scriptAction.getKindPropertyId()))) {
                                String kindPropertyId = scriptAction.getKindPropertyId();
                                for (DeviceProperty property : device.getOnOffProperties()) {
                                    if (property.id.equals(kindPropertyId)) {
                                        break;
                                    }
                                }
                                caption = itemView.getContext().getString(R.string.on) + " \'"
                                        + device.getTitleForPropertyId(scriptAction.getKindPropertyId(), mView.getContext());
                                caption = caption + '\'';
                            }
                        }
                        conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                        conditionCaption.setText(caption);
                        imageScriptAction.setImageResource(device.getRegularIcon());
                    } else if (scriptAction.getDeviceValue().equals("false")) {
                        String caption = itemView.getContext().getString(R.string.off);
                        if (nodesCount > 1 || device.getOnOffProperties().size() > 1) {
                            if ("ON_OFF".equals(device.getKindByPropertyId(scriptAction.getKindPropertyId()))) {
                                String kindPropertyId = scriptAction.getKindPropertyId();
                                for (DeviceProperty property : device.getOnOffProperties()) {
                                    if (property.id.equals(kindPropertyId)) {
                                        break;
                                    }
                                }
                                caption = itemView.getContext().getString(R.string.off) + " \'"
                                        + device.getTitleForPropertyId(scriptAction.getKindPropertyId(), mView.getContext());
                                caption = caption + '\'';
                            }
                        }
                        conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                        conditionCaption.setText(caption);
                        imageScriptAction.setImageResource(device.getOfflineIcon());
                    } else if (TextUtils.isDigitsOnly(scriptAction.getDeviceValue())) {
                        conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                        conditionCaption.setText(itemView.getContext().getString(R.string.level)
                                + scriptAction.getDeviceValue() + "%");
                        imageScriptAction.setImageResource(device.getRegularIcon());

                    } else if (scriptAction.getDeviceValue().contains("r=")) {
                        if (scriptAction.getDeviceValue().contains("g=")) {
                            if (scriptAction.getDeviceValue().contains("b=")) {
                                conditionCaption.setBackgroundColor(scriptAction.getColorValue());
                                conditionCaption.setText("");
                                imageScriptAction.setImageResource(device.getRegularIcon());
                            }
                        }
                    }
                    break;
                case DELAY:
                    imageScriptAction.setImageResource(R.drawable.ic_timer_white_24dp);
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    conditionTitle.setText(R.string.delay);
                    conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                    // The caption is the delay in seconds followed by the seconds suffix, e.g. 30
                    // becomes "30" plus that string.
                    conditionCaption.setText(scriptAction.getDelaySecs() + itemView.getContext().getString(R.string.sec));
                    break;
                case RECORD_VIDEO:
                    conditionTitle.setText("Защитить фрагмент записи камеры");
                    conditionCaption.setBackgroundColor(Color.TRANSPARENT);
                    // The camera title alone becomes the caption, unquoted, unlike the
                    // notification row.
                    Camera camera = camerasEntryPoint.getCameraById(scriptAction.getCameraID());
                    conditionCaption.setText(camera.getTitle());
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    imageScriptAction.setImageResource(R.drawable.ic_script_notification);
                    break;
                default:
                    break;
            }
        }

        private int getNodesIndex(String id) {
            int index = 0;
            for (ScriptAction scriptAction : mScriptActions) {
                if (this.scriptAction.getNodeId().equals(scriptAction.getNodeId())) {
                    index = index + 1;
                }
                if (scriptAction.getKindPropertyId().equals(id)) {
                    break;
                }
            }
            return index;
        }

        /**
         * Linear scan comparing node ids with equals, so this action counts itself and the result
         * is at least 1 while it is in the list; e.g. if two of three actions use one node, each
         * of those two gets 2.
         */
        private int getSameNodesCount() {
            int count = 0;
            for (ScriptAction scriptAction : mScriptActions) {
                if (this.scriptAction.getNodeId().equals(scriptAction.getNodeId())) {
                    count++;
                }
            }
            return count;
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "FooterViewHolder";
        private final TextView footerTitle;

        FooterViewHolder(View view) {
            super(view);
            footerTitle = view.findViewById(R.id.footer_title);
            footerTitle.setOnClickListener(this);
        }

        /**
         * Takes a string resource id, supplied by IScriptEditor.getFooterTitle.
         */
        void setFooterTitle(int titleId) {
            footerTitle.setText(titleId);
        }

        @Override
        public void onClick(View view) {
            // Only the title text listens for clicks, not the whole footer row.
            iScriptEditor.performFooter();
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "HeaderViewHolder";
        private final TextView headerTitle;

        HeaderViewHolder(View view) {
            super(view);
            headerTitle = view.findViewById(R.id.header_title);
            headerTitle.setOnClickListener(this);
        }

        void setHeaderTitle(int titleId) {
            headerTitle.setText(titleId);
        }

        @Override
        public void onClick(View view) {
            // The header title triggers the same performFooter callback as the footer.
            iScriptEditor.performFooter();
        }
    }

    private boolean isNeedHeader() {
        // True only for an empty list; this single check drives both the extra header row in
        // getItemCount and the footer shift in getItemViewType.
        return mScriptActions.size() == 0;
    }

    public void setItems(List<ScriptAction> scriptActions) {
        // Copies the given items into the existing list, so later changes to the caller's list are
        // not seen, then redraws every row.
        Log.i(TAG, "setItems  scriptActions " + scriptActions.size());
        mScriptActions.clear();
        mScriptActions.addAll(scriptActions);
        notifyDataSetChanged();
    }

    /**
     * Appends the action after all existing ones, so it lands just before the footer.
     */
    public void addItems(ScriptAction scriptAction) {
        mScriptActions.add(scriptAction);
        // The first action takes the header's row, so the row count stays the same; later ones
        // are inserted at their list index, which equals the adapter position once the header is
        // gone.
        if (mScriptActions.size() == 1) {
            notifyItemChanged(0);
        } else {
            notifyItemInserted(mScriptActions.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        // The footer is always counted, and the header adds one more only for an empty list, so 0
        // actions give 2 rows and 3 actions give 4.
        int header = 1;
        if (isNeedHeader()) {
            header = 2;
        }
        return mScriptActions.size() + header;
    }

    public void moveItem(int fromPosition, int toPosition){
        // Positions are used directly as list indices, which holds because no header precedes
        // items; a swap equals a move when the positions are adjacent, and a position outside the
        // actions, such as the footer's, makes Collections.swap throw IndexOutOfBoundsException.
        Collections.swap(mScriptActions, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }
}
