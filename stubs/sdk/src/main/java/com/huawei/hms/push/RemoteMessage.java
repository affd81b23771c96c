// Stand-in for Huawei HMS push's message: not the vendor's code; what push/huawei/HuaweiPushService.kt reads
// (data as a JSON string, and a notification part that is absent when the push has no title and no body).
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;
    private final Notification notification;

    RemoteMessage(String data, String title, String body) {
        this.data = data;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
