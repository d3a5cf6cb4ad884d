/*
 * Composes a sticker from three layers: a gender-specific background drawable, the bobble head
 * rotated and placed on a neck point, and the caption fitted into a box with a colored outline.
 * The four-argument constructor stores its inputs and starts a background task. That task sets the
 * text box and stroke color for the gender before calling setOnTheFlyTextOnCanvas, which reads
 * them. onPostExecute then passes the finished bitmap to the listener. All layout numbers are in a
 * 600px-wide reference frame and are scaled by canvas width / 600.
 */
package me.zalvenia.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import me.zalvenia.sdk.BobbleSDK;
import me.zalvenia.sdk.R;
import me.zalvenia.sdk.interfaces.StickerCreationListener;
import me.zalvenia.sdk.networking.model.BobbleData;

public class CreateSticker {

    private Bitmap bobbleBitmap;
    private String text;
    private String strokeColor;
    /**
     * Text box edges in the 600px reference frame; they are set per gender in doInBackground and
     * must be set before the text is drawn.
     */
    private int textTop, textLeft, textRight, textBottom;
    private long id;

    private StickerCreationListener stickerCreationListener;

    /**
     * Starts no task and sets no fields.
     */
    public CreateSticker() {
    }

    public CreateSticker(Bitmap bobbleBitmap, String text, long id, StickerCreationListener stickerCreationListener) {
        this.bobbleBitmap = bobbleBitmap;
        this.text = text;
        this.id = id;
        this.stickerCreationListener = stickerCreationListener;

        new CreateStickerInBackground().execute();
    }

    /**
     * Draws the caption into a separate full-size transparent bitmap and then composites it over
     * the canvas.
     */
    private void setOnTheFlyTextOnCanvas(Canvas canvas, float ratio) {

        Bitmap bitmapForText = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasForText = new Canvas(bitmapForText);

        boolean isSet;
        // Example for the male box: 325 wide by 200 tall, so at ratio 2 the text must fit 650x400.
        int textWidth = (int) ((textRight - textLeft) * ratio);
        int textHeight = (int) ((textBottom - textTop) * ratio);
        StaticLayout layoutTemp;
        int height, textSize = 350;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typefaces.get(BobbleSDK.getContext(), "INSANIBC.TTF"));
        textPaint.setStyle(Paint.Style.FILL);


        // Starts at size 350 and steps down by 5 until every space-separated word fits within the
        // box width, so no single word has to be broken.
        do {
            isSet = true;
            textPaint.setTextSize(textSize);
            String[] words = text.split(" ");

            for (String word : words) {

                float textWidthWithSpan = textPaint.measureText(word);
                if (textWidthWithSpan > textWidth) {
                    isSet = false;
                    textSize -= 5;
                    break;
                }
            }
        } while (!isSet);

        // Continues shrinking from that size until the wrapped, centered layout is no taller than
        // the box, so both limits hold.
        do {
            isSet = true;
            textPaint.setTextSize(textSize);
            layoutTemp = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0f, true);
            height = layoutTemp.getHeight();

            if (height > textHeight) {
                isSet = false;
                textSize -= 5;
            }
        } while (!isSet);

        // Centers the text block vertically: with textTop 320, ratio 2, box height 400 and layout
        // height 300, the top is 640 + 50 = 690.
        int startingTop = (int) ((textTop) * ratio + (textHeight - height) / 2);
        canvasForText.translate((textLeft) * ratio, startingTop);

        try {

            // The outline is drawn first with the same size and width, so its lines match, and the
            // white fill drawn afterward covers its inner half.
            TextPaint stroke = new TextPaint();
            stroke.setTextSize(textSize);
            stroke.setAntiAlias(true);
            stroke.setTypeface(Typefaces.get(BobbleSDK.getContext(), "INSANIBC.TTF"));
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setStyle(Paint.Style.STROKE);
            // Stroke width is 8% of the layout height, so a 300px-tall layout gives a 24px
            // outline.
            stroke.setStrokeWidth((int) (layoutTemp.getHeight() * 8 * 0.01));
            stroke.setColor(Color.parseColor(strokeColor));
            StaticLayout sl = new StaticLayout(text, stroke, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0f, true);
            sl.draw(canvasForText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        layoutTemp.draw(canvasForText);
        canvasForText.translate((-textLeft) * ratio, (-startingTop));

        canvas.drawBitmap(bitmapForText, 0, 0, null);
    }

    private class CreateStickerInBackground extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {

            BobbleData bobbleData = BobbleUtils.getBobbleDataForId(id);
            float x;
            float y;

            // Angle in degrees; the head is rotated by 90 minus it, so male gets -15 and female
            // gets 0.
            float rotation;

            float faceOverNeckX = bobbleData.getFaceOverNeckX();
            float faceOverNeckY = bobbleData.getFaceOverNeckY();
            float bobbleHeightInLayout;

            // Any gender other than "male" takes the second layout.
            if (bobbleData.getGender().equals("male")) {
                textTop = 320;
                textLeft = 270;
                textRight = 595;
                textBottom = 520;
                strokeColor = "#660808";

                x = 191;
                y = 256;
                bobbleHeightInLayout = 247f;
                rotation = 105f;
            } else {
                textTop = 263;
                textLeft = 252;
                textRight = 558;
                textBottom = 512;
                strokeColor = "#8c0ef2";

                x = 170;
                y = 260;
                bobbleHeightInLayout = 242f;
                rotation = 90f;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(BobbleSDK.getContext().getResources(),
                    bobbleData.getGender().equals("male") ? R.drawable.chotabheem : R.drawable.chutki);

            Bitmap stickerBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(stickerBitmap);

            // Painting white first makes transparent parts of the background white in the result.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // layout coordinates are given for a 600px wide background
            float ratio = canvas.getWidth() / 600f;

            // Example: on a 1200px-wide background the ratio is 2, so the male head becomes 494px
            // tall.
            int heightOfBobble = (int) (bobbleHeightInLayout * ratio);

            float aspectRatio = (float) bobbleBitmap.getHeight() / bobbleBitmap.getWidth();
            // Width keeps the head's aspect ratio: a 300x400 head scaled to 494 high becomes 370
            // wide.
            int bobbleWidth = (int) (heightOfBobble / aspectRatio);
            bobbleBitmap = Bitmap.createScaledBitmap(bobbleBitmap, bobbleWidth, heightOfBobble, true);

            Matrix matrix = new Matrix();

            x *= ratio;
            y *= ratio;

            int newX = (int) (x - bobbleWidth * faceOverNeckX);
            // These offsets place the bitmap point (width*faceOverNeckX, height*(1-faceOverNeckY))
            // exactly on the scaled anchor (x, y).
            int newY = (int) (y - heightOfBobble + heightOfBobble * faceOverNeckY);

            // Rotating before translating keeps the pivot at that neck point in bitmap
            // coordinates, so the head turns about where it meets the neck.
            matrix.postRotate(90 - rotation, bobbleWidth * faceOverNeckX, heightOfBobble * (1 - faceOverNeckY));

            matrix.postTranslate(newX, newY);
            canvas.drawBitmap(bobbleBitmap, matrix, null);

            // Text goes on last so it lies above the head and the background.
            setOnTheFlyTextOnCanvas(canvas, ratio);

            return stickerBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                stickerCreationListener.onStickerCreationComplete(bitmap);
            } else {
                stickerCreationListener.onError("Some Error Occurred");
            }
        }
    }
}
