/*
 * Shows notification settings as three rows, one per delivery channel, each with a checkbox per
 * event type. setItems copies the response's push, email and sms objects into the list in that
 * order, and each row's title is chosen from its position. Checkbox listeners write directly into
 * the bound NotificationSettings object, which is the one the response holds, so
 * getNotificationSettingsResponse returns the response with the user's edits. The user role
 * decides whether the data-status checkbox is shown.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.house.NotificationSettings;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponse;

public class NotificationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the response's own objects, not copies, so edits made through a row reach
     * mNotificationSettingsResponse.
     */
    private List<NotificationSettings> mNotificationSettings;
    private NotificationSettingsResponse mNotificationSettingsResponse;
    /**
     * Read in each holder's constructor. Holders are only created once getItemCount is nonzero,
     * and that only happens after setItems has set the role.
     */
    private String mUserRole;

    public NotificationSettingsAdapter() {
        mNotificationSettings = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_notification_setting, parent, false);
        return new ScriptViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ScriptViewHolder) holder).setupView(mNotificationSettings.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mNotificationSettings.size();
    }

    public void setItems(NotificationSettingsResponse notificationSettings, String userRole) {
        mUserRole = userRole;
        mNotificationSettingsResponse = notificationSettings;
        mNotificationSettings.clear();
        // The order push, email, sms must match the position-to-title mapping in setupView.
        mNotificationSettings.add(mNotificationSettingsResponse.push);
        mNotificationSettings.add(mNotificationSettingsResponse.email);
        mNotificationSettings.add(mNotificationSettingsResponse.sms);
        notifyDataSetChanged();
    }

    public NotificationSettingsResponse getNotificationSettingsResponse() {
        return mNotificationSettingsResponse;
    }

    class ScriptViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        /**
         * Replaced on every bind, so each checkbox listener writes into whichever setting the row
         * currently shows.
         */
        private NotificationSettings mNotificationSetting;
        final TextView title;
        final CheckBox checkBoxHome;
        final CheckBox checkBoxController;
        final CheckBox checkBoxOnDataStatus;
        final CheckBox checkBoxDevice;
        final CheckBox checkBoxBattery;
        final CheckBox checkBoxCritical;
        final CheckBox checkBoxLogin;
        final CheckBox checkBoxScript;

        ScriptViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            title = itemView.findViewById(R.id.notifications_setting_title);
            checkBoxHome = itemView.findViewById(R.id.checkBoxHome);
            checkBoxController = itemView.findViewById(R.id.checkBoxController);
            checkBoxOnDataStatus = itemView.findViewById(R.id.checkBoxOnDataStatus);
            checkBoxDevice = itemView.findViewById(R.id.checkBoxDevice);
            checkBoxBattery = itemView.findViewById(R.id.checkBoxBattery);
            checkBoxCritical = itemView.findViewById(R.id.checkBoxCritical);
            checkBoxLogin = itemView.findViewById(R.id.checkBoxLogin);
            checkBoxScript = itemView.findViewById(R.id.checkBoxScript);

            checkBoxHome.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onModeChange = isChecked;
            });

            checkBoxController.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onLostCtlConnection = isChecked;
            });

            checkBoxOnDataStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onDataStatus = isChecked;
            });

            checkBoxDevice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onDeviceStatus = isChecked;
            });

            checkBoxBattery.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onLowBattery = isChecked;
            });

            checkBoxCritical.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onDisturbingEvents = isChecked;
            });

            checkBoxLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onLogin = isChecked;
            });

            checkBoxScript.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mNotificationSetting.onNotificationAction = isChecked;
            });

            // Visibility is decided once per holder. A later setItems with a different role leaves
            // already created holders as they were.
            if (mUserRole.equals(UserInfo.Role.MANAGEMENT_COMPANY.name()) || mUserRole.equals(UserInfo.Role.ENGINEER.name())) {
                checkBoxOnDataStatus.setVisibility(View.VISIBLE);
            } else {
                checkBoxOnDataStatus.setVisibility(View.GONE);
            }

        }

        /**
         * The setting is stored before the setChecked calls. Any listener those calls fire then
         * writes the same value back into this setting rather than into the row's previous one.
         */
        void setupView(NotificationSettings notificationSetting, int position) {
            mNotificationSetting = notificationSetting;
            checkBoxHome.setChecked(notificationSetting.onModeChange);
            checkBoxController.setChecked(notificationSetting.onLostCtlConnection);
            checkBoxOnDataStatus.setChecked(notificationSetting.onDataStatus);
            checkBoxDevice.setChecked(notificationSetting.onDeviceStatus);
            checkBoxBattery.setChecked(notificationSetting.onLowBattery);
            checkBoxCritical.setChecked(notificationSetting.onDisturbingEvents);
            checkBoxLogin.setChecked(notificationSetting.onLogin);
            checkBoxScript.setChecked(notificationSetting.onNotificationAction);
            // Positions 0, 1 and 2 match the order in setItems. Any other position keeps the title
            // the recycled row already had.
            if (position == 0) {
                title.setText("PUSH");
            } else if (position == 1) {
                title.setText("EMAIL");
            } else if (position == 2) {
                title.setText("SMS");
            }
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString();
        }
    }
}
