// Stand-in for the ByteDance AppLog SDK's com.bytedance.applog.InitConfig (an ad and analytics
// reporting service, not served): the settings AppLog.init takes.
package com.bytedance.applog;

public class InitConfig {

    private final String aid;
    private final String channel;
    private int uriConfig;
    private boolean enablePlay;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    @Override
    public String toString() {
        return "InitConfig{aid=" + aid + ", channel=" + channel + ", uriConfig=" + uriConfig
                + ", enablePlay=" + enablePlay + "}";
    }
}
