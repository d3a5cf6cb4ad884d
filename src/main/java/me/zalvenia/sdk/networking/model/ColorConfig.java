/*
 * Holds three colour strings and serialises them with Gson into a JSON object keyed by the field
 * names, such as {"skinColor":…,"shadowColor":…,"highlightColor":…}.
 */
package me.zalvenia.sdk.networking.model;

import com.google.gson.Gson;

/**
 * Skin colours sent with a bobblify request, as hex strings.
 */
public class ColorConfig {

    private final String skinColor;
    private final String shadowColor;
    private final String highlightColor;

    public ColorConfig(String skinColor, String shadowColor, String highlightColor) {
        this.skinColor = skinColor;
        this.shadowColor = shadowColor;
        this.highlightColor = highlightColor;
    }

    public String toJsonObjectString() {
        return new Gson().toJson(this);
    }
}
