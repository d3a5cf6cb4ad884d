/*
 * Wraps BobbleSDK for Unity. setupSDK must run first because the completion callbacks read the
 * stored context. sticker and bobblify start asynchronous SDK work and save each resulting bitmap
 * as a PNG in the app's files directory. Every outcome goes back to Unity as one message string
 * that starts with the caller's request id. Codes: 0 success, 4000 several faces, 4001 no face,
 * 4002 face-check or sticker SDK error, 4004 bobblify error, 4005 save failure.
 */
package com.jalnerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.zalvenia.sdk.BobbleSDK;
import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.interfaces.FaceDetectionListener;
import me.zalvenia.sdk.interfaces.StickerCreationListener;

public class UnityBobbleAdapter {
  /**
   * Set only by setupSDK; the completion callbacks use it to find the files directory.
   */
  private static Context myCtx;
  public static void setupSDK(Context ctx, String accountCode)
  {
    myCtx = ctx;
    BobbleSDK.initialize(ctx, accountCode);
  }

  public static boolean isSDKReady() {
    return BobbleSDK.isReady();
  }

  public static void sendToUnity(String requestID, String message) {
    // For example, reqID "7" and message "error=4001" send "reqID=7;error=4001" to the JavaMessage
    // method of the Unity object UnityBobbleListener.
    String messageToSend = "reqID="+requestID+";"+message;

    UnityPlayer.UnitySendMessage("UnityBobbleListener", "JavaMessage", messageToSend);
  }

  public static void sticker(final String reqID, String bobblePath, String bobbleIDString, String bobbleMessage) {
    BitmapFactory.Options ops = new BitmapFactory.Options();
    ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // decodeFile returns null if the file can't be decoded.
    Bitmap bmp = BitmapFactory.decodeFile(bobblePath, ops);

    // A non-numeric id throws NumberFormatException here, to the caller and before any SDK call,
    // so no message reaches Unity.
    final long bobbleID = Long.parseLong(bobbleIDString);

    BobbleSDK.createStickerOnTheFly(bmp, bobbleID, bobbleMessage, new StickerCreationListener() {
      @Override
      public void onStickerCreationComplete(Bitmap bitmap) {
        try {
          // Fixed file name, so each sticker replaces the previous one; only reqID tells the
          // replies apart.
          String stickerPath = myCtx.getFilesDir().getAbsolutePath() + "/sticker.png";
          File f = new File(stickerPath);
          FileOutputStream fOut = new FileOutputStream(f);

          // PNG is lossless, so Android ignores the quality value of 85.
          bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
          fOut.flush();
          fOut.close();

          Log.d("UnityBobbleAdapter::sticker", "onComplete: "+stickerPath);
          // Send the saved path back to Unity
          UnityBobbleAdapter.sendToUnity(reqID, "error=0;stickerPath="+stickerPath);
        } catch(Exception e) {
          Log.d("UnityBobbleAdapter::sticker", "onError: "+e.getMessage());
          UnityBobbleAdapter.sendToUnity(reqID, "error=4005");
        }
      }

      @Override
      public void onError(String error) {
        Log.d("UnityBobbleAdapter::sticker", "onError: "+error);
        UnityBobbleAdapter.sendToUnity(reqID, "error=4002");
      }
    });
  }

  public static void bobblify(final String reqID, final String imagePath, final String gender) {
    // Detection runs first, and only a single detected face goes on to bobblify. Each other
    // outcome sends its own error code.
    BobbleSDK.checkImage(imagePath, new FaceDetectionListener() {
      @Override
      public void onSingleFaceDetection(RectF rectF) {
        Log.d("UnityBobbleAdapter::bobblify", "onSingleFaceDetection with bitmap parameter: " + rectF);

        BobbleSDK.bobblify(imagePath, gender, new BobblificationListener() {
          @Override
          public void onBobblificationComplete(Bitmap bitmap, long bobbleID) {
            try {
              String bobblePath = myCtx.getFilesDir().getAbsolutePath() + "/bobble.png";
              File f = new File(bobblePath);
              FileOutputStream fOut = new FileOutputStream(f);

              bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
              fOut.flush();
              fOut.close();

              Log.d("UnityBobbleAdapter::bobblify", "onComplete: "+bobblePath);
              // Send the saved path and bobble id back to Unity
              UnityBobbleAdapter.sendToUnity(reqID, "error=0;bobblePath="+bobblePath+";bobbleID="+bobbleID);
            } catch(Exception e) {
              Log.d("UnityBobbleAdapter::bobblify", "onError: "+e.getMessage());
              UnityBobbleAdapter.sendToUnity(reqID, "error=4005");
            }
          }

          @Override
          public void onError(String error) {
            Log.d("UnityBobbleAdapter::bobblify", "onError: "+error);
            UnityBobbleAdapter.sendToUnity(reqID, "error=4004");
          }
        });

      }

      @Override
      public void onMultipleFaceDetection(List<RectF> list) {
        Log.d("UnityBobbleAdapter::bobblify", "onMultipleFaceDetection with bitmap parameter: " + list);

        UnityBobbleAdapter.sendToUnity(reqID, "error=4000");
      }

      @Override
      public void onNoFaceDetection() {
        Log.d("UnityBobbleAdapter::bobblify", "onNoFaceDetection called");
        UnityBobbleAdapter.sendToUnity(reqID, "error=4001");
      }

      @Override
      public void onError(String error) {
        Log.d("UnityBobbleAdapter::bobblify", "onError: "+error);
        UnityBobbleAdapter.sendToUnity(reqID, "error=4002");
      }

    });

  }

}
