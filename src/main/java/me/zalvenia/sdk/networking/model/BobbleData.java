package me.zalvenia.sdk.networking.model;

/**
 * What the SDK keeps of a bobble: its neck point, as fractions of the face's width and of its
 * height from the bottom, and the gender that picks the sticker background.
 */
public class BobbleData {

    /**
     * These field names are the JSON keys that addBobbleDataToPreference stores. Renaming one
     * leaves earlier entries unread.
     */
    private final float faceOverNeckX;
    private final float faceOverNeckY;
    private final String gender;

    public BobbleData(float faceOverNeckX, float faceOverNeckY, String gender) {
        this.faceOverNeckX = faceOverNeckX;
        this.faceOverNeckY = faceOverNeckY;
        this.gender = gender;
    }

    public float getFaceOverNeckX() {
        return faceOverNeckX;
    }

    public float getFaceOverNeckY() {
        return faceOverNeckY;
    }

    public String getGender() {
        return gender;
    }
}
