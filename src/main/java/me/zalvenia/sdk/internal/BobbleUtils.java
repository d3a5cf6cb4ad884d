/*
 * Helpers that the rest of the SDK calls for device facts, image files and stored bobble records.
 * The image-saving and record methods reach storage through BobbleSDK.getContext(), so initialize
 * must have run before they are used. Bobble records live as one JSON object string under a single
 * preference key, mapping an id string to a serialised BobbleData. Every read parses that string
 * afresh.
 */
package me.zalvenia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import me.zalvenia.sdk.BobbleSDK;
import me.zalvenia.sdk.networking.model.BobbleData;

public class BobbleUtils {

    /**
     * One Gson instance serves every record read and write.
     */
    private static final Gson gson = new Gson();

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDeviceInfo(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Gives a string such as "MAKER MODEL 1080x1920", with the screen size in pixels.
        return Build.MANUFACTURER + " " + Build.MODEL + " " + displayMetrics.widthPixels + "x"
                + displayMetrics.heightPixels;
    }

    /**
     * Saves the bitmap as a PNG in the cache directory and returns its path.
     */
    public static String saveImageTemporarily(Bitmap bitmap) {
        // The nanoTime suffix gives each call its own file name; nothing here deletes the files.
        File file = new File(BobbleSDK.getContext().getCacheDir(), "bobble_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The failure is rethrown as BobbleException, which the method does not declare, so
            // callers see an unchecked exception.
            throw new BobbleException("Unable to save image", e);
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes the file, halving it while both sides stay at least the requested size.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Example: a 4000x3000 file with a 1000x700 request gives 2 (2000x1500), then 4
        // (1000x750), then stops because 500 is below 1000, so it decodes at about 1000x750.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Stores the bobble's neck point and gender under a new id, which it returns.
     */
    public static synchronized long addBobbleDataToPreference(float faceOverNeckX, float faceOverNeckY,
                                                              String gender) {
        // The method is synchronized so that reading, adding and writing the record set happen as
        // one step for concurrent callers.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BobbleSDK.getContext());
        JsonObject bobbles = readBobbleData(sharedPreferences);
        // With three records stored, the new record gets id 4.
        long id = bobbles.entrySet().size() + 1;
        bobbles.add(String.valueOf(id), gson.toJsonTree(new BobbleData(faceOverNeckX, faceOverNeckY, gender)));
        // apply updates the in-memory preferences at once, so the next read here already sees the
        // new record.
        sharedPreferences.edit().putString(Constants.BOBBLE_PREFERENCES_DATA, bobbles.toString()).apply();
        return id;
    }

    public static BobbleData getBobbleDataForId(long id) {
        JsonObject bobbles = readBobbleData(PreferenceManager.getDefaultSharedPreferences(BobbleSDK.getContext()));
        // An unknown id finds no element, and Gson returns null for a null tree, so the caller
        // gets null.
        return gson.fromJson(bobbles.get(String.valueOf(id)), BobbleData.class);
    }

    private static JsonObject readBobbleData(SharedPreferences sharedPreferences) {
        // The "{}" default gives an empty object the first time, before any record exists.
        return new JsonParser().parse(sharedPreferences.getString(Constants.BOBBLE_PREFERENCES_DATA, "{}"))
                .getAsJsonObject();
    }
}
