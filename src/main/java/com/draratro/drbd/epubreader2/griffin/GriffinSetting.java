package com.draratro.drbd.epubreader2.griffin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part of a book's setting the viewer page lays the text out with, stored under the same keys
 * as it is sent.
 */
public class GriffinSetting {
    private static final String kBackground = "background";
    private static final String kFontSize = "fontSize";
    private static final String kLineHeight = "lineHeight";
    private static final String kShowNode = "showNode";
    private static final String kOmfOptionMode = "omfOptionMode";
    private static final String kUseOmfView = "useOmfView";
    private static final String kShowDogEar = "showDogEar";
    private static final String kGlAnimationMode = "glAnimationMode";
    private static final String kPageTransition = "pageTransition";
    private static final String kRequestId = "requestId";

    public int background = 0;
    /** 1.0 is the book's own size. */
    public float fontSize = 1.0F;
    public int lineHeight = 0;
    public boolean showNode = false;
    public int omfOptionMode = 0;
    public boolean useOmfView = false;
    public boolean showDogEar = true;
    public boolean glAnimationMode = false;
    public int pageTransition = 0;

    private GriffinSetting() {
    }

    public static GriffinSetting newInstance() {
        return new GriffinSetting();
    }

    /**
     * Keys missing from json keep their defaults.
     */
    public static GriffinSetting newInstance(JSONObject json) {
        // json must not be null. Every key is read with its default as the fallback, and requestId
        // is not read back.
        GriffinSetting setting = new GriffinSetting();
        setting.background = json.optInt(kBackground, setting.background);
        // optDouble also parses numeric strings, so "1.2" is accepted. The result is narrowed to
        // float, and a non-numeric value keeps 1.0.
        setting.fontSize = (float) json.optDouble(kFontSize, setting.fontSize);
        setting.lineHeight = json.optInt(kLineHeight, setting.lineHeight);
        setting.showNode = json.optBoolean(kShowNode, setting.showNode);
        setting.omfOptionMode = json.optInt(kOmfOptionMode, setting.omfOptionMode);
        setting.useOmfView = json.optBoolean(kUseOmfView, setting.useOmfView);
        setting.showDogEar = json.optBoolean(kShowDogEar, setting.showDogEar);
        setting.glAnimationMode = json.optBoolean(kGlAnimationMode, setting.glAnimationMode);
        setting.pageTransition = json.optInt(kPageTransition, setting.pageTransition);
        return setting;
    }

    /**
     * The setting as the viewer takes it; requestId comes back with the viewer's report that the
     * setting is applied.
     */
    public JSONObject toJSONObject(int requestId) {
        JSONObject json = new JSONObject();
        try {
            json.put(kBackground, background);
            // The float widens to double exactly, so 1.1F is stored as 1.100000023841858, not 1.1.
            json.put(kFontSize, (double) fontSize);
            json.put(kLineHeight, lineHeight);
            json.put(kShowNode, showNode);
            json.put(kOmfOptionMode, omfOptionMode);
            json.put(kUseOmfView, useOmfView);
            json.put(kShowDogEar, showDogEar);
            json.put(kGlAnimationMode, glAnimationMode);
            json.put(kPageTransition, pageTransition);
            json.put(kRequestId, requestId);
        } catch (JSONException e) {
            // put throws here only for a NaN or infinite fontSize. Every key after it is then left
            // out, and the partial object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Always prints requestId 0, whatever id was used when the setting was sent.
        return toJSONObject(0).toString();
    }
}
