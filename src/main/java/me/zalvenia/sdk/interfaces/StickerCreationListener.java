/*
 * Receives the sticker bitmap that CreateSticker composed, or an error message.
 */
package me.zalvenia.sdk.interfaces;

import android.graphics.Bitmap;

public interface StickerCreationListener {

    void onStickerCreationComplete(Bitmap bitmap);

    void onError(String message);

}
