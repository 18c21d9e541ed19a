/*
 * Shows a script's conditions as editable rows followed by a footer row, with a header row only
 * while there are no conditions. The row layout is derived from the list size alone, so
 * getItemCount, getItemViewType and isNeedHeader must agree. setItems, addItems and moveItem keep
 * the list and RecyclerView's change notifications in step. Binding a condition row chooses a
 * title, caption, icon and tint from the condition's source type and, for device properties, from
 * the property kind the device reports. Taps on rows, header and footer go to the IScriptEditor,
 * which also supplies the header and footer titles and device lookups.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.database.CamerasEntryPoint;
import org.cyberix.android.app.smart_home.interfaces.IScriptEditor;
import org.cyberix.android.app.smart_home.utils.Constants;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceMotionOpenClose;
import org.cyberix.android.iotapi.entity.script.Condition;

import timber.log.Timber;

/**
 * Declared over the base ViewHolder type because three holder classes share the list;
 * onBindViewHolder casts by view type, so each type id must map to the same holder class in
 * onCreateViewHolder and in onBindViewHolder.
 */
public class ScriptsConditionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View Types
    private static final int TYPE_HEADER = 0;
    /**
     * View-type ids returned by getItemViewType; onCreateViewHolder treats any id it does not know
     * as a header.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    private static final String TAG = "ScriptsConditionsAdapter";
    private final IScriptEditor iScriptEditor;
    /**
     * Owned by the adapter and filled only through setItems, addItems and moveItem. While it is
     * non-empty there is no header, so a condition's list index equals its adapter position.
     */
    private final ArrayList<Condition> mScriptConditions;

    public ScriptsConditionsAdapter(IScriptEditor iScriptEditor) {
        this.iScriptEditor = iScriptEditor;
        this.mScriptConditions = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // The header case shares the default branch, so an unexpected view type still gets a
        // usable header holder.
        switch (viewType) {
            case TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_script_condition, parent, false);
                viewHolder = new ConditionViewHolder(view);
                break;
            case TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_script_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            case TYPE_HEADER:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_script_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type rather than recomputing it from position. The
        // header case falls through into default, which only breaks.
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                ((ConditionViewHolder) holder).setupView();
                break;
            case TYPE_FOOTER:
                ((FooterViewHolder) holder).setFooterTitle(iScriptEditor.getFooterTitle());
                break;
            case TYPE_HEADER:
                ((HeaderViewHolder) holder).setHeaderTitle(iScriptEditor.getHeaderTitle());
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with no conditions, needHeader is 1, the footer sits at 0 + 1 = 1 and the
        // header at 0. With three conditions, needHeader is 0, the footer sits at 3 and positions
        // 0 to 2 are conditions.
        int needHeader = isNeedHeader() ? 1 : 0;
        if (position == mScriptConditions.size() + needHeader) {
            return TYPE_FOOTER;
        } else if (position == 0 && isNeedHeader()) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * True only for position 1, and only when at least two conditions exist. With three
     * conditions, positions 0 and 2 report false.
     */
    public boolean isMovable(int position) {
        return ((position == 1) && mScriptConditions.size() > 1);
    }

    /**
     * The header row exists exactly when the condition list is empty, which is why adding the
     * first condition reuses row 0.
     */
    private boolean isNeedHeader() {
        return mScriptConditions.size() == 0;
    }

    /**
     * Copies the given conditions into the owned list and rebinds every row, so later edits to the
     * caller's list do not show until setItems is called again.
     */
    public void setItems(List<Condition> scriptActions) {
        Log.i(TAG, "setItems  scriptActions " + scriptActions.size());
        mScriptConditions.clear();
        mScriptConditions.addAll(scriptActions);
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and reports the insert at the new last index. The first condition takes
     * the header's row instead, so the row count stays the same and that row is reported changed.
     */
    public void addItems(Condition condition) {
        mScriptConditions.add(condition);
        if (mScriptConditions.size() == 1) {
            notifyItemChanged(0);
        } else {
            notifyItemInserted(mScriptConditions.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        int needHeader = isNeedHeader() ? 1 : 0;
        // Rows are the conditions, one footer, and one header only while empty. For example, 0
        // conditions give 2 rows and 3 conditions give 4 rows.
        return mScriptConditions.size() + 1 + needHeader;
    }

    public void moveItem(int from, int to) {
        // Collections.swap exchanges only the two entries. For adjacent positions that is the same
        // reordering notifyItemMoved announces. Out-of-range indices make swap throw
        // IndexOutOfBoundsException.
        Collections.swap(mScriptConditions, from, to);
        notifyItemMoved(from, to);
    }


    /**
     * Holds one condition row. setupView caches the bound condition in a field so that a tap can
     * report it together with the row's current position.
     */
    class ConditionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Condition condition;
        final View mView;
        final TextView conditionTitle;
        final TextView conditionCaption;
        final ImageView imageScriptAction;
        final ImageView dragHandleImage;
        private final CamerasEntryPoint camerasEntryPoint;

        ConditionViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            // Each holder builds its own CamerasEntryPoint from the row's context; it is used only
            // to resolve camera titles for CAMERA_MOTION conditions.
            camerasEntryPoint = new CamerasEntryPoint(itemView.getContext());
            conditionTitle = mView.findViewById(R.id.condition_title);
            conditionCaption = mView.findViewById(R.id.condition_caption);
            imageScriptAction = mView.findViewById(R.id.image_script_condition);
            dragHandleImage = mView.findViewById(R.id.script_actions_drag_handle);
            // The whole row is the tap target, not only its text or icon.
            mView.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        @Override
        public void onClick(View v) {
            // Reports the condition from the last bind along with the holder's current adapter
            // position, which the editor can use to identify the row.
            iScriptEditor.onConditionEdit(condition, getAdapterPosition());
        }

        void setupView() {
            // The adapter position can index the list directly because condition rows only exist
            // when no header row shifts the positions.
            condition = mScriptConditions.get(getAdapterPosition());

            // With a single condition the handle is hidden but still takes its space, in line with
            // isMovable needing more than one condition.
            if (mScriptConditions.size() == 1) {
                dragHandleImage.setVisibility(View.INVISIBLE);
            } else {
                dragHandleImage.setVisibility(View.VISIBLE);
            }

            // Padding is reset to 7dp on every bind because the DEVICE_PROPERTY branch sets it to
            // 0 and holders are recycled. Example: density 2.0 gives (int)(14 + 0.5) = 14 px, and
            // density 1.5 gives (int)(10.5 + 0.5) = 11 px.
            float density = mView.getResources().getDisplayMetrics().density;
            int padding = (int) (7 * density + 0.5f);
            imageScriptAction.setPadding(padding, padding, padding, padding);

            // Filled only by the VOC_LEVEL branch; it stays empty everywhere else.
            String kindValue = "";

            // Source types not handled here change nothing beyond the drag handle and padding, so
            // such a row keeps the text and icon of whatever condition the recycled holder showed
            // before.
            switch (condition.sourceType) {
                case CAMERA_MOTION:
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    imageScriptAction.setImageResource(R.drawable.ic_script_notification);
                    this.conditionTitle.setText("Камера");
                    // Starts as the warning wording and switches to the regular wording when the
                    // condition is not a camera-motion one.
                    String open_close = mView.getResources().getString(R.string.warning_motion);

                    if (!condition.isCameraMotion()) {
                        open_close = mView.getResources().getString(R.string.regular_motion);
                    }
                    String cameraName = "";
                    // The camera is looked up only when an id is present; otherwise the quoted
                    // name in the caption stays blank.
                    if (!TextUtils.isEmpty(condition.getCameraId())) {
                        cameraName = camerasEntryPoint.getCameraById(condition.getCameraId()).getTitle();
                    }
                    // The motion string is lowercased because it appears mid-sentence after the
                    // quoted camera name.
                    conditionCaption.setText("'" + cameraName + "'  возвращает " + open_close.toLowerCase());
                    break;


                case HOUSE_VARIABLE:
                    Log.i(TAG, "condition HOUSE_VARIABLE: " + condition.getHouseMode());
                    // Only this branch tints the icon white. TIME and DEVICE_PROPERTY set or clear
                    // the tint themselves, while CAMERA_MOTION leaves whatever tint the recycled
                    // view had.
                    ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(mView.getContext(), R.color.md_white_1000)));
                    conditionTitle.setText(R.string.house_mode);
                    imageScriptAction.setImageResource(R.drawable.house);
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    String caption = getHomeCaption(condition);
                    conditionCaption.setText(caption);
                    break;

                case TIME:
                    Log.i(TAG, "condition TIME: " + condition.getTimeMode());
                    ImageViewCompat.setImageTintList(imageScriptAction, null);
                    imageScriptAction.setBackgroundResource(R.drawable.circle_background_primary);
                    // Only the exact mode "DAY_OF_WEEK" shows the days; any other time mode shows
                    // the time value and the timer icon.
                    if (condition.getTimeMode().equals("DAY_OF_WEEK")) {
                        imageScriptAction.setImageResource(R.drawable.ic_today_white_24dp);
                        conditionTitle.setText(R.string.launch_day);
                        conditionCaption.setText(condition.getDaysValue());
                    } else {
                        conditionTitle.setText(R.string.launch_time);
                        imageScriptAction.setImageResource(R.drawable.ic_timer_white_24dp);
                        conditionCaption.setText(condition.getTimeValue());
                    }
                    break;

                case DEVICE_PROPERTY:
                    // The node id comes from the condition's property map, and the device is
                    // resolved through the editor rather than stored on the condition.
                    String nodeId = (String) condition.getDeviceProperty().get("nodeId");
                    Device device = iScriptEditor.getDeviceByNodeId(nodeId);
                    // Falls back to a bare Device with a fixed title, so the rest of this branch
                    // still runs on a Device instance when the lookup finds nothing.
                    if (device == null) {
                        device = new Device();
                        device.title = "Неизвестно";
                    }
                    device.getKind();
                    this.conditionTitle.setText(device.title);

                    ImageViewCompat.setImageTintList(imageScriptAction, null);
                    // Device icons are drawn without padding; the circle background is also
                    // removed at the end of this branch.
                    imageScriptAction.setPadding(0, 0, 0, 0);
                    String operation = "";
                    // Builds the comparison suffix for numeric kinds. For example, "GT" with value
                    // "25" gives morethan + "25". Any comparison other than GT, NORMA_GT, LT or
                    // NORMA_LT leaves the suffix empty.
                    if (condition.comparison.equals("GT") || condition.comparison.equals("NORMA_GT")) {
                        operation = getKindValue(condition.getDeviceKindValue());
                        operation = mView.getContext().getString(R.string.morethan) + operation;
                    } else if (condition.comparison.equals("LT") || condition.comparison.equals("NORMA_LT")) {
                        operation = getKindValue(condition.getDeviceKindValue());
                        operation = mView.getContext().getString(R.string.lessthan) + operation;
                    }
                    // The property kind is tested in order, and the first match sets the caption
                    // and icon. Measured kinds append the comparison suffix; CO2_ALARM, VOC_LEVEL
                    // and TAMPER read the stored value instead. Kinds not listed fall through to
                    // the "false" and "true" value checks below.
                    if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("BATTERY")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.battery_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_battery);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("TEMPERATURE")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.temperature_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_temperature);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("LUMINOSITY")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.luminosity_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_luminosity);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("HUMIDITY")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.humidity_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_leak_off);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("POWER")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.power_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_power);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("VOLTAGE")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.voltage_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_amperage);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("AMPERAGE")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.amperage_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_amperage);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("CONSUME_ENERGY")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.consume_value) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_power);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("CO2")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.co2_contain) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_co2_on);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("VOC")) {
                        conditionCaption.setText(mView.getContext().getString(R.string.voc_contain) + operation);
                        imageScriptAction.setImageResource(R.drawable.ic_smoke_on);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("CO2_ALARM")) {
                        // Any value other than "true" shows the normal-CO2 text.
                        if (condition.getDeviceKindValue().equals("true")) {
                            conditionCaption.setText(mView.getContext().getString(R.string.co2_big_contain));
                        } else {
                            conditionCaption.setText(mView.getContext().getString(R.string.co2_normal));
                        }
                        imageScriptAction.setImageResource(R.drawable.ic_co2_on);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("VOC_LEVEL")) {
                        try {
                            // Levels 0 to 3 map to their own strings. Any other number, or a
                            // non-numeric value (logged), leaves kindValue empty, so the caption
                            // becomes the label followed by a single space.
                            int vocMode = Integer.parseInt(condition.getDeviceKindValue());
                            if (vocMode == 0) {
                                kindValue = mView.getContext().getString(R.string.voc_mode_0);
                            } else if (vocMode == 1) {
                                kindValue = mView.getContext().getString(R.string.voc_mode_1);
                            } else if (vocMode == 2) {
                                kindValue = mView.getContext().getString(R.string.voc_mode_2);
                            } else if (vocMode == 3) {
                                kindValue = mView.getContext().getString(R.string.voc_mode_3);
                            }
                        } catch (NumberFormatException e) {
                            Timber.e(e);
                        }

                        conditionCaption.setText(mView.getContext().getString(R.string.voc_level) + " " + kindValue);
                        imageScriptAction.setImageResource(R.drawable.ic_smoke_on);
                    } else if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("TAMPER")) {
                        if (condition.getDeviceKindValue().equals("true")) {
                            conditionCaption.setText(mView.getContext().getString(R.string.tamper_on));
                            imageScriptAction.setImageResource(R.drawable.ic_tamper_on);
                        } else {
                            conditionCaption.setText(mView.getContext().getString(R.string.tamper_off));
                            imageScriptAction.setImageResource(R.drawable.ic_tamper_on);
                        }

                    } else if (condition.getDeviceKindValue().equals("false")) {
                        // For motion and open/close devices the property kind picks the wording:
                        // OPEN_CLOSE uses open/close text and icons, and every other kind uses
                        // motion.
                        if (device.deviceBehavior instanceof DeviceMotionOpenClose) {
                            if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("OPEN_CLOSE")) {
                                conditionCaption.setText(R.string.regular_open_close);
                                imageScriptAction.setImageResource(R.drawable.open_close_regular);
                            } else {
                                conditionCaption.setText(R.string.regular_motion);
                                imageScriptAction.setImageResource(R.drawable.motion_regular);
                            }
                        } else if (device.isRelay()) {
                            // open_close was declared in the CAMERA_MOTION case; switch-block
                            // scoping keeps the name visible here, and it is assigned before use.
                            open_close = mView.getResources().getString(device.getRegularTitle()).toLowerCase();
                            conditionCaption.setText("'" + device.getTitleForPropertyId(condition.getDevicePropertyId(), mView.getContext()) + "' " + open_close);
                            imageScriptAction.setImageResource(device.getOfflineIcon());
                        } else {
                            conditionCaption.setText(device.getRegularTitle());
                            imageScriptAction.setImageResource(device.getRegularIcon());
                        }

                    } else if (condition.getDeviceKindValue().equals("true")) {

                        if (device.deviceBehavior instanceof DeviceMotionOpenClose) {

                            if (device.getKindByPropertyId(condition.getDevicePropertyId()).equals("OPEN_CLOSE")) {
                                conditionCaption.setText(R.string.warning_open_close);
                                imageScriptAction.setImageResource(R.drawable.open_close_warning);
                            } else {
                                conditionCaption.setText(R.string.warning_motion);
                                imageScriptAction.setImageResource(R.drawable.motion_warning);
                            }

                        } else if (device.isRelay()) {
                            open_close = mView.getResources().getString(device.getWarningTitle()).toLowerCase();
                            conditionCaption.setText("'" + device.getTitleForPropertyId(condition.getDevicePropertyId(), mView.getContext()) + "' " + open_close);
                            imageScriptAction.setImageResource(device.getWarningIcon());
                        } else {

                            conditionCaption.setText(device.getWarningTitle());
                            imageScriptAction.setImageResource(device.getWarningIcon());
                        }
                    }
                    // Tints the icon chosen above by property kind. Measured kinds use the accent
                    // colour and BATTERY green. TAMPER and CO2_ALARM depend on the value, and any
                    // other kind has its tint cleared.
                    switch (device.getKindByPropertyId(condition.getDevicePropertyId())) {
                        case "TEMPERATURE":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "POWER":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "VOLTAGE":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "AMPERAGE":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "CONSUME_ENERGY":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "LUMINOSITY":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "HUMIDITY":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "BATTERY":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.colorGreen)));
                            break;
                        case "CO2":
                        case "VOC":
                        case "VOC_LEVEL":
                            ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.accent)));
                            break;
                        case "TAMPER":
                        case "CO2_ALARM":
                            // A stored "true" gives the warning colour; any other value gives
                            // green.
                            if (condition.getDeviceKindValue().equals("true")) {
                                ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.colorWarning)));
                            } else {
                                ImageViewCompat.setImageTintList(imageScriptAction, ColorStateList.valueOf(ContextCompat.getColor(itemView.getContext(), R.color.colorGreen)));
                            }
                            break;
                        default:
                            imageScriptAction.setImageTintList(null);
                            break;
                    }
                    // Cleared last so device rows never show the circle background that the other
                    // source types set on this recycled view.
                    imageScriptAction.setBackgroundResource(0);
                    break;

                default:
                    break;
            }

        }

        /**
         * Values without "/" are returned unchanged. Otherwise the part after the slash is taken
         * as seconds and shown as HH:MM:SS. Example: "5/3725" gives hours 1, remainder 125, mins
         * 2, secs 5, so the result is "5" + of_string + "01:02:05".
         */
        String getKindValue(String deviceKindValue) {
            String value = deviceKindValue;
            if (deviceKindValue.contains("/")) {
                String[] split = deviceKindValue.split("/");
                try {
                    long longValue = Long.parseLong(split[1]);

                    // Hours are not wrapped at 24: 90000 seconds gives hours 25 and the text
                    // "25:00:00".
                    int hours = (int) longValue / 3600;
                    int remainder = (int) longValue - hours * 3600;
                    int mins = remainder / 60;
                    remainder = remainder - mins * 60;
                    int secs = remainder;

                    return split[0] + mView.getContext().getString(R.string.of_string) + String.format("%02d:%02d:%02d", hours, mins, secs);

                } catch (NumberFormatException e) {
                    // A non-numeric seconds part is logged, and the raw value is returned instead
                    // of the formatted one.
                    Timber.e(e);
                }
            }
            return value;
        }

        /**
         * Only the comparison "NE" yields the does-not-match wording; any other comparison,
         * including null, yields the match wording. The quoted house-mode caption from Constants
         * is then appended.
         */
        String getHomeCaption(Condition condition) {
            String does;
            if ("NE".equals(condition.comparison)) {
                does = itemView.getContext().getString(R.string.does_not_match);
            } else {
                does = itemView.getContext().getString(R.string.match);
            }

            String caption = " '" + Constants.getHomeModeCaption(condition.getHouseMode()) + "'";
            return does + caption;
        }
    }

    /**
     * Shown only while there are no conditions. Tapping its title runs the same editor action as
     * the footer.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "HeaderViewHolder";

        private final TextView headerTitle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.header_title);
            // Only the title text view listens for taps, not the whole header row.
            headerTitle.setOnClickListener(this);
        }

        void setHeaderTitle(int res) {
            headerTitle.setText(res);
        }

        @Override
        public void onClick(View view) {
            iScriptEditor.performFooter();
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG = "FooterViewHolder";

        private final TextView footerTitle;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerTitle = itemView.findViewById(R.id.footer_title);
            footerTitle.setOnClickListener(this);
        }

        void setFooterTitle(int res) {
            footerTitle.setText(res);
        }

        @Override
        public void onClick(View view) {
            iScriptEditor.performFooter();
        }
    }
}
