/*
 * Shows an editable notification settings screen as a RecyclerView. setItems turns a
 * NotificationSettingsResponseNew into a list of section rows, each with email, SMS and push
 * checkboxes and a nested list of per-event checkboxes, followed by one footer row of extra
 * filters. SettingHolder binds the sections, and its CheckBoxAdapter lets the event checkboxes be
 * used only while at least one channel is on. FooterHolder edits the response's AdditionalSettings
 * in place: house-variable filters, a time window chosen with TimePickerDialog, and a time zone
 * from a spinner. setUserRole must run before setItems to change which sections appear, and
 * getNotificationSettingsResponseNew returns the same response object the footer has been editing.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.house.AdditionalSettings;
import org.cyberix.android.iotapi.entity.house.NotificationSettingsResponseNew;

public class NotificationSettingsAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SettingsAdapterNew";

    /**
     * Kept so the footer can bind its AdditionalSettings and so callers can read back the edited
     * object; null until setItems runs.
     */
    private NotificationSettingsResponseNew notificationSettings;
    /**
     * Compared against UserInfo.Role.ENGINEER in setItems; the empty default never matches, so the
     * alarm section stays hidden until a matching role is set.
     */
    private String mUserRole = "";
    /**
     * One entry per section row, in display order; each setItems call rebuilds it, and the footer
     * row comes after it.
     */
    private List<HeaderSetting> headerSettings = new ArrayList<>();

    /**
     * Used by the footer row to show the start and end time pickers.
     */
    private FragmentManager fragmentManager;

    public NotificationSettingsAdapterNew(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public void setUserRole(String role) {
        this.mUserRole = role;
    }

    /**
     * NORMAL_VIEW equals the 0 that RecyclerView.Adapter returns by default from getItemViewType,
     * so section rows need no explicit type.
     */
    private static final int NORMAL_VIEW = 0;
    private static final int FOOTER_VIEW = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any type other than FOOTER_VIEW inflates a section row.
        switch (viewType) {
            case FOOTER_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_footer, parent, false);
                return new FooterHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_notification_setting_new, parent, false);
                return new SettingHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder " + position + " " + holder.getItemViewType());

        // Types are compared with the literal values of NORMAL_VIEW and FOOTER_VIEW. An exception
        // thrown while binding is printed, and the row keeps whatever state it had when inflated.
        try {
            if (holder.getItemViewType() == 0) {
                ((SettingHolder) holder).setupHeaderSetting(headerSettings.get(position));
                Log.i(TAG, " viewType instanceof SettingHolder ");
            } else if (holder.getItemViewType() == 1) {
                ((FooterHolder) holder).setupAdditionalSettings(notificationSettings.getAdditionalSettings());
                Log.i(TAG, " viewType instanceof FooterHolder ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(NotificationSettingsResponseNew settings) {
        notificationSettings = settings;

        // Clearing first makes a repeated call replace the sections rather than add to them.
        headerSettings.clear();

        // Each section passes its three channel flags in email, SMS, push order, then one event
        // checkbox per addSetting call with its title and current value.
        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения от пользователя")
                .setChecked(notificationSettings.getEmailSettings().fromUser, notificationSettings.getSmsSettings().fromUser, notificationSettings.getPushSettings().fromUser)
                .addSetting("Действия пользователя с устройствами", notificationSettings.isManagementDevices())
                .addSetting("Действия пользователя с контроллерами", notificationSettings.isManagementControllers())
                .addSetting("Вход/выход в систему", notificationSettings.isLoginUser())
                .addSetting("Доступ пользователя к дому", notificationSettings.isManagementUserAccess())
                .addSetting("Действия пользователя с домами", notificationSettings.isManagementHouses()).build());


        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения от дома")
                .setChecked(notificationSettings.getEmailSettings().fromHouse, notificationSettings.getSmsSettings().fromHouse, notificationSettings.getPushSettings().fromHouse)
                .addSetting("Изменено значение переменной дома", notificationSettings.isHouseVariableChange()).build());

        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения от контролера")
                .setChecked(notificationSettings.getEmailSettings().fromController, notificationSettings.getSmsSettings().fromController, notificationSettings.getPushSettings().fromController)
                .addSetting("Управление контроллерами", notificationSettings.isWorkOfControllers())
                .addSetting("Управление бэкапами", notificationSettings.isWorkOfBackup())
                .addSetting("Сброс контроллера", notificationSettings.isDropController())
                .build());

        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения от устройств")
                .setChecked(notificationSettings.getEmailSettings().fromDevice, notificationSettings.getSmsSettings().fromDevice, notificationSettings.getPushSettings().fromDevice)
                .addSetting("Работа устройств", notificationSettings.isWorkOfDevices())
                .addSetting("Информация о статусе устройства", notificationSettings.isStatusOfDevices())
                .build());

        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения по сценариям")
                .setChecked(notificationSettings.getEmailSettings().fromScript, notificationSettings.getSmsSettings().fromScript, notificationSettings.getPushSettings().fromScript)
                .addSetting("Работа сценариев", notificationSettings.isWorkOfScript())
                .build());

        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Критические оповещения")
                .setChecked(notificationSettings.getEmailSettings().fromCritical, notificationSettings.getSmsSettings().fromCritical, notificationSettings.getPushSettings().fromCritical)
                .addSetting("Низкий заряд батареи", notificationSettings.isCriticalDevice())
                .addSetting("Связь с контроллером", notificationSettings.isCriticalControllers())
                .build());

        headerSettings.add(HeaderSetting.newBuilder()
                .setTitle("Оповещения от охраны")
                .setChecked(notificationSettings.getEmailSettings().fromGuard, notificationSettings.getSmsSettings().fromGuard, notificationSettings.getPushSettings().fromGuard)
                .addSetting("Информация о пульте охраны", notificationSettings.isInfoGuardPanel())
                .addSetting("Тревога по охране", notificationSettings.isCriticalGuards())
                .addSetting("Оповещение по охране", notificationSettings.isDetailGuardEvents())
                .addSetting("Сработка датчика", notificationSettings.isGuardEvents())
                .build());

        // The video section is added only when the response reports camera options, so the number
        // of rows depends on the data.
        if (notificationSettings.isContainsCamerasOptions()) {
            headerSettings.add(HeaderSetting.newBuilder()
                    .setTitle("Оповещения по видеонаблюдению")
                    .setChecked(notificationSettings.getEmailSettings().fromVideo, notificationSettings.getSmsSettings().fromVideo, notificationSettings.getPushSettings().fromVideo)
                    .addSetting("Сработка по камерам", notificationSettings.isEventsByCameras())
                    .addSetting("Статусы по камерам", notificationSettings.isStatusesByCameras())
                    .build());
        }

        // The role string is compared by equals with the enum's toString, so any other role,
        // including the empty default, leaves out the alarm section.
        if (UserInfo.Role.ENGINEER.toString().equals(mUserRole)) {
            headerSettings.add(HeaderSetting.newBuilder()
                    .setTitle("Оповещения об авариях")
                    .setChecked(notificationSettings.getEmailSettings().fromAlarm, notificationSettings.getSmsSettings().fromAlarm, notificationSettings.getPushSettings().fromAlarm)
                    .addSetting("Сработка/нормализация аварии", notificationSettings.isAlarmChangedState())
                    .build());
        }

        // Rows are refreshed all at once because the number of sections can change between calls.
        notifyDataSetChanged();
    }

    public NotificationSettingsResponseNew getNotificationSettingsResponseNew() {
        return notificationSettings;
    }

    @Override
    public int getItemCount() {
        // With no sections the footer is still counted as one row. Seven sections give eight rows,
        // the last being the footer.
        if (headerSettings == null) {
            return 0;
        }
        if (headerSettings.size() == 0) {
            return 1; //item for Spinner
        } else {
            return headerSettings.size() + 1; //last is item for Spinner
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits right after the last section. For example, with seven sections position
        // 7 is the footer and positions 0 to 6 are sections.
        if (position == headerSettings.size()) {
            return FOOTER_VIEW;
        }

        return super.getItemViewType(position);
    }

    /**
     * Binds one section: title, three channel checkboxes and a nested list of event checkboxes,
     * all reading and writing the HeaderSetting passed to setupHeaderSetting.
     */
    static class SettingHolder extends RecyclerView.ViewHolder {

        final View mView;

        final CheckBox checkBoxEmail;
        final CheckBox checkBoxSms;
        final CheckBox checkBoxPush;

        private final TextView notificationHeaderTitle;
        private final RecyclerView recyclerViewCheckBox;

        /**
         * Replaced on every bind. The channel listeners read this field only when they fire, so
         * they reach the adapter of the section currently shown.
         */
        private CheckBoxAdapter checkBoxAdapter;

        SettingHolder(View v) {
            super(v);
            mView = v;
            recyclerViewCheckBox = mView.findViewById(R.id.recyclerViewCheckBox);
            notificationHeaderTitle = mView.findViewById(R.id.notificationHeaderTitle);
            checkBoxEmail = mView.findViewById(R.id.checkBoxEmail);
            checkBoxSms = mView.findViewById(R.id.checkBoxSms);
            checkBoxPush = mView.findViewById(R.id.checkBoxPush);
        }

        void setupHeaderSetting(HeaderSetting headerSetting) {
            notificationHeaderTitle.setText(headerSetting.titleHeader);
            // a recycled holder still carries the listeners of the previously bound setting
            checkBoxEmail.setOnCheckedChangeListener(null);
            checkBoxSms.setOnCheckedChangeListener(null);
            checkBoxPush.setOnCheckedChangeListener(null);
            // While no listener is attached, these programmatic changes neither write into the new
            // HeaderSetting nor touch the event adapter.
            checkBoxEmail.setChecked(headerSetting.email.get());
            checkBoxSms.setChecked(headerSetting.sms.get());
            checkBoxPush.setChecked(headerSetting.push.get());

            // Toggling a channel stores the value and recomputes whether the event checkboxes may
            // be used. For example, unchecking the last checked channel disables all of them.
            checkBoxEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
                headerSetting.email.set(isChecked);
                checkBoxAdapter.setCheckBoxesEnabled(isCheckBoxesEnabled(headerSetting));
            });
            checkBoxSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
                headerSetting.sms.set(isChecked);
                checkBoxAdapter.setCheckBoxesEnabled(isCheckBoxesEnabled(headerSetting));
            });

            checkBoxPush.setOnCheckedChangeListener((buttonView, isChecked) -> {
                headerSetting.push.set(isChecked);
                checkBoxAdapter.setCheckBoxesEnabled(isCheckBoxesEnabled(headerSetting));
            });

            // A fresh adapter on each bind wraps this section's own Setting list, so edits to the
            // nested checkboxes go into that HeaderSetting.
            checkBoxAdapter = new CheckBoxAdapter(headerSetting.settings);
            checkBoxAdapter.setCheckBoxesEnabled(isCheckBoxesEnabled(headerSetting));

            recyclerViewCheckBox.setAdapter(checkBoxAdapter);
        }

        /**
         * True when at least one of email, SMS or push is on. The non-short-circuit | gives the
         * same result as a plain OR of the three booleans.
         */
        private boolean isCheckBoxesEnabled(HeaderSetting headerSetting) {
            return headerSetting.email.get() | headerSetting.sms.get() | headerSetting.push.get();
        }

        /**
         * Lists a section's event checkboxes; a single enabled flag applies to all of them.
         */
        static class CheckBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private List<HeaderSetting.Setting> settingList;
            /**
             * Starts enabled and is set by SettingHolder right after the adapter is built.
             */
            private boolean isCheckBoxesEnabled = true;

            CheckBoxAdapter(List<HeaderSetting.Setting> list) {
                settingList = list;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checkbox, parent, false);
                return new CheckBoxViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((CheckBoxViewHolder) holder).setupCheckBoxItem(settingList.get(position));
            }

            @Override
            public int getItemCount() {
                return settingList.size();
            }

            class CheckBoxViewHolder extends RecyclerView.ViewHolder {

                final CheckBox checkBoxItem;

                CheckBoxViewHolder(View view) {
                    super(view);
                    checkBoxItem = view.findViewById(R.id.checkBoxItem);
                }

                void setupCheckBoxItem(HeaderSetting.Setting setting) {
                    checkBoxItem.setText(setting.title);
                    // The listener is replaced before setChecked. A recycled holder therefore
                    // writes this value into the current setting, not into the setting it showed
                    // before.
                    checkBoxItem.setOnCheckedChangeListener((buttonView, isChecked) -> setting.setChecked(isChecked));
                    checkBoxItem.setChecked(setting.isChecked());
                    // Clickable and enabled both follow the section flag, so a disabled row
                    // neither reacts to taps nor looks active.
                    checkBoxItem.setClickable(isCheckBoxesEnabled);
                    checkBoxItem.setEnabled(isCheckBoxesEnabled);
                }
            }

            /**
             * The parameter carries the enabled flag. notifyDataSetChanged rebinds every row so
             * each checkbox picks up the new state.
             */
            void setCheckBoxesEnabled(boolean headerSetting) {
                isCheckBoxesEnabled = headerSetting;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An inner rather than static class, so its time picker listeners can reach the outer
     * adapter's fragmentManager.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        final View mView;
        final View houseVariableLayout;
        final View timeVariableLayout;
        final CheckBox checkBoxByHouse;
        final CheckBox checkBoxByTime;

        final CheckBox checkAtHome;
        final CheckBox checkNotAtHome;
        final CheckBox checkOnHoliday;
        final TextView startTimeView;
        final TextView endTimeView;
        final Spinner timezonesSpinner;

        FooterHolder(View v) {
            super(v);
            mView = v;
            houseVariableLayout = mView.findViewById(R.id.houseVariableLayout);
            timeVariableLayout = mView.findViewById(R.id.timeVariableLayout);
            checkBoxByHouse = mView.findViewById(R.id.checkBoxByHouse);
            checkBoxByTime = mView.findViewById(R.id.checkBoxByTime);

            checkAtHome = mView.findViewById(R.id.checkAtHome);
            checkNotAtHome = mView.findViewById(R.id.checkNotAtHome);
            checkOnHoliday = mView.findViewById(R.id.checkOnHoliday);
            startTimeView = mView.findViewById(R.id.startTimeView);
            endTimeView = mView.findViewById(R.id.endTimeView);
            timezonesSpinner = mView.findViewById(R.id.timezonesSpinner);
        }

        /**
         * Maps spinner labels to time zone IDs. LinkedHashMap keeps insertion order, so index n of
         * keySet and index n of values refer to the same entry; the spinner's position lookups
         * depend on this.
         */
        private LinkedHashMap<String, String> timezonesMap = new LinkedHashMap<String, String>() {{
            put("(UTC+01:00) Париж", "Europe/Paris");
            put("(UTC+02:00) Калининград", "Europe/Kaliningrad");
            put("(UTC+03:00) Москва", "Europe/Moscow");
            put("(UTC+04:00) Волгоград", "Europe/Volgograd");
            put("(UTC+05:00) Екатеринбург", "Asia/Yekaterinburg");
            put("(UTC+06:00) Омск", "Asia/Omsk");
            put("(UTC+07:00) Красноярск", "Asia/Krasnoyarsk");
            put("(UTC+08:00) Иркутск", "Asia/Irkutsk");
            put("(UTC+09:00) Якутск", "Asia/Yakutsk");
            put("(UTC+10:00) Владивосток", "Asia/Vladivostok");
            put("(UTC+11:00) Магадан", "Asia/Magadan");
            put("(UTC+12:00) Камчатка", "Asia/Kamchatka");
            put("(UTC+13:00) Эндербери", "Pacific/Enderbury");
            put("(UTC+14:00) Кирибати", "Pacific/Kiritimati");
            put("(UTC-01:00) Кабо-Верде", "Atlantic/Cape_Verde");
            put("(UTC-02:00) Нуук", "America/Godthab");
            put("(UTC-03:00) Атлантическая Канада", "Canada/Atlantic");
            put("(UTC-04:00) Сантьяго", "America/Santiago");
            put("(UTC-05:00) Чикаго", "America/Chicago");
            put("(UTC-06:00) Гватемала", "America/Guatemala");
            put("(UTC-07:00) Лос-Анджелес", "America/Los_Angeles");
            put("(UTC-08:00) Аляска", "US/Alaska");
            put("(UTC-09:00) Алеутские острова", "US/Aleutian");
            put("(UTC-10:00) Гонолулу", "Pacific/Honolulu");
            put("(UTC-11:00) Самоа", "US/Samoa");
        }};

        void setupAdditionalSettings(AdditionalSettings additionalSettings) {
            // Each listener is attached before setChecked, so restoring the saved value also runs
            // it when the box state changes. The explicit toggleVisibility call covers the case
            // where the state is already equal and no callback fires.
            checkBoxByHouse.setOnCheckedChangeListener((buttonView, isChecked) -> {
                toggleVisibility(houseVariableLayout, isChecked);
                additionalSettings.byHouseVariable.set(isChecked);
            });
            checkBoxByHouse.setChecked(additionalSettings.byHouseVariable.get());
            toggleVisibility(houseVariableLayout, additionalSettings.byHouseVariable.get());

            checkBoxByTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
                toggleVisibility(timeVariableLayout, isChecked);
                additionalSettings.byTime.set(isChecked);
            });

            checkBoxByTime.setChecked(additionalSettings.byTime.get());
            toggleVisibility(timeVariableLayout, additionalSettings.byTime.get());

            // Each of the three boxes adds or removes its own fixed token in valuesHouseVariable,
            // so that collection follows which boxes are checked.
            checkAtHome.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    additionalSettings.valuesHouseVariable.add("atHome");
                } else {
                    additionalSettings.valuesHouseVariable.remove("atHome");
                }
            });
            checkNotAtHome.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    additionalSettings.valuesHouseVariable.add("notAtHome");
                } else {
                    additionalSettings.valuesHouseVariable.remove("notAtHome");
                }
            });
            checkOnHoliday.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    additionalSettings.valuesHouseVariable.add("onHoliday");
                } else {
                    additionalSettings.valuesHouseVariable.remove("onHoliday");
                }
            });

            // Each box is set from whether its token is present in the saved values; a missing
            // token leaves the box unchecked.
            if (additionalSettings.valuesHouseVariable.contains("atHome")) {
                checkAtHome.setChecked(true);
            } else {
                checkAtHome.setChecked(false);
            }
            if (additionalSettings.valuesHouseVariable.contains("notAtHome")) {
                checkNotAtHome.setChecked(true);
            } else {
                checkNotAtHome.setChecked(false);
            }
            if (additionalSettings.valuesHouseVariable.contains("onHoliday")) {
                checkOnHoliday.setChecked(true);
            } else {
                checkOnHoliday.setChecked(false);
            }

            startTimeView.setOnClickListener(v -> {
                // The picker runs in 24-hour mode and its result is zero-padded, so 7 h 5 min
                // becomes 07:05 before it is shown and saved; seconds are dropped.
                TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                    @SuppressLint("DefaultLocale")
                    String startTime = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    startTimeView.setText(startTime);
                    additionalSettings.setStartTime(startTime);
                }, true);
                timePicker.show(fragmentManager, "startTime");
            });
            endTimeView.setOnClickListener(v -> {
                TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                    @SuppressLint("DefaultLocale")
                    String endTime = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                    endTimeView.setText(endTime);
                    additionalSettings.setEndTime(endTime);
                }, true);
                timePicker.show(fragmentManager, "endTime");
            });
            // Saved times are shown as stored, without reformatting.
            startTimeView.setText(additionalSettings.getStartTime());
            endTimeView.setText(additionalSettings.getEndTime());

            // Spinner labels come from the map keys in insertion order.
            timezonesSpinner.setAdapter(new TimeZonesAdapter(itemView.getContext(), new ArrayList<>(timezonesMap.keySet())));
            // The starting position comes from getTimezonesPosition, which falls back to a near
            // offset match or to the first entry.
            timezonesSpinner.setSelection(getTimezonesPosition(additionalSettings.timeZone));
            timezonesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(TAG, "onItemSelected " + timezonesMap.values().toArray()[position]);
                    // The spinner position indexes the map values in the same order as the labels.
                    // For example, position 2 stores Europe/Moscow.
                    additionalSettings.timeZone = (String) timezonesMap.values().toArray()[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Enables or disables one of the two dependent layouts. It tells them apart by whether the
         * view contains checkAtHome, so both layouts must keep these view IDs. The house filter
         * boxes only change clickability, while the two time views change both clickability and
         * enabled state.
         */
        private void toggleVisibility(View view, boolean isChecked) {
            view.setEnabled(isChecked);
            view.setClickable(isChecked);
            if (view.findViewById(R.id.checkAtHome) != null) {
                view.findViewById(R.id.checkAtHome).setClickable(isChecked);
                view.findViewById(R.id.checkNotAtHome).setClickable(isChecked);
                view.findViewById(R.id.checkOnHoliday).setClickable(isChecked);
            } else {
                view.findViewById(R.id.startTimeView).setClickable(isChecked);
                view.findViewById(R.id.startTimeView).setEnabled(isChecked);
                view.findViewById(R.id.endTimeView).setClickable(isChecked);
                view.findViewById(R.id.endTimeView).setEnabled(isChecked);
            }
        }

        /**
         * Renders each label into R.id.text1 of layout_timezones, reusing convertView when the
         * spinner supplies one.
         */
        private class TimeZonesAdapter extends ArrayAdapter<String> {
            private List<String> timezones;

            TimeZonesAdapter(Context context, List<String> timezonesList) {
                super(context, R.layout.layout_timezones, timezonesList);
                timezones = timezonesList;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                String timeZone = timezones.get(position);

                if (convertView == null) {
                    // Inflated without a parent, so layout parameters on the root of
                    // layout_timezones are not applied.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_timezones, null);
                }

                final TextView text1 = convertView.findViewById(R.id.text1);
                text1.setText(timeZone);

                return convertView;
            }

            @Override
            public int getCount() {
                return timezones.size();
            }
        }

        /**
         * First looks for the saved ID itself. If it is absent, including when the saved value is
         * null, it takes the first entry whose raw offset is equal to the device's or up to ten
         * minutes above it; otherwise it returns position 0. Example: a device on Moscow time
         * (10,800,000 ms) with an unlisted saved zone gives negative differences for Paris and
         * Kaliningrad and 0 for Moscow, so position 2 is returned.
         */
        private int getTimezonesPosition(String savedTimezone) {
            int position = 0;

            for (String timezone : timezonesMap.values()) {
                if (timezone.equals(savedTimezone)) break;
                position++;
            }

            // position equals the map size only when the loop ran to the end without a match.
            if (position == timezonesMap.size()) {
                position = 0;

                for (String timezone : timezonesMap.values()) {
                    // getRawOffset ignores daylight saving, so standard offsets in milliseconds
                    // are compared; 600_000 ms is ten minutes.
                    long diff = TimeZone.getTimeZone(timezone).getRawOffset() - TimeZone.getDefault().getRawOffset();
                    if (diff >= 0 && diff < 600_000) // between timezone and local the difference is up to 10 minutes.
                        break;
                    position++;
                }

                if (position == timezonesMap.size())
                    position = 0;
            }

            return position;
        }
    }
}
