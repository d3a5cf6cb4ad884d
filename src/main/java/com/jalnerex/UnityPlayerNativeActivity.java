/*
 * Connects the Unity player's native activity to the static bridge in UnityTrampoline. On creation
 * it stores itself and the application context in UnityTrampoline's static fields, so the
 * trampoline's static methods can reach them. It clears the app's notifications each time it comes
 * to the foreground, and it reports notification clicks carried in new intents. It also receives
 * the results of the gallery chooser and of the permission requests that UnityTrampoline starts,
 * and reports each outcome through UnityTrampoline.bridge.
 */
package com.jalnerex;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.jalnerex.unityrichpush.PNTrackingOnGAUtil;

import java.io.FileOutputStream;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerNativeActivity {

  /**
   * UnityTrampoline starts the chooser and the permission requests with these codes, and the
   * handlers below match on them, so the three values must stay distinct.
   */
  public static final int SELECT_PHOTO_FROM_GALLERY_REQUEST = 1;
  public static final int ANDROID_CAMERA_PERMISSION_REQUEST = 2;
  public static final int ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST = 3;
  private static final String TAG = "UMM/MainActivity";

  public UnityPlayerNativeActivity() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // UnityTrampoline's static methods dereference these fields, so they work only after this
    // activity has been created.
    UnityTrampoline.myActivity = this;
    UnityTrampoline.myContext = getApplicationContext();
  }

  @Override
  public void onResume() {
    super.onResume();

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes every notification this app has posted. onStart runs before onResume, so a normal
    // return to the foreground clears them twice.
    notificationManager.cancelAll();
  }

  @Override
  public void onStart() {
    super.onStart();

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents with a trackingID extra count as notification clicks. setIntent makes later
    // getIntent() calls return this intent; any other new intent leaves the current one unchanged.
    if (intent.getStringExtra("trackingID") != null) {
      PNTrackingOnGAUtil.sendPNActionToGA(this, intent.getStringExtra("gaPropertyID"), "clicked", intent.getStringExtra("trackingID"));
      this.setIntent(intent);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    try {
      // Other request codes reach only the superclass handler.
      if (requestCode == SELECT_PHOTO_FROM_GALLERY_REQUEST) {
        if (resultCode == RESULT_OK) {
          // data is not checked for null; a missing result lands in the catch below, which reports
          // a cancel.
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
          // Downscale the selected image so its longer side is at most 600 pixels
          int width = bitmap.getWidth();
          int height = bitmap.getHeight();
          int newWidth = width;
          int newHeight = height;
          // Keeps the aspect ratio and truncates the short side, e.g. 1200x800 gives 600x400,
          // 400x1000 gives 240x600, 601x300 gives 600x299, and 500x300 stays as it is.
          if (width >= height) {
            if (width > 600) {
              float downSizeFactor = (float) 600 / width;
              newWidth = 600;
              newHeight = (int) (height * downSizeFactor);
            }
          } else if (height > width) {
            if (height > 600) {
              float downSizeFactor = (float) 600 / height;
              newHeight = 600;
              newWidth = (int) (width * downSizeFactor);
            }
          }
          // The false filter flag selects nearest-neighbour sampling rather than bilinear
          // smoothing.
          Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
          // The file name is fixed, so each pick overwrites the previous image in the app's
          // internal files directory.
          String thumbnailPath = getFilesDir().getAbsolutePath() + "/gallery.jpeg";
          FileOutputStream output = new FileOutputStream(thumbnailPath);
          // If compress throws, the stream is never closed; the catch below reports a cancel.
          smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
          output.close();

          UnityTrampoline.bridge.OnGalleryPhotoSelected(thumbnailPath);
        } else {
          // Any result other than RESULT_OK, such as the user backing out of the chooser, is
          // reported as a cancel.
          UnityTrampoline.bridge.OnGalleryPhotoSelectCancelled();
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "Error in onActivityResult", e);
      // A pick that can't be read or saved is reported as a cancel, so Unity is not left waiting.
      UnityTrampoline.bridge.OnGalleryPhotoSelectCancelled();
    }
  }

  /**
   * Runtime permission results exist from API 23. Each request asks for one permission, so only
   * index 0 is read.
   */
  @TargetApi(23)
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes other than these two are ignored.
    switch (requestCode) {
      case ANDROID_CAMERA_PERMISSION_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // A grant never needs a rationale, so the second argument is always false.
          UnityTrampoline.bridge.OnCameraPermissionResult(true, false);
        } else {
          // An interrupted request gives empty arrays, which is reported as denied with no rationale.
          boolean showRationale = permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]);

          UnityTrampoline.bridge.OnCameraPermissionResult(false, showRationale);
        }

        break;
      }
      case ANDROID_READ_PHONE_STATE_PERMISSION_REQUEST: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          UnityTrampoline.bridge.OnReadPhoneStatePermissionResult(true, false);
        } else {
          // After a permanent denial Android returns false here, which tells Unity to stop
          // offering the request.
          boolean showRationale = permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]);

          UnityTrampoline.bridge.OnReadPhoneStatePermissionResult(false, showRationale);
        }

        break;
      }
    }
  }
}
