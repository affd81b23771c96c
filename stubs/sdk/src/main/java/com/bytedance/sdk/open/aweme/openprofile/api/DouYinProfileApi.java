// Stand-in for the Douyin open SDK's profile-card API: not the vendor's code; the call
// data/DouyinCardSdkManager.kt makes. DouYinOpenApiFactory.createOpenApi gives the implementation.
package com.bytedance.sdk.open.aweme.openprofile.api;

import android.content.Context;

import com.bytedance.sdk.open.aweme.openprofile.openmodel.OpenProfileModel;
import com.bytedance.sdk.open.aweme.openprofile.openmodel.RequestModel;

public interface DouYinProfileApi {
    void fetchDouYinCardModel(Context context, RequestModel request, ProfileCallback<OpenProfileModel> callback);
}
