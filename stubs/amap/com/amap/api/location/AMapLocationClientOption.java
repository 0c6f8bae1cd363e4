// Stand-in for the AMap location SDK's AMapLocationClientOption (com.amap.api.location): which
// Android providers give fixes (high accuracy: GPS and network; battery saving: network only), how
// often, and whether a fix carries its address.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        /**
         * The SDK also has Device_Sensors; this stub does not.
         */
        Battery_Saving, Hight_Accuracy
    }

    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    long interval = 2000;
    boolean needAddress = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }
}
