package com.jalnerex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/** Test pictures: white PNGs in the cache dir, with one solid square blob per colour; and a count of colours. */
public class Pictures {

  public static String picture(String name, int width, int height, int... blobColors) throws IOException {
    int[] pixels = new int[width * height];
    Arrays.fill(pixels, Color.WHITE);
    // With n blobs, side = width / (2n), so blobs and gaps share one row. The max(…, 1) avoids
    // dividing by zero when no colours are given. For example, 1200 wide with one blob gives side
    // 600.
    int side = width / (2 * Math.max(blobColors.length, 1));
    for (int blob = 0; blob < blobColors.length; blob++) {
      // Rows stop at height when side exceeds three quarters of it. Each row ends by (2n −
      // 0.5)·side ≤ width, so a blob never spills into the next row.
      for (int y = height / 4; y < height / 4 + side && y < height; y++) {
        Arrays.fill(pixels, y * width + 2 * blob * side + side / 2, y * width + 2 * blob * side + side / 2 + side,
            blobColors[blob]);
      }
    }
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  /** How many pixels of the bitmap in the box are the colour, each channel within 16 of it. */
  public static int pixelsNear(Bitmap bitmap, Rect box, int color) {
    int count = 0;
    for (int y = box.top; y < box.bottom; y++) {
      for (int x = box.left; x < box.right; x++) {
        int pixel = bitmap.getPixel(x, y);
        // A tolerance of 16 per channel absorbs blur from scaling and JPEG. Alpha is not compared.
        if (Math.abs(Color.red(pixel) - Color.red(color)) <= 16 && Math.abs(Color.green(pixel) - Color.green(color)) <= 16
            && Math.abs(Color.blue(pixel) - Color.blue(color)) <= 16) {
          count++;
        }
      }
    }
    return count;
  }
}
