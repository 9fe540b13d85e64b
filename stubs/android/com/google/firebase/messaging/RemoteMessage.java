/*
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService here): the
 * notification body, when the delivery has one, and the data pairs.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String EXTRA_BODY = "gcm.notification.body";

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        String body = extras.getString(EXTRA_BODY);
        notification = body == null ? null : new Notification(body);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only the body key is left out of the data here, whereas Firebase's RemoteMessage
            // also keeps reserved keys, such as other gcm. ones, out of getData.
            if (!key.equals(EXTRA_BODY) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }
}
