// Stand-in for the Douyin open SDK's request base: not the vendor's code; data/DouyinLoginManager.kt only reads
// its type.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public abstract int getType();
}
