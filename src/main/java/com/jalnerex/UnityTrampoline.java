/*
 * Gives Unity static entry points into Android and sends results back through the replaceable
 * bridge. It depends on UnityPlayerNativeActivity.onCreate having filled myActivity and myContext
 * before any method here runs. The default bridge only logs each callback until SetUnityBridge
 * installs a real receiver. Gallery selection and permission requests finish later in the
 * activity's result callbacks, which call the bridge. The remaining methods check Play services,
 * start registration and pass notification scheduling on to MyNotificationBuilder.
 */
package com.jalnerex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalnerex.unityrichpush.MyNotificationBuilder;
import com.jalnerex.unityrichpush.RegistrationIntentService;

public class UnityTrampoline {

  /**
   * Application context assigned in the activity's onCreate. It is null before that, and it
   * outlives any single activity instance.
   */
  public static Context myContext;
  /**
   * UnityPlayerNativeActivity calls the gallery and permission callbacks; each of them is
   * delivered through the static bridge field.
   */
  public interface UnityBridge {
    void OnGCMToken(String token);
    void OnGCMTokenFailed();
    void OnGalleryPhotoSelected(String photoURL);
    void OnGalleryPhotoSelectCancelled();
    void OnCameraPermissionResult(boolean isGranted, boolean showRationale);
    void OnReadPhoneStatePermissionResult(boolean isGranted, boolean showRationale);
    void OnInterrupt(String interrupt);
  }

  /**
   * Activity instance set in its onCreate. The gallery and permission methods use it, so calling
   * them before then fails.
   */
  public static UnityPlayerNativeActivity myActivity;

  private static final String TAG = "URP/UnityTrampoline";

  // defaults
  public static UnityBridge bridge = new UnityBridge() {
    @Override
    public void OnInterrupt(String interrupt) {
      Log.d(TAG, "OnInterrupt called with " + interrupt);
    }
    @Override
    public void OnGCMToken(String token) {
      Log.d(TAG, "OnGCMToken called with " + token);
    }
    @Override
    public void OnGCMTokenFailed() {
      Log.d(TAG, "OnGCMTokenFailed called");
    }
    @Override
    public void OnGalleryPhotoSelected(String photoURL) {
      Log.d(TAG, "OnGalleryPhotoSelected called with " + photoURL);
    }
    @Override
    public void OnGalleryPhotoSelectCancelled() {
      Log.d(TAG, "OnGalleryPhotoSelectCancelled called");
    }
    @Override
    public void OnCameraPermissionResult(boolean isGranted, boolean showRationale) {
      Log.d(TAG, "OnCameraPermissionResult called");
    }
    @Override
    public void OnReadPhoneStatePermissionResult(boolean isGranted, boolean showRationale) {
      Log.d(TAG, "OnReadPhoneStatePermissionResult called");
    }
  };

  public static void SetUnityBridge(UnityBridge uB) {
    // Replaces the receiver for every later callback; earlier results are not replayed.
    bridge = uB;
  }

  /**
   * Any result other than SUCCESS returns false. A user-resolvable error and an unsupported device
   * differ only in the log message, and no resolution dialog is shown.
   */
  public static boolean isGooglePlayServicesAvailable() {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(myContext);
    boolean isSuccess = true;

    if (result != ConnectionResult.SUCCESS) {
      if (googleAPI.isUserResolvableError(result)) {
        Log.d(TAG, "UserResolvableError encountered in checking for google play services.");
      } else {
        Log.d(TAG, "This device is not supported.");
      }

      // error
      isSuccess = false;
    }
    return isSuccess;
  }

  public static void registerForGCM(final String senderID) {
    // Posted to the activity's UI thread, so it needs myActivity as well as myContext. The service
    // receives the sender ID in the "senderID" extra.
    myActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(myContext, RegistrationIntentService.class);
        intent.putExtra("senderID", senderID);
        myContext.startService(intent);
      }
    });
  }

  public static void selectPhotoFromGallery() {
    // The chooser lists any app that returns an image. The result comes back to
    // UnityPlayerNativeActivity.onActivityResult under SELECT_PHOTO_FROM_GALLERY_REQUEST.
    myActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent selectPhotoFromGalleryIntent = new Intent();
        selectPhotoFromGalleryIntent.setType("image/*");
        selectPhotoFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        myActivity.startActivityForResult(Intent.createChooser(selectPhotoFromGalleryIntent, "Select Selfie"), UnityPlayerNativeActivity.SELECT_PHOTO_FROM_GALLERY_REQUEST);
      }
    });
  }

  public static boolean isCameraPermissionGranted() {
    // Returns the current grant state only; it does not prompt.
    return (ContextCompat.checkSelfPermission(myActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
  }

  public static boolean isReadPhoneStatePermissionGranted() {
    return (ContextCompat.checkSelfPermission(myActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
  }

  public static void askForCameraPermission() {
    // Returns at once. The answer arrives in onRequestPermissionsResult and reaches Unity through
    // OnCameraPermissionResult.
    ActivityCompat.requestPermissions(myActivity,
        new String[]{Manifest.permission.CAMERA},
        UnityPlayerNativeActivity.ANDROID_CAMERA_PERMISSION_REQUEST);
  }

  public static void askReadPhoneStatePermission() {
    // Returns at once. The answer arrives in onRequestPermissionsResult and reaches Unity through
    // OnReadPhoneStatePermissionResult.
    ActivityCompat.requestPermissions(myActivity,
        new String[]{Manifest.permission.READ_PHONE_STATE},
        UnityPlayerNativeActivity.ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST);
  }

  //=====================================NOTIFICATIONS=======================================
  public static void scheduleLocalNotification(int idx, int milliSeconds, String title, String body, String ticker, String icon, String imgFilePath, String btnCopy, boolean isUpdate, String trackingID, String gaPropertyID) {
    // Passes the application context and every argument unchanged; idx is also the key given to
    // cancelLocalNotification.
    MyNotificationBuilder.scheduleNotification(myContext, idx, milliSeconds, title, body, ticker, icon, imgFilePath, btnCopy, isUpdate, trackingID, gaPropertyID);
  }

  public static void cancelLocalNotification(int idx){
    MyNotificationBuilder.cancelScheduledNotification(myContext, idx);
  }
  //=====================================NOTIFICATIONS=======================================

}
