// Stand-in for the Douyin open SDK's video entry of a profile card: not the vendor's code; the fields
// data/DouyinCardSdkManager.kt reads.
package com.bytedance.sdk.open.aweme.openprofile.openmodel;

import java.util.List;

public class OpenVideoInfo {
    public String videoId;
    public List<String> coverUrlList;
    public List<String> videoUrlList;
    public String title;
    public int videoWidth;
    public int videoHeight;
    public long diggCount;
}
