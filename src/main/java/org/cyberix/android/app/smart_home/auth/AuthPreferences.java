/*
 * Wraps two private SharedPreferences files. "auth" holds user and house ids, event-list filter
 * settings, the PIN code and per-house guard-event read times. "firebase" holds one flag saying
 * whether the push token was sent. Every setter writes through apply, so the disk write is
 * asynchronous while reads see the new value at once. clearAll is the logout reset: it empties the
 * firebase file and removes auth keys, keeping the house id, the house id set and every key
 * starting with "guard_". The constructor needs ApplicationSmartHome.getContext() to be usable.
 */
package org.cyberix.android.app.smart_home.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.android.app.smart_home.ApplicationSmartHome;
import org.cyberix.android.iotapi.entity.account.HouseAccess;
import org.cyberix.android.iotapi.enums.EOriginType;

public class AuthPreferences {

    private static final String TAG = AuthPreferences.class.getSimpleName();

    private static final String PREFS_NAME = "auth";
    private static final String PREFS_FIREBASE_NAME = "firebase";

    private static final String KEY_FIREBASE_TOKEN_INITED = "firebase_token";

    private static final String KEY_FILTER_DAY_TOL = "day_toL";
    private static final String KEY_TYPE_FILTER = "type_filter";
    private static final String KEY_TYPE_FILTER_ALL = "type_filter_all";
    private static final String KEY_FILTER_DEVICE_ID = "spinner_filter_index";
    private static final String KEY_FILTER_HOUSE_ID = "filter_house_id";
    private static final String KEY_CRITICAL_FILTER = "critical_filter";
    /**
     * Prefix for per-house keys, for example house "42" is stored under "guard_42".
     * KEY_GUARD_FILTER ("guard_filter") shares this prefix, so clearAll keeps it as well.
     */
    private static final String KEY_GUARD_EVENT = "guard_";
    private static final String KEY_PIN_CODE = "pin_code";
    private static final String KEY_PIN_CODE_NEEDED = "pin_needed";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_GUARD_FILTER = "guard_filter";
    public static final String KEY_GUARD_NEW_EVENTS_COUNT = "new_events";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_HOUSE_ID = "house_id";
    public static final String KEY_USER_ROLE = "user_role";
    public static final String KEY_HOUSE_IDS = "house_ids";
        public static final String PIN_NOT_SETUP = "";



    private SharedPreferences preferences;
    private SharedPreferences preferencesFirebase;

    public AuthPreferences() {
        this.preferences = ApplicationSmartHome.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.preferencesFirebase = ApplicationSmartHome.getContext().getSharedPreferences(PREFS_FIREBASE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * A stored empty string counts as unset: if "" is stored, the call returns defaultValue rather
     * than "".
     */
    public String getHouseId(String defaultValue) {
        String houseId = preferences.getString(KEY_HOUSE_ID, defaultValue);
        if (!TextUtils.isEmpty(houseId)) {
            return houseId;
        }
        return defaultValue;
    }

    public void setUserId(String value) {
        Log.i(TAG, "setUserId: " + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_ID, value);
        editor.apply();
    }

    public String getUserId() {
        // The result is never null: it is the stored id or "" when the key is absent or empty.
        String userId = preferences.getString(KEY_USER_ID, "");
        Log.i(TAG, "getUserId: " + userId);
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        return "";
    }

    public void setHouseId(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_HOUSE_ID, value);
        editor.apply();
    }


    public void setFirebaseTokenSent(boolean state) {
        Log.i(TAG, "setFirebaseTokenSent " + state);
        SharedPreferences.Editor editor = preferencesFirebase.edit();
        editor.putBoolean(KEY_FIREBASE_TOKEN_INITED, state);
        editor.apply();
    }

    public boolean isFirebaseTokenSent() {
        return preferencesFirebase.getBoolean(KEY_FIREBASE_TOKEN_INITED, false);
    }


    public void setTypeFilterAll(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_TYPE_FILTER_ALL, state);
        editor.apply();
    }

