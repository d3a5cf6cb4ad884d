/*
 * Shared constants: a log tag, the integer result codes that background tasks return and compare,
 * an SDK version string, and a set of string keys. All are compile-time constants, so code using
 * them gets the values inlined.
 */
package me.zalvenia.sdk.internal;

public class Constants {

    public static final String TAG = "BobbleSDK";

    /**
     * BobbleImageDownloader checks its task result against SUCCESS with ==, so the two codes must
     * stay distinct.
     */
    public static final int SUCCESS = 1;
    public static final int ERROR = 0;

    public static final String ACCESS_TOKEN_FOR_BOBBLE_CREATION = "accessTokenForBobbleCreation";
    public static final String LAST_TIME_ACCESS_TOKEN_CREATED_FOR_BOBBLE = "lastTimeAccessTokenCreatedForBobble";
    public static final String BOBBLE_SDK_VERSION = "1";
    public static final String BOBBLE_PREFERENCES_DATA = "bobblePreferencesData";
    public static final String USE_CLIENT_AUTHENTICATION = "useClientAuthentication";
    public static final String GCM_ID = "gcmId";
    public static final String IS_USER_REGISTERED = "isUserRegistered";
    public static final String ENABLE_SDK = "enableSDK";
    public static final String IS_GCM_ID_SENT_TO_SERVER = "isGcmIdSentToServer";
    public static final String BOBBLE_TYPE = "bobbleType";
    public static final String SHORT_MESSAGE = "shortMessage";
    public static final String LONG_MESSAGE = "longMessage";
    public static final String WEB_PAGE_URL = "webPageUrl";
    public static final String OPEN_BROWSER = "openBrowser";
    public static final String OPEN_PLAY_STORE = "openPlayStore";

}
