// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage.
// Built by tests from a data map and/or a notification:
//   new RemoteMessage(data, new RemoteMessage.Notification(title, body))  (either may be null).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The real RemoteMessage has no such public constructor; it is built with
     * RemoteMessage.Builder, which cannot set a Notification.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
