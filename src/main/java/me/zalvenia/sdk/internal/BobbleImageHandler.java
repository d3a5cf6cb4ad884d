/*
 * Prepares a photo for bobblification and hands it to the API. Each constructor stores its input
 * and immediately starts a background task. Given a bitmap, the task scales it to 400px high;
 * given a path, it decodes the file through BobbleUtils. In both cases it saves the result to a
 * temporary file. Back on the UI thread, the new path and the gender go to ApiCall.bobblify, which
 * reports to the listener.
 */
package me.zalvenia.sdk.internal;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import me.zalvenia.sdk.BobbleSDK;
import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.networking.ApiCall;

public class BobbleImageHandler {

    private String path;
    private Bitmap bitmap;
    private final BobblificationListener mBobblificationListener;
    private final String gender;

    public BobbleImageHandler(Bitmap bitmap, String gender, BobblificationListener bobblificationListener) {
        this.bitmap = bitmap;
        this.mBobblificationListener = bobblificationListener;
        this.gender = gender;
        new ImageHandler().execute();
    }

    public BobbleImageHandler(String path, String gender, BobblificationListener bobblificationListener) {
        this.path = path;
        this.gender = gender;
        this.mBobblificationListener = bobblificationListener;
        new ImageHandler().execute();
    }

    private class ImageHandler extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            if (bitmap != null) {
                // Width follows the aspect ratio: a 600x800 image gives ratio 1.333 and a new
                // width of 300, so it becomes 300x400.
                double ratio = (double) bitmap.getHeight() / bitmap.getWidth();
                int width = (int) (400 / ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, 400, true);
                // The original path, if any, is replaced by the temporary file's path, and that is
                // what gets uploaded.
                path = BobbleUtils.saveImageTemporarily(bitmap);

            } else {
                bitmap = BobbleUtils.decodeSampledBitmapFromFile(path, 400, 400);
                path = BobbleUtils.saveImageTemporarily(bitmap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ApiCall.bobblify(BobbleSDK.getContext(), path, gender, mBobblificationListener);
        }
    }
}
