package standins;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.FaceDetector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Device stand-in for android.media.FaceDetector, whose detector is the device's native library:
 * each distinct non-white colour in the bitmap is one face, centred in the colour's bounding box,
 * with its eyes a third of the box's width apart. A blank picture has no face.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

  @RealObject private FaceDetector realDetector;

  @Implementation
  protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
    // Android throws IllegalArgumentException for a bitmap whose size differs from the
    // constructor's; this stub accepts any size.
    int width = bitmap.getWidth();
    int[] pixels = new int[width * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
    Map<Integer, Rect> boxes = new LinkedHashMap<>();
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != Color.WHITE) {
        int x = i % width;
        int y = i / width;
        boxes.computeIfAbsent(pixels[i], color -> new Rect(x, y, x, y)).union(x, y);
      }
    }
    int count = 0;
    for (Rect box : boxes.values()) {
      if (count == faces.length) {
        break;
      }
      FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
          ClassParameter.from(FaceDetector.class, realDetector));
      ReflectionHelpers.setField(face, "mConfidence", 0.6f);
      ReflectionHelpers.setField(face, "mMidPointX", box.exactCenterX());
      ReflectionHelpers.setField(face, "mMidPointY", box.exactCenterY());
      ReflectionHelpers.setField(face, "mEyesDist", box.width() / 3f);
      faces[count++] = face;
    }
    return count;
  }
}
