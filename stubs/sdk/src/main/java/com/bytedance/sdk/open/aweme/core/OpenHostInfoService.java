// Stand-in for the Douyin open SDK's host-info interface: not the vendor's code; the methods
// data/OpenHostInfoServiceImpl.kt implements.
package com.bytedance.sdk.open.aweme.core;

import android.util.SparseArray;

public interface OpenHostInfoService {
    String getDeviceId();

    String getChannel();

    String getAppId();

    String getAppName();

    String getUpdateVersionCode();

    String getVersionCode();

    String getVersionName();

    String getInstallId();

    SparseArray<String> extraInfo();
}