    public void setTypeFilter(String state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TYPE_FILTER, state);
        editor.apply();
    }

    public String getTypeFilter(){
        Log.i(TAG, "getTypeFilter");
        // When never set, the type filter reads as the string form of EOriginType.NONE.
        return preferences.getString(KEY_TYPE_FILTER, EOriginType.NONE.toString());
    }

    public boolean getTypeFilterAll() {
        Log.i(TAG, "getTypeFilterAll");
        // Defaults to true, so before any choice is saved the filter covers all types.
        return preferences.getBoolean(KEY_TYPE_FILTER_ALL, true);
    }

    public Long getFilterDayTo() {
        Log.i(TAG, "getFilterDayTo");
        // Defaults to 0 when no end day was saved.
        return preferences.getLong(KEY_FILTER_DAY_TOL, 0);
    }

    public void setFilterDeviceId(String state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FILTER_DEVICE_ID, state);
        editor.apply();
    }

    public void setFilterDayTo(Long state) {
        Log.i(TAG, "setFilterDayTo " + state);
        SharedPreferences.Editor editor = preferences.edit();
        // The Long is unboxed here, so a null state throws instead of clearing the key.
        editor.putLong(KEY_FILTER_DAY_TOL, state);
        editor.apply();
    }

    public String getFilterDeviceId() {
        Log.i(TAG, "SpinnerFilterIndex");
        return preferences.getString(KEY_FILTER_DEVICE_ID, "");
    }

    public void setFilterHouseId(String houseId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FILTER_HOUSE_ID, houseId);
        editor.apply();
    }

    public String getFilterHouseId() {
        Log.i(TAG, "getFilterHouseId");
        return preferences.getString(KEY_FILTER_HOUSE_ID, "");
    }

    public void setCriticalFilter(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_CRITICAL_FILTER, state);
        editor.apply();
    }
    public boolean getCriticalFilter() {
        Log.i(TAG, "getCriticalFilter");
        return preferences.getBoolean(KEY_CRITICAL_FILTER, false);
    }
    public void setLastReadGuardEvents(String houseId, long time) {
        SharedPreferences.Editor editor = preferences.edit();
        // One timestamp per house, so read times of different houses never overwrite each other.
        editor.putLong(KEY_GUARD_EVENT + houseId, time);
        editor.apply();
    }

    public long getLastReadGuardEvent(String houseId) {
        // Returns 0 for a house whose events were never marked read.
        return preferences.getLong(KEY_GUARD_EVENT + houseId, 0);
    }

    public void setPinCode(String pinCode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PIN_CODE, pinCode);
        editor.apply();
    }

    public String getPinCode() {
        return preferences.getString(KEY_PIN_CODE, "");
    }

    public void setPinCodeNeeded(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PIN_CODE_NEEDED, state);
        editor.apply();
    }

    public boolean isPinCodeNeeded() {
        return preferences.getBoolean(KEY_PIN_CODE_NEEDED, false);
    }

    public void setHouseIds(List<HouseAccess> houseIds) {
        SharedPreferences.Editor editor = preferences.edit();
        // Ids go into a set, so duplicate house ids collapse into one and list order is lost; the
        // new set replaces the whole stored one.
        Set<String> houseIdsSet = new HashSet<>();
        for (HouseAccess houseAccess : houseIds) {
            houseIdsSet.add(houseAccess.houseId);
        }
        editor.putStringSet(KEY_HOUSE_IDS, houseIdsSet);
        editor.apply();
    }
    void clearAll() {
        // The map is a snapshot taken before editing, so removing entries while looping does not
        // change what is iterated.
        Map<String, ?> keys = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (!(entry.getKey().equals(KEY_HOUSE_ID) || entry.getKey().equals(KEY_HOUSE_IDS) )) {
                if (!entry.getKey().startsWith(KEY_GUARD_EVENT)) {
                    // Each removal is applied on its own instead of in one batch.
                    editor.remove(entry.getKey()).apply();
                }
            }
        }
        SharedPreferences.Editor editorFirebase = preferencesFirebase.edit();
        // The firebase file is fully cleared, so isFirebaseTokenSent returns false until the flag
        // is set again.
        editorFirebase.clear().apply();
    }
}
