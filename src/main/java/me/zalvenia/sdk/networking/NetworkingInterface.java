/*
 * Declares the Retrofit endpoints that ApiCall calls. ApiCall creates the proxy for getConfig,
 * getRegister and generateAccessToken with createService, which resolves them against the client
 * API base URL, and the proxy for upload with createServiceForBobblification. Every call returns a
 * Call of raw Gson JsonObject, so ApiCall reads response fields by name.
 */
package me.zalvenia.sdk.networking;

import com.google.gson.JsonObject;

import me.zalvenia.sdk.networking.model.GenerateAccessToken;
import me.zalvenia.sdk.networking.model.Register;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Client server and bobblification service API interfaces.
 */


interface NetworkingInterface {

  /**
   * Get server configuration for the current device.
   * @param deviceId
   * @param clientId
   * @param deviceType
   * @param androidSdkVersion
   * @param bobbleSdkVersion
   * @return
   */
  @GET("users/getConfig")
  Call<JsonObject> getConfig(@Query("deviceId") String deviceId, @Query("clientId") String clientId, @Query("deviceType") String deviceType, @Query("androidSdkVersion") String androidSdkVersion, @Query("bobbleSdkVersion") String bobbleSdkVersion);


  /**
   * The Gson converter serialises the Register and GenerateAccessToken models into JSON request
   * bodies.
   */
  @POST("users/register")
  Call<JsonObject> getRegister(@Body Register registerObject);

  @POST("users/generateAccessToken")
  Call<JsonObject> generateAccessToken(@Body GenerateAccessToken generateAccessTokenObject);

  /**
   * The image part name embeds a filename, so the part's Content-Disposition carries filename
   * image.png. Parameters are positional, so bobblify must pass its parts in this order. The
   * Authorization header receives the whole value, including the Bearer prefix.
   */
  @Multipart
  @POST("bobblify")
  Call<JsonObject> upload(@Header("Authorization") String accessToken,
                          @Part("image\"; filename=\"image.png\" ") RequestBody image,
                          @Part("appVersion") RequestBody appVersion,
                          @Part("deviceType") RequestBody deviceType,
                          @Part("sdkVersion") RequestBody sdkVersion,
                          @Part("deviceId") RequestBody deviceId,
                          @Part("featurePointsType") RequestBody featurePointsType,
                          @Part("bobbleType") RequestBody bobbleType,
                          @Part("requestChinXY") RequestBody requestChinXY,
                          @Part("hairId") RequestBody hairId,
                          @Part("colorConfig") RequestBody colorConfig);



}
