/*
 * Builds Retrofit service proxies for two hosts, the client API and the bobblification service. It
 * does this from two static builders that share one OkHttpClient and use a Gson converter.
 */
package me.zalvenia.sdk.networking;

import okhttp3.OkHttpClient;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

/**
 * Generator class that generates a service for bobblification server and other client
 * server related components.
 */

public class BobbleNetworkingServiceGenerator {

  // Clients need to initialise this with their client id.
  public static String CLIENT_ID = "";

  /**
   * A JVM system property can override either base URL. It is read once, when the class is
   * initialised, so it must be set before first use.
   */
  private static final String API_BASE_URL =
          System.getProperty("bobble.apiBaseUrl", "https://client-api.sdk-vendor.example/v1/");
  private static final String API_BOBBLIFY_BASE_URL =
          System.getProperty("bobble.bobblifyBaseUrl", " https://bobblification.sdk-vendor.example/api/v1/");
  private static final OkHttpClient okHttpClient = new OkHttpClient();
  private static final Retrofit.Builder builder =
          new Retrofit.Builder()
                  .baseUrl(API_BASE_URL)
                  .addConverterFactory(GsonConverterFactory.create());

  private static final Retrofit.Builder builderForBobblification =
          new Retrofit.Builder()
                  .baseUrl(API_BOBBLIFY_BASE_URL)
                  .addConverterFactory(GsonConverterFactory.create());

  public static <S> S createService(Class<S> serviceClass) {
    // Each call builds a fresh Retrofit from the shared builder. Both builders get the same
    // client, so all requests share its connection pool.
    Retrofit retrofit = builder.client(okHttpClient).build();
    return retrofit.create(serviceClass);
  }

  public static <S> S createServiceForBobblification(Class<S> serviceClass) {
    Retrofit retrofit = builderForBobblification.client(okHttpClient).build();
    return retrofit.create(serviceClass);
  }
}
