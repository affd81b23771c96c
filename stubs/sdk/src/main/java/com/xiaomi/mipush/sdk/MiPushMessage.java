// Stand-in for Xiaomi MiPush's message: not the vendor's code; what push/xiaomi/MiPushReceiver.kt reads.
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * Only code in this package, such as the stub receiver, can build one, because the constructor is
 * package-private.
 */
public class MiPushMessage {
    private final String content;
    private final String title;
    private final String description;
    private final Map<String, String> extra;

    MiPushMessage(String content, String title, String description, Map<String, String> extra) {
        this.content = content;
        this.title = title;
        this.description = description;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
