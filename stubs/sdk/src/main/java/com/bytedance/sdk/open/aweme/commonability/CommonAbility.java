// Stand-in for the Douyin open SDK's common-ability request: not the vendor's code; only the fields
// data/DouyinCardSdkManager.kt sets.
package com.bytedance.sdk.open.aweme.commonability;

import android.os.Bundle;

public final class CommonAbility {
    private CommonAbility() {}

    public static class Request {
        public int commonType;
        public String mState;
        public String callerLocalEntry;
        public String data;
        public Bundle extras;
    }
}
