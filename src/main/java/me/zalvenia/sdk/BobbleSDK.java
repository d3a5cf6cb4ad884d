/*
 * Holds the application context in a static field that initialize sets and that checkImage,
 * bobblify and createStickerOnTheFly test first through checkInitialized. initialize records the
 * client id and then starts the server steps, skipping each one whose shared-preference flag shows
 * it is done. checkImage decodes a file and runs Android face detection on the calling thread.
 * bobblify and createStickerOnTheFly pass their arguments, listener included, to new
 * BobbleImageHandler and CreateSticker objects.
 */
package me.zalvenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import me.zalvenia.sdk.gcmregistration.RegistrationIntentService;
import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.interfaces.FaceDetectionListener;
import me.zalvenia.sdk.interfaces.StickerCreationListener;
import me.zalvenia.sdk.internal.BobbleImageHandler;
import me.zalvenia.sdk.internal.BobbleSdkNotInitializedException;
import me.zalvenia.sdk.internal.Constants;
import me.zalvenia.sdk.internal.CreateSticker;
import me.zalvenia.sdk.networking.ApiCall;
import me.zalvenia.sdk.networking.BobbleNetworkingServiceGenerator;

/**
 * Entry point of the SDK. initialize must run first; the SDK is ready once the server's config
 * enables it.
 */
public class BobbleSDK {

    /**
     * Bounds both the detector's search and the result array, so a picture with more faces still
     * reports at most five.
     */
    private static final int MAX_FACES = 5;
    /**
     * Application context rather than the caller's, so the static field does not keep an activity
     * alive; it stays null until initialize runs, which is what isReady and checkInitialized test.
     */
    private static Context context;

    /**
     * Fetches the config, registers the user, asks for an access token (which arrives by push) and
     * registers for push, each only while it is still missing.
     */
    public static void initialize(Context ctx, String clientId) {
        context = ctx.getApplicationContext();
        BobbleNetworkingServiceGenerator.CLIENT_ID = clientId;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The config is fetched on every initialize, unlike the three steps below, which run only
        // while their preference says they are still needed.
        ApiCall.getConfig(context);
        if (!sharedPreferences.getBoolean(Constants.IS_USER_REGISTERED, false)) {
            ApiCall.registerUser(context);
        }
        // An absent token reads as the empty default, so a first run always asks for one.
        if (sharedPreferences.getString(Constants.ACCESS_TOKEN_FOR_BOBBLE_CREATION, "").isEmpty()) {
            ApiCall.generateAccessToken(context);
        }
        if (!sharedPreferences.getBoolean(Constants.IS_GCM_ID_SENT_TO_SERVER, false)) {
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }

    /**
     * False before initialize, and false until the ENABLE_SDK preference has been stored as true.
     */
    public static boolean isReady() {
        return context != null
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.ENABLE_SDK, false);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Finds the faces in the image, on the calling thread, and calls the listener once.
     */
    public static void checkImage(String path, FaceDetectionListener faceDetectionListener) {
        checkInitialized();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Android's FaceDetector accepts only RGB_565 bitmaps, so the decode asks for that format.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            faceDetectionListener.onError("Unable to read image " + path);
            return;
        }
        // FaceDetector needs an even width
        if (bitmap.getWidth() % 2 != 0) {
            // A 641-pixel-wide photo becomes 640 wide by dropping its rightmost column; face
            // positions are unchanged.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, faces);
        List<RectF> rectFList = new ArrayList<>();
        PointF midPoint = new PointF();
        // Only the first count slots of faces are filled; the rest stay null.
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(midPoint);
            float eyesDistance = faces[i].eyesDistance();
            // Each face becomes a square whose side is twice the eye distance, centred on the
            // midpoint: midpoint (100, 80) with eye distance 30 gives (70, 50, 130, 110).
            rectFList.add(new RectF(midPoint.x - eyesDistance, midPoint.y - eyesDistance,
                    midPoint.x + eyesDistance, midPoint.y + eyesDistance));
        }
        // Exactly one listener method is called, chosen by how many faces were found.
        if (count == 0) {
            faceDetectionListener.onNoFaceDetection();
        } else if (count == 1) {
            faceDetectionListener.onSingleFaceDetection(rectFList.get(0));
        } else {
            faceDetectionListener.onMultipleFaceDetection(rectFList);
        }
    }

    public static void bobblify(String path, String gender, BobblificationListener bobblificationListener) {
        checkInitialized();
        new BobbleImageHandler(path, gender, bobblificationListener);
    }

    public static void createStickerOnTheFly(Bitmap bitmap, long id, String text,
                                             StickerCreationListener stickerCreationListener) {
        checkInitialized();
        new CreateSticker(bitmap, text, id, stickerCreationListener);
    }

    private static void checkInitialized() {
        if (context == null) {
            throw new BobbleSdkNotInitializedException("BobbleSDK.initialize has not been called");
        }
    }
}
