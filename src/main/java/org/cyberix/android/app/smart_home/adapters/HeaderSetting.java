/*
 * Holds a settings-section header: a title, three email/SMS/push flags and a list of titled
 * toggles. The Builder is an inner class of a single HeaderSetting made by newBuilder, so each
 * call writes straight into that instance and build returns it unchanged.
 */
package org.cyberix.android.app.smart_home.adapters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeaderSetting {

    String titleHeader;

    AtomicBoolean email = null;
    AtomicBoolean sms = null;
    AtomicBoolean push = null;

    List<Setting> settings = new ArrayList<>();

    private HeaderSetting() {

    }

    static Builder newBuilder() {
        return new HeaderSetting().new Builder();
    }

    public static class Setting {
        String title;

        /**
         * Shared with the caller, so setChecked writes through to the caller's AtomicBoolean; a
         * null flag reads as false and ignores writes.
         */
        private AtomicBoolean isChecked;

        boolean isChecked() {
            return isChecked != null && isChecked.get();
        }

        public void setChecked(boolean state) {
            if (isChecked != null) {
                isChecked.set(state);
            }
        }

        Setting(String title, AtomicBoolean isChecked) {
            this.title = title;
            this.isChecked = isChecked;
        }
    }

    public class Builder {

        private Builder() {

        }

        public Builder setTitle(String title) {
            titleHeader = title;
            return this;
        }

        public Builder setChecked(AtomicBoolean email, AtomicBoolean sms, AtomicBoolean push) {
            HeaderSetting.this.email = email;
            HeaderSetting.this.sms = sms;
            HeaderSetting.this.push = push;

            return this;
        }

        Builder addSetting(String title, AtomicBoolean isChecked) {
            settings.add(new Setting(title, isChecked));
            return this;
        }

        public HeaderSetting build() {
            return HeaderSetting.this;
        }
    }
}
