/*
 * Callback that receives a finished bobble bitmap with its id, or an error message.
 */
package me.zalvenia.sdk.interfaces;

import android.graphics.Bitmap;

public interface BobblificationListener {

    void onBobblificationComplete(Bitmap bitmap, long id);

    void onError(String message);
}
