/*
 * Robolectric tests of the SDK as driven through UnityBobbleAdapter against a local SdkServer.
 * Test and SDK share state through the default SharedPreferences, so the tests read and write its
 * keys directly. Setup is checked per account code, then token issue and reset, face processing
 * with its error codes, sticker drawing, GCM message handling and token refresh. Replies to Unity
 * are read per request id through UnityHostExample.unityReply, after idleUntil has waited for the
 * background work.
 */
package me.zalvenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.jalnerex.Pictures;
import com.jalnerex.UnityHostExample;
import com.jalnerex.adapters.UnityBobbleAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import me.zalvenia.sdk.gcmregistration.MyGcmListenerService;
import me.zalvenia.sdk.gcmregistration.MyInstanceIDListenerService;
import me.zalvenia.sdk.internal.BobbleUtils;
import me.zalvenia.sdk.networking.model.BobbleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class BobbleSDKTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
  private SdkServer server;
  private String deviceId;

  @Before
  public void startServer() throws Exception {
    // A fresh server per test; deviceId is the key under which it records the tokens and
    // registrations it issued.
    server = UnityHostExample.startSdkServer();
    deviceId = BobbleUtils.getDeviceId(app);
  }

  /** Sets the SDK up with the right account code, then pushes it the access token it was issued. */
  private void setupWithToken() throws Exception {
    UnityBobbleAdapter.setupSDK(app, UnityHostExample.ACCOUNT_CODE);
    // Repeats the token push on every poll until the SDK is ready, holds a token and has sent its
    // GCM id, so later steps can assume all three.
    UnityHostExample.idleUntil(() -> {
      UnityHostExample.pushAccessToken();
      return UnityBobbleAdapter.isSDKReady() && !accessToken().isEmpty()
          && preferences.getBoolean("isGcmIdSentToServer", false);
    });
  }

  /**
   * An empty string means no token is stored.
   */
  private String accessToken() {
    return preferences.getString("accessTokenForBobbleCreation", "");
  }

  /**
   * Waits until a reply for reqID appears, then returns it as a key/value map.
   */
  private Map<String, String> bobblify(String reqID, String imagePath) throws Exception {
    UnityBobbleAdapter.bobblify(reqID, imagePath, "female");
    UnityHostExample.idleUntil(() -> UnityHostExample.unityReply(reqID) != null);
    return UnityHostExample.unityReply(reqID);
  }

  @Test
  public void setupMakesTheSdkReadyOnlyForItsAccountCode() throws Exception {
    UnityBobbleAdapter.setupSDK(app, "wrong-account");
    // The enableSDK key is written once setup has decided, so readiness can then be checked for
    // the wrong code.
    UnityHostExample.idleUntil(() -> preferences.contains("enableSDK"));
    assertFalse(UnityBobbleAdapter.isSDKReady());

    setupWithToken();
    assertTrue(preferences.getBoolean("isUserRegistered", false));
    // The stored token must be the last one the server issued for this device.
    assertEquals(server.lastTokenFor(deviceId), accessToken());
    assertEquals(preferences.getString("gcmId", ""), server.registrationOf(deviceId).get("gcmId").getAsString());
  }

  @Test
  public void oneFaceIsBobblifiedAndItsDataStored() throws Exception {
    setupWithToken();
    Map<String, String> reply = bobblify("r1", Pictures.picture("one.png", 400, 400, Color.RED));

    // Error "0" means success; other codes are the refusals checked in the next test.
    assertEquals("0", reply.get("error"));
    Bitmap bobble = BitmapFactory.decodeFile(reply.get("bobblePath"));
    // Written to the files directory as bobble.png, at the input's 400-pixel width.
    assertEquals(app.getFilesDir() + "/bobble.png", reply.get("bobblePath"));
    assertEquals(400, bobble.getWidth());
    // bobbleID comes back as a string and is parsed to look up the stored gender and
    // face-over-neck point (0.5, 0.1 within 0.01).
    BobbleData data = BobbleUtils.getBobbleDataForId(Long.parseLong(reply.get("bobbleID")));
    assertEquals("female", data.getGender());
    assertEquals(0.5f, data.getFaceOverNeckX(), 0.01f);
    assertEquals(0.1f, data.getFaceOverNeckY(), 0.01f);
  }

  @Test
  public void severalFacesNoFaceOrNoPictureAreRefused() throws Exception {
    setupWithToken();
    // Codes: 4000 several faces, 4001 no face, 4002 a file that is not a picture.
    assertEquals("4000", bobblify("r2", Pictures.picture("two.png", 400, 400, Color.RED, Color.BLUE)).get("error"));
    assertEquals("4001", bobblify("r3", Pictures.picture("blank.png", 400, 400)).get("error"));
    File notes = new File(app.getCacheDir(), "notes.txt");
    Files.write(notes.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
    assertEquals("4002", bobblify("r4", notes.getPath()).get("error"));
  }

  @Test
  public void anUnauthorizedUploadResetsTheTokenAndAsksForANewOne() throws Exception {
    setupWithToken();
    String issued = server.lastTokenFor(deviceId);
    // Stores a token the server never issued, so the upload is refused.
    preferences.edit().putString("accessTokenForBobbleCreation", "not-issued").commit();

    // Error 4004 must clear the token, set its creation time to "0" and lead to a new token from
    // the server, which the wait below detects.
    assertEquals("4004", bobblify("r5", Pictures.picture("one.png", 400, 400, Color.RED)).get("error"));
    assertEquals("", accessToken());
    assertEquals("0", preferences.getString("lastTimeAccessTokenCreatedForBobble", ""));
    UnityHostExample.idleUntil(() -> !issued.equals(server.lastTokenFor(deviceId)));
    assertNotEquals(issued, server.lastTokenFor(deviceId));
  }

  @Test
  public void aStickerIsDrawnOnTheBackgroundOfTheBobblesGender() throws Exception {
    setupWithToken();
    String bobblePath = Pictures.picture("bobble.png", 200, 300, Color.RED);
    // Stores the bobble's data directly with gender "male" and uses the returned id in the sticker
    // request.
    long bobbleID = BobbleUtils.addBobbleDataToPreference(0.5f, 0.1f, "male");

    UnityBobbleAdapter.sticker("s1", bobblePath, String.valueOf(bobbleID), "Happy birthday");
    UnityHostExample.idleUntil(() -> UnityHostExample.unityReply("s1") != null);
    Map<String, String> reply = UnityHostExample.unityReply("s1");
    assertEquals("0", reply.get("error"));
    Bitmap sticker = BitmapFactory.decodeFile(reply.get("stickerPath"));
    // A 200 x 300 bobble gives a 600-pixel-wide sticker.
    assertEquals(600, sticker.getWidth());
    Rect whole = new Rect(0, 0, sticker.getWidth(), sticker.getHeight());
    assertTrue(Pictures.pixelsNear(sticker, whole, Color.RED) > 1000);
    // More than 1000 pixels near #660808 must fall in this rectangle, besides the bobble's red
    // pixels anywhere.
    assertTrue(Pictures.pixelsNear(sticker, new Rect(270, 320, 595, 520), Color.parseColor("#660808")) > 1000);
  }

  private void push(String from, String... extras) {
    Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", from);
    for (int i = 0; i < extras.length; i += 2) {
      message.putExtra(extras[i], extras[i + 1]);
    }
    // onMessageReceived runs within the start command, so callers assert right after without
    // waiting.
    Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
  }

  @Test
  public void anAccessTokenPushIsStoredButTopicMessagesAreIgnored() {
    // A message from a topic is ignored even when it carries a token.
    push("/topics/global", "category", "client_access_token", "accessToken", "from-topic");
    assertEquals("", accessToken());

    // The same message from this sender is stored, together with a non-empty creation time.
    push("402385934513", "category", "client_access_token", "accessToken", "token-1");
    assertEquals("token-1", accessToken());
    assertFalse(preferences.getString("lastTimeAccessTokenCreatedForBobble", "").isEmpty());
  }

  @Test
  public void storeAndWebPagePushesOpenTheirPagesWhenTapped() throws Exception {
    NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    push("402385934513", "category", "open_store", "shortMessage", "New stickers", "longMessage", "Get them");
    push("402385934513", "category", "open_webpage", "shortMessage", "Read", "webPageUrl", "https://example.org/a");

    String[] pages = {"market://details?id=" + app.getPackageName(), "https://example.org/a"};
    for (int i = 0; i < pages.length; i++) {
      // The two pushes are posted as ids 9001 and 9002, in order.
      Notification notification = shadowOf(notificationManager).getNotification(9001 + i);
      assertEquals("Bobble", notification.extras.getString(Notification.EXTRA_TITLE));
      notification.contentIntent.send();
      // Tapping starts a service, and running it opens the page checked next.
      UnityHostExample.runStartedServices();
      assertEquals(pages[i], shadowOf(app).getNextStartedActivity().getDataString());
    }
  }

  @Test
  public void aTokenRefreshRegistersAgainWithTheServer() throws Exception {
    setupWithToken();
    Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
    // Right after the refresh the sent flag and the stored id are cleared, before the new
    // registration finishes.
    assertFalse(preferences.getBoolean("isGcmIdSentToServer", true));
    assertEquals("", preferences.getString("gcmId", null));

    UnityHostExample.idleUntil(() -> preferences.getBoolean("isGcmIdSentToServer", false));
    assertFalse(preferences.getString("gcmId", "").isEmpty());
    assertEquals(preferences.getString("gcmId", ""), server.registrationOf(deviceId).get("gcmId").getAsString());
  }
}
