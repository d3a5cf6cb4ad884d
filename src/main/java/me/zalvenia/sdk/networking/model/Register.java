/*
 * Holds ten values fixed at construction, with no getters. Beyond the device, client, GCM and
 * version fields it shares with the token body, it adds language, time zone and a device-info
 * string. It also adds sendGcmId, an int rather than a boolean.
 */
package me.zalvenia.sdk.networking.model;

/**
 * Body of users/register.
 */
public class Register {

    private final String deviceId;
    private final String clientId;
    private final int sendGcmId;
    private final String deviceType;
    private final String language;
    private final String androidSdkVersion;
    private final String timeZone;
    private final String bobbleSdkVersion;
    private final String gcmId;
    private final String deviceInfo;

    public Register(String deviceId, String clientId, int sendGcmId, String deviceType, String language,
                    String androidSdkVersion, String timeZone, String bobbleSdkVersion, String gcmId,
                    String deviceInfo) {
        this.deviceId = deviceId;
        this.clientId = clientId;
        this.sendGcmId = sendGcmId;
        this.deviceType = deviceType;
        this.language = language;
        this.androidSdkVersion = androidSdkVersion;
        this.timeZone = timeZone;
        this.bobbleSdkVersion = bobbleSdkVersion;
        this.gcmId = gcmId;
        this.deviceInfo = deviceInfo;
    }
}
