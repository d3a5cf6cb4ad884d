/*
 * Holds six string values fixed at construction and offers no getters, so whatever sends this body
 * must read the private fields directly. Its device, client, GCM and version fields match those of
 * Register.
 */
package me.zalvenia.sdk.networking.model;

/**
 * Body of users/generateAccessToken.
 */
public class GenerateAccessToken {

    private final String deviceId;
    private final String clientId;
    private final String gcmId;
    private final String deviceType;
    private final String androidSdkVersion;
    private final String bobbleSdkVersion;

    public GenerateAccessToken(String deviceId, String clientId, String gcmId, String deviceType,
                               String androidSdkVersion, String bobbleSdkVersion) {
        this.deviceId = deviceId;
        this.clientId = clientId;
        this.gcmId = gcmId;
        this.deviceType = deviceType;
        this.androidSdkVersion = androidSdkVersion;
        this.bobbleSdkVersion = bobbleSdkVersion;
    }
}
