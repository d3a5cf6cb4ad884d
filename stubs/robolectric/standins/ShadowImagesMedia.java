package standins;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for android.provider.MediaStore.Images.Media.getBitmap, whose Robolectric shadow
 * gives a blank 100x100 bitmap for any Uri: as the framework does, it opens the Uri through the
 * ContentResolver and decodes the stream.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

  @Implementation
  protected static Bitmap getBitmap(ContentResolver contentResolver, Uri uri) throws IOException {
    try (InputStream input = contentResolver.openInputStream(uri)) {
      return BitmapFactory.decodeStream(input);
    }
  }
}
