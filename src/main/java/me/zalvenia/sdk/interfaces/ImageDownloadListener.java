/*
 * Receives the bitmap that BobbleImageDownloader decoded, or the text of the error it caught.
 */
package me.zalvenia.sdk.interfaces;

import android.graphics.Bitmap;

public interface ImageDownloadListener {

    void onImageDownloadComplete(Bitmap bitmap);

    void onError(String message);
}
