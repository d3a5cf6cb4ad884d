/*
 * Callback for a face-detection outcome: an error, one face rectangle, no face, or a list of
 * rectangles.
 */
package me.zalvenia.sdk.interfaces;

import android.graphics.RectF;

import java.util.List;

public interface FaceDetectionListener {

    void onError(String message);

    void onSingleFaceDetection(RectF rectF);

    void onNoFaceDetection();

    void onMultipleFaceDetection(List<RectF> rectFList);
}
