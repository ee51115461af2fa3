package so.plotline.insights.Models;

/**
 * Mutable holder for device and app identity strings. User, device, app and OS version start null
 * and come through setters, while the SDK version and platform start with fixed defaults and have
 * getters only.
 */
public class DeviceInfo {
    public String userId;
    public String deviceId;
    public String appVersion;
    /**
     * With no setter, this changes only by direct field assignment.
     */
    public String sdkVersion = "2.4.0";
    public String androidVersion;
    public String platform = "Android";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }
}
