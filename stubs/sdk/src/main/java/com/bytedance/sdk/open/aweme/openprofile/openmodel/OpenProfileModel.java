// Stand-in for the Douyin open SDK's profile-card model: not the vendor's code; the fields
// data/DouyinCardSdkManager.kt reads. The stand-in never fills one (its fetches fail).
package com.bytedance.sdk.open.aweme.openprofile.openmodel;

import java.util.List;

public class OpenProfileModel {
    public int errCode;
    public String errMsg;
    public String subErrMsg;
    public BaseInfo baseInfo;
    public List<OpenVideoInfo> openVideoInfos;

    public static class BaseInfo {
        public String nickName;
        public String avatar;
        public String uniqueId;
    }
}
