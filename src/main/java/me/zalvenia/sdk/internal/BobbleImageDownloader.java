/*
 * Downloads an image from a URL and decodes it into a Bitmap on an AsyncTask background thread,
 * then reports to an ImageDownloadListener on the UI thread. The background step stores either the
 * bitmap or the error text in the outer fields and returns SUCCESS or ERROR. onPostExecute picks
 * the callback by that code and reads the matching field.
 */
package me.zalvenia.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.zalvenia.sdk.interfaces.ImageDownloadListener;

public class BobbleImageDownloader {

    private final String imageUrl;
    private String error = null;
    private Bitmap bitmap = null;
    private final ImageDownloadListener mImageDownloadListener;

    public BobbleImageDownloader(ImageDownloadListener imageDownloadListener, String imageUrl) {
        this.mImageDownloadListener = imageDownloadListener;
        this.imageUrl = imageUrl;
    }

    public void download() {
        // Each call starts a new task that writes the same bitmap and error fields.
        new AsyncNetworkCall().execute();
    }

    private class AsyncNetworkCall extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(imageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A connect or read that stalls past 60 seconds throws and takes the error path.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                // decodeStream gives null for data it cannot decode, so the success callback can
                // still receive a null bitmap.
                bitmap = BitmapFactory.decodeStream(in);
                return Constants.SUCCESS;
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, is reported as the
                // exception's toString text.
                error = e.toString();
                return Constants.ERROR;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == Constants.SUCCESS) {
                mImageDownloadListener.onImageDownloadComplete(bitmap);
            } else {
                mImageDownloadListener.onError(error);
            }
        }
    }
}
