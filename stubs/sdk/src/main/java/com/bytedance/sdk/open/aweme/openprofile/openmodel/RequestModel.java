// Stand-in for the Douyin open SDK's profile-card request: not the vendor's code; the builder calls of
// data/DouyinCardSdkManager.kt.
package com.bytedance.sdk.open.aweme.openprofile.openmodel;

public final class RequestModel {
    final String showOpenId;
    final String hostOpenId;

    private RequestModel(String showOpenId, String hostOpenId) {
        this.showOpenId = showOpenId;
        this.hostOpenId = hostOpenId;
    }

    public static final class Builder {
        private String showOpenId;
        private String hostOpenId;

        public Builder setShowOpenId(String showOpenId) {
            this.showOpenId = showOpenId;
            return this;
        }

        public Builder setHostOpenId(String hostOpenId) {
            this.hostOpenId = hostOpenId;
            return this;
        }

        public RequestModel build() {
            return new RequestModel(showOpenId, hostOpenId);
        }
    }
}
