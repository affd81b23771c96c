// Stand-in for OPPO Heytap push's data message: not the vendor's code; what push/oppo/OppoPushService.kt reads.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;
    private final String dataExtra;
    private final String title;
    private final String description;

    public DataMessage(String content, String dataExtra, String title, String description) {
        this.content = content;
        this.dataExtra = dataExtra;
        this.title = title;
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public String getDataExtra() {
        return dataExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
