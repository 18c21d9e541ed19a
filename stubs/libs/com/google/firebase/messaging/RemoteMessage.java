// Stand-in for Firebase Cloud Messaging's push message (the real SDK needs Google Play Services and Firebase's servers, which can't be had here).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message built by the host from a {@link Bundle}. Keys: {@code message_id} (string),
 * {@code sent_time} (milliseconds, long or string), {@code notification.title},
 * {@code notification.body}, {@code notification.color} and {@code notification.icon} (the
 * notification part, present when any of them is given); every other key is a data entry, its
 * value taken as text.
 */
public class RemoteMessage {

    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_SENT_TIME = "sent_time";
    private static final String NOTIFICATION_PREFIX = "notification.";

    private final String messageId;
    private final long sentTime;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        messageId = bundle.getString(KEY_MESSAGE_ID);
        Object sent = bundle.get(KEY_SENT_TIME);
        if (sent instanceof Number) {
            sentTime = ((Number) sent).longValue();
        } else if (sent != null) {
            sentTime = Long.parseLong(sent.toString());
        } else {
            sentTime = 0L;
        }
        Map<String, String> notificationFields = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (KEY_MESSAGE_ID.equals(key) || KEY_SENT_TIME.equals(key) || value == null) {
                continue;
            }
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                notificationFields.put(key.substring(NOTIFICATION_PREFIX.length()), value.toString());
            } else {
                data.put(key, value.toString());
            }
        }
        notification = notificationFields.isEmpty() ? null : new Notification(notificationFields);
    }

    /** The data entries; empty, never null, when there are none. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    /** The message id, or null when none was given. */
    public String getMessageId() {
        return messageId;
    }

    /** The send time in milliseconds, 0 when none was given. */
    public long getSentTime() {
        return sentTime;
    }

    /**
     * The notification part of a message: title, body, colour (as {@code #RRGGBB}) and icon
     * (a drawable name). Each is null when not given.
     */
    public static class Notification {

        private final String title;
        private final String body;
        private final String color;
        private final String icon;

        private Notification(Map<String, String> fields) {
            title = fields.get("title");
            body = fields.get("body");
            color = fields.get("color");
            icon = fields.get("icon");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getColor() {
            return color;
        }

        public String getIcon() {
            return icon;
        }
    }
}
