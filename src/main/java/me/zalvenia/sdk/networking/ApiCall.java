/*
 * Wraps the SDK's REST calls as static fire-and-forget methods. Each one builds a request,
 * enqueues it through a service from BobbleNetworkingServiceGenerator, and handles the reply in a
 * callback. State passes between calls through the default SharedPreferences: getConfig stores
 * flags that registerUser reads, registerUser records registration, and bobblify reads the stored
 * access token and clears it when the server rejects it. On success bobblify hands the returned
 * image URL and chin point to downloadBobble, which reports the final bitmap or any error to the
 * caller's BobblificationListener.
 */
package me.zalvenia.sdk.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.interfaces.ImageDownloadListener;
import me.zalvenia.sdk.internal.BobbleImageDownloader;
import me.zalvenia.sdk.internal.BobbleUtils;
import me.zalvenia.sdk.internal.Constants;
import me.zalvenia.sdk.networking.model.ColorConfig;
import me.zalvenia.sdk.networking.model.GenerateAccessToken;
import me.zalvenia.sdk.networking.model.Register;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wrapper class for Bobble REST APIs
 */

public class ApiCall {
  public static void registerUser(final Context context) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String gcmId = sharedPreferences.getString(Constants.GCM_ID, "");
    // The push id is flagged as usable only when getConfig has stored USE_CLIENT_AUTHENTICATION as
    // true and an id is saved. Before any config is stored the flag defaults to false and the
    // request carries 0. The id string itself is sent either way, possibly empty.
    boolean sendGCMId = sharedPreferences.getBoolean(Constants.USE_CLIENT_AUTHENTICATION, false) && !gcmId.isEmpty();
    Register registerObject = new Register(BobbleUtils.getDeviceId(context),
                                           BobbleNetworkingServiceGenerator.CLIENT_ID,
                                           sendGCMId ? 1 : 0, "android", BobbleUtils.getLanguage(),
                                           Build.VERSION.RELEASE, BobbleUtils.getTimeZone(), Constants.BOBBLE_SDK_VERSION,
                                           gcmId, BobbleUtils.getDeviceInfo(context));
    NetworkingInterface networkingService =
            BobbleNetworkingServiceGenerator.createService(NetworkingInterface.class);
    Call<JsonObject> getRegisterCall = networkingService.getRegister(registerObject);
    getRegisterCall.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Response<JsonObject> response) {
        try {
          if (response != null && response.isSuccess() && response.body() != null) {
            Log.d(Constants.TAG, "getRegister : " + response.body().toString());
            // Registration is recorded only when the reply succeeds with a body; a failed or empty
            // reply leaves IS_USER_REGISTERED as it was.
            sharedPreferences.edit().putBoolean(Constants.IS_USER_REGISTERED, true).apply();
            // This flag depends on the id being non-empty, not on sendGCMId, so it is set even
            // when the request carried 0.
            if (!gcmId.isEmpty()) {
              sharedPreferences.edit().putBoolean(Constants.IS_GCM_ID_SENT_TO_SERVER, true).apply();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.d(Constants.TAG, "getRegister onFailure : " + t.toString());
      }
    });
  }

  /**
   * API to generate access token for bobblification usage.
   * @param context
   */
  public static void generateAccessToken(final Context context) {
    final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context);
    GenerateAccessToken generateAccessTokenObject = new GenerateAccessToken(BobbleUtils.getDeviceId(context),
                                           BobbleNetworkingServiceGenerator.CLIENT_ID,
                                           sharedPreferences.getString(Constants.GCM_ID, ""), "android",
                                           Build.VERSION.RELEASE, Constants.BOBBLE_SDK_VERSION);
    NetworkingInterface networkingService =
            BobbleNetworkingServiceGenerator.createService(NetworkingInterface.class);
    Call<JsonObject> generateAccessTokenCall = networkingService.generateAccessToken(generateAccessTokenObject);
    generateAccessTokenCall.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Response<JsonObject> response) {
        try {
          // Errors are logged from the error body, whose string() read can throw IOException. On
          // success the body is only logged and nothing is saved, so this method does not itself
          // write ACCESS_TOKEN_FOR_BOBBLE_CREATION.
          if (response == null || !response.isSuccess()) {
            if (response != null && response.errorBody() != null) {
              Log.d(Constants.TAG, "generateAccessToken error: " + response.errorBody().string());
            }
          } else if (response.body() != null) {
            Log.d(Constants.TAG, "generateAccessToken : " + response.body().toString());
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.d(Constants.TAG, "generateAccessToken onFailure : " + t.toString());
      }
    });
  }

  /**
   * API to fetch server configuration.
   * @param context
   */
  public static void getConfig(final Context context) {
    NetworkingInterface networkingInterface =
            BobbleNetworkingServiceGenerator.createService(NetworkingInterface.class);
    Call<JsonObject> getConfig = networkingInterface.getConfig(BobbleUtils.getDeviceId(context),
                                                               BobbleNetworkingServiceGenerator.CLIENT_ID,
                                                               "android", Build.VERSION.RELEASE, Constants.BOBBLE_SDK_VERSION);
    getConfig.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Response<JsonObject> response) {
        try {
          if (response != null && response.isSuccess()) {
            if (response.body() != null) {
              SharedPreferences sharedPreferences =
                      PreferenceManager.getDefaultSharedPreferences(context);
              // Each key is read and applied on its own. If a later key is missing, get returns
              // null, the getAs call throws, the catch below swallows it, and values already
              // applied stay saved. Example: a body with bobbleType but no useClientAuthentication
              // stores only BOBBLE_TYPE.
              sharedPreferences.edit().putInt(Constants.BOBBLE_TYPE,
                      response.body().get("bobbleType").getAsInt()).apply();
              sharedPreferences.edit().putBoolean(Constants.USE_CLIENT_AUTHENTICATION,
                      response.body().get("useClientAuthentication").getAsBoolean()).apply();
              sharedPreferences.edit().putBoolean(Constants.ENABLE_SDK,
                      response.body().get("enableSDK").getAsBoolean()).apply();
            }
          } else {
            Log.d(Constants.TAG, "getConfig no success");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.d(Constants.TAG, "getConfig onFailure : " + t.toString());
      }
    });
  }

  /**
   * This api tries to generate the bobble for selected user image.
   * @param context Context
   * @param inputFileName Image file path
   * @param gender gender stored with the generated bobble data
   * @param bobblificationListener listener to capture success and failure of bobblification
   */
  public static void bobblify(final Context context, final String inputFileName,
                              final String gender,
                              final BobblificationListener bobblificationListener) {
    NetworkingInterface networkingService =
            BobbleNetworkingServiceGenerator.createServiceForBobblification(NetworkingInterface.class);
    File imageFile = new File(inputFileName);
    // OkHttp reads the file when the request body is written, so the path must still point to the
    // photo when the upload runs.
    RequestBody reqImage = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
    // The text parts are fixed values except the OS release and the device id. They map one to
    // one, in order, onto the @Part parameters of NetworkingInterface.upload.
    RequestBody reqAppVersion = RequestBody.create(MediaType.parse("text/plain"), "1");
    RequestBody reqDeviceType = RequestBody.create(MediaType.parse("text/plain"), "android");
    RequestBody reqSdkVersion = RequestBody.create(MediaType.parse("text/plain"), Build.VERSION.RELEASE);
    RequestBody reqDeviceId = RequestBody.create(MediaType.parse("text/plain"), BobbleUtils.getDeviceId(context));
    RequestBody reqFeaturePointType = RequestBody.create(MediaType.parse("text/plain"), "dlibv1");
    RequestBody reqBobbleType = RequestBody.create(MediaType.parse("text/plain"), "3");
    RequestBody reqChinXY = RequestBody.create(MediaType.parse("text/plain"), "true");
    // Every gender currently gets the same hair id.
    if (gender.equals("male")) {
    }
    RequestBody reqHairId = RequestBody.create(MediaType.parse("text/plain"), "blank");
    // The colour config travels as a JSON string inside a text/plain part, produced by
    // ColorConfig.toJsonObjectString.
    ColorConfig colorConfig = new ColorConfig("e0a885", "d79268", "fac4a2");
    RequestBody reqColorConfig = RequestBody.create(MediaType.parse("text/plain"),
            colorConfig.toJsonObjectString());
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing token reads as an empty string, and the header is then sent as the bare Bearer
    // prefix.
    String accessToken = sharedPreferences.getString(Constants.ACCESS_TOKEN_FOR_BOBBLE_CREATION, "");
    Call<JsonObject> uploadImage = networkingService.upload("Bearer " + accessToken,
            reqImage, reqAppVersion, reqDeviceType, reqSdkVersion, reqDeviceId, reqFeaturePointType,
            reqBobbleType, reqChinXY, reqHairId, reqColorConfig);
    uploadImage.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Response<JsonObject> response) {
        try {
          if (response != null && response.isSuccess()) {
            if (response.body() != null) {
              // The success body must hold a string bobble, the image URL, and an object chinXY
              // with integer x and y. A missing or mistyped field throws to the outer catch, which
              // reports errorOnResponseException and leaves the input file in place.
              String imageUrl = response.body().get("bobble").getAsString();
              Log.d(Constants.TAG, " imageUrl :" + imageUrl);
              JSONObject chinXYObject =
                      new JSONObject(response.body().get("chinXY").toString());
              PointF neckPosition = new PointF(chinXYObject.getInt("x"),
                      chinXYObject.getInt("y"));
              downloadBobble(imageUrl, gender, neckPosition, bobblificationListener);
              // The input photo is deleted only after a successful upload has been handed to
              // downloadBobble. A failed delete is printed and does not reach the listener.
              try {
                File fileToDelete = new File(inputFileName);
                if (fileToDelete.exists()) {
                  fileToDelete.delete();
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              bobblificationListener.onError("errorOnResponse");
            }
          } else if (response != null && response.errorBody() != null) {
            // The error body is parsed as JSON for errorCode. An unparseable body or a missing key
            // throws to the outer catch and is reported as errorOnResponseException.
            String errorCode = new JSONObject(response.errorBody().string()).getString("errorCode");
            if (errorCode.equals("unAuthorized")) {
              // On unAuthorized the stored token is cleared, its creation time is reset to 0, and
              // a new token is requested. This upload is not retried: the listener still gets the
              // error, and a new bobblify call is needed to send another request.
              sharedPreferences.edit().putString(Constants.ACCESS_TOKEN_FOR_BOBBLE_CREATION, "").apply();
              sharedPreferences.edit().putString(Constants.LAST_TIME_ACCESS_TOKEN_CREATED_FOR_BOBBLE, "0").apply();
              generateAccessToken(context);
            }
            bobblificationListener.onError(errorCode);
          }
        } catch (Exception e) {
          bobblificationListener.onError("errorOnResponseException");
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.d(Constants.TAG, "bobblify onFailure : " + t.toString());
        // Transport failures pass the throwable's text to the listener as the error string.
        bobblificationListener.onError(t.toString());
      }
    });
  }

  /**
   * Function to download the image from the given URL. This method fires respective listener
   * callbacks on success and failure.
   * @param imageUrl
   * @param gender
   * @param neckPosition
   * @param bobblificationListener
   */
  private static void downloadBobble(String imageUrl, final String gender, final PointF neckPosition,
                                     final BobblificationListener bobblificationListener) {
    BobbleImageDownloader imageDownloader = new BobbleImageDownloader(new ImageDownloadListener() {
      @Override
      public void onImageDownloadComplete(Bitmap bitmap) {
        // The server's chin point is in pixels and is converted to fractions of the bitmap, with y
        // flipped to count from the bottom. Example: (200, 450) on a 400x600 bitmap gives x = 0.5
        // and y = 1 - 0.75 = 0.25. PointF holds floats, so the divisions are not truncated.
        neckPosition.x = neckPosition.x / bitmap.getWidth();
        neckPosition.y = 1 - (neckPosition.y / bitmap.getHeight());
        // The point is changed in place, then saved with the gender through
        // addBobbleDataToPreference, whose return value goes to the listener with the bitmap.
        bobblificationListener.onBobblificationComplete(bitmap,
                BobbleUtils.addBobbleDataToPreference(neckPosition.x, neckPosition.y, gender));
      }

      @Override
      public void onError(String error) {
        bobblificationListener.onError(error);
      }
    }, imageUrl);
    imageDownloader.download();
  }
}
