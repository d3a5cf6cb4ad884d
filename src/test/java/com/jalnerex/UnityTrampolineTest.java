/*
 * Robolectric tests that drive UnityTrampoline's static hooks through a launched
 * UnityPlayerNativeActivity and check what reaches Unity. Before each test, launch builds a fresh
 * activity and installs a recording bridge from UnityHostExample, so each callback lands in the
 * callbacks list as a "Name(args)" string that the tests compare exactly. Asynchronous work is
 * awaited with UnityHostExample.idleUntil, which runs started services and idles the main looper.
 * Answers that Android would deliver, such as activity results and permission results, are fed in
 * by hand through the shadow activity or by calling onRequestPermissionsResult directly.
 */
package com.jalnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.jalnerex.unityrichpush.MyInstanceIDListenerService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityTrampolineTest {

  /**
   * Captured when the class loads, before launch replaces the bridge, so a test can put back the
   * bridge that UnityTrampoline starts with.
   */
  private static final UnityTrampoline.UnityBridge DEFAULT_BRIDGE = UnityTrampoline.bridge;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A copy-on-write list, so callbacks appended from a background thread show up in the polling
   * loops that read its size and elements.
   */
  private final List<String> callbacks = new CopyOnWriteArrayList<>();
  private UnityPlayerNativeActivity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    // The bridge is set after the launch, so the recorder is the one in place when each test body
    // runs.
    UnityTrampoline.SetUnityBridge(UnityHostExample.bridge(callbacks::add));
  }

  @Test
  public void launchSetsTheHooksAndClearsPostedNotifications() {
    NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    // The notification is posted before the second launch so the size check below shows that
    // launching clears notifications already shown, id 5 included.
    notificationManager.notify(5, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_menu_view).build());

    Activity launched = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

    // myActivity follows the newest launched activity, while myContext is the application, not the
    // activity.
    assertSame(launched, UnityTrampoline.myActivity);
    assertSame(app, UnityTrampoline.myContext);
    assertEquals(0, shadowOf(notificationManager).size());
  }

  @Test
  public void callbacksAreLoggedByDefaultAndReachTheBridgeThatIsSet() {
    // With the starting bridge, the callback only goes to the log under the URP/UnityTrampoline
    // tag, and the recorder stays empty.
    UnityTrampoline.SetUnityBridge(DEFAULT_BRIDGE);
    UnityTrampoline.bridge.OnGCMToken("t1");
    assertEquals("OnGCMToken called with t1", ShadowLog.getLogsForTag("URP/UnityTrampoline").get(0).msg);
    assertTrue(callbacks.isEmpty());

    UnityTrampoline.SetUnityBridge(UnityHostExample.bridge(callbacks::add));
    UnityTrampoline.bridge.OnGCMToken("t2");
    assertEquals(List.of("OnGCMToken(t2)"), callbacks);
  }

  @Test
  public void playServicesAreAvailableOnlyWhenTheirPackageIsInstalled() {
    // Robolectric's package manager starts without the Play Services package, so availability is
    // false until the package is installed below.
    assertFalse(UnityTrampoline.isGooglePlayServicesAvailable());

    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(app.getPackageManager()).installPackage(playServices);
    assertTrue(UnityTrampoline.isGooglePlayServicesAvailable());
  }

  @Test
  public void registerForGCMGivesASubscribedTokenOrAFailure() throws Exception {
    // A non-empty sender id yields one OnGCMToken callback. The regex strips the wrapper, and the
    // inequality check proves the pattern matched, which means the callback was not a failure.
    UnityTrampoline.registerForGCM("1234567");
    UnityHostExample.idleUntil(() -> callbacks.size() == 1);
    String token = callbacks.get(0).replaceAll("OnGCMToken\\((.+)\\)", "$1");
    assertFalse(token.equals(callbacks.get(0)));
    // The same token must also be subscribed to the global topic, as the GcmPubSub log shows.
    assertEquals(token + " subscribed to /topics/global", ShadowLog.getLogsForTag("GcmPubSub").get(0).msg);

    // An empty sender id produces the failure callback, which carries no arguments.
    UnityTrampoline.registerForGCM("");
    UnityHostExample.idleUntil(() -> callbacks.size() == 2);
    assertEquals("OnGCMTokenFailed()", callbacks.get(1));
  }

  @Test
  public void tokenRefreshInterruptsUnity() {
    // Starting the instance-ID listener service once yields exactly one interrupt callback, with
    // the token_refresh_required reason.
    Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
    assertEquals(List.of("OnInterrupt(token_refresh_required)"), callbacks);
  }

  @Test
  public void aPickedPhotoIsScaledAndSavedAndACancelIsReported() throws Exception {
    UnityTrampoline.selectPhotoFromGallery();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, pick.requestCode);
    assertEquals("image/*", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

    // One blue blob on a 1200x800 picture has side 1200/2 = 600 and covers x 300–900 and y
    // 200–800; halved, that becomes x 150–450 and y 100–400.
    Uri photo = Uri.fromFile(new File(Pictures.picture("photo.png", 1200, 800, Color.BLUE)));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    // The photo is written to gallery.jpeg under the files dir, and that path is the callback's
    // argument.
    String saved = app.getFilesDir() + "/gallery.jpeg";
    assertEquals(List.of("OnGalleryPhotoSelected(" + saved + ")"), callbacks);
    Bitmap bitmap = BitmapFactory.decodeFile(saved);
    // The 1200x800 photo comes back at half size, 600x400.
    assertEquals(600, bitmap.getWidth());
    assertEquals(400, bitmap.getHeight());
    // The 260x260 box sits 20 pixels inside the scaled blob on every side, away from edges
    // softened by scaling and JPEG; the 100x80 corner box lies above and left of it, so every
    // pixel there must stay white.
    assertEquals(260 * 260, Pictures.pixelsNear(bitmap, new Rect(170, 120, 430, 380), Color.BLUE));
    assertEquals(100 * 80, Pictures.pixelsNear(bitmap, new Rect(0, 0, 100, 80), Color.WHITE));

    // Both a cancel and an OK result without data are reported as a cancelled selection.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    assertEquals("OnGalleryPhotoSelectCancelled()", callbacks.get(1));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
    assertEquals("OnGalleryPhotoSelectCancelled()", callbacks.get(2));
  }

  @Test
  public void theCameraPermissionAnswerReachesUnity() {
    // The camera request uses code 2, and each answer reaches Unity as (granted, should show
    // rationale).
    assertFalse(UnityTrampoline.isCameraPermissionGranted());
    UnityTrampoline.askForCameraPermission();
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

    String[] camera = {Manifest.permission.CAMERA};
    shadowOf(app).grantPermissions(camera);
    assertTrue(UnityTrampoline.isCameraPermissionGranted());
    // A grant gives (true, false). A denial with rationale enabled gives (false, true). Empty
    // arrays, with no answer at all, give (false, false).
    activity.onRequestPermissionsResult(2, camera, new int[] {PackageManager.PERMISSION_GRANTED});
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);
    activity.onRequestPermissionsResult(2, camera, new int[] {PackageManager.PERMISSION_DENIED});
    activity.onRequestPermissionsResult(2, new String[0], new int[0]);
    assertEquals(List.of("OnCameraPermissionResult(true, false)", "OnCameraPermissionResult(false, true)",
        "OnCameraPermissionResult(false, false)"), callbacks);
  }

  @Test
  public void thePhoneStatePermissionAnswerReachesUnity() {
    assertFalse(UnityTrampoline.isReadPhoneStatePermissionGranted());
    UnityTrampoline.askReadPhoneStatePermission();
    // The phone-state request uses code 3, separate from the camera's code 2.
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

    String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
    // A denial before the grant gives (false, false); after the permission is granted, the answer
    // gives (true, false).
    activity.onRequestPermissionsResult(3, phoneState, new int[] {PackageManager.PERMISSION_DENIED});
    shadowOf(app).grantPermissions(phoneState);
    assertTrue(UnityTrampoline.isReadPhoneStatePermissionGranted());
    activity.onRequestPermissionsResult(3, phoneState, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(List.of("OnReadPhoneStatePermissionResult(false, false)",
        "OnReadPhoneStatePermissionResult(true, false)"), callbacks);
  }
}
