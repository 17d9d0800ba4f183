package com.draratro.drbd.epubreader2;

import org.json.JSONObject;

/**
 * The reading setting of one book: page transition, appearance, page-turn keys, volume and the
 * options of the fixed-layout viewer. Observers hear of each change once notifyUpdate is called.
 */
public interface IEpubSetting {

    /**
     * Told when the setting changed.
     */
    interface IObserver {
        void onConfigurationChanged(IEpubSetting setting);
    }

    boolean enableAutoStart();

    boolean enableMagnify();

    /**
     * Read and write share one name; the form taking a boolean sets the value.
     */
    void enableMagnify(boolean enable);

    boolean enableQuickZoom();

    void enableQuickZoom(boolean enable);

    int getBackground();

    String getContentPath();

    int getFadeLength();

    int getFontRatio();

    int getLineHeight();

    int getMasterVolume();

    boolean getNode();

    int getOmfOptionMode();

    boolean getOmfView();

    int getPageTransition();

    float getScreenBrightness();

    JSONObject getSettingObject(int appearance);

    boolean getTurnByScreenTap();

    boolean getTurnByVolumeKey();

    String loadingParameter();

    /**
     * Setters only change values; call this once after a batch so observers hear of the change.
     */
    void notifyUpdate();

    /**
     * Every registered observer is to be unregistered with the same instance.
     */
    void registerObserver(IObserver observer);

    void setBackground(int value);

    void setEnableAutoStart(boolean b);

    void setFadeLength(int value);

    void setFontRatio(int ratio);

    void setLineHeight(int ratio);

    void setMasterVolume(int volume);

    void setNode(boolean value);

    void setOmfOptionMode(int mode);

    void setOmfView(boolean value);

    void setPageTransition(int animation);

    void setScreenBrightness(float value);

    void setTurnByScreenTap(boolean b);

    void setTurnByVolumeKey(boolean b);

    boolean shouldDrawBookmark();

    JSONObject toJSONObject();

    void unregisterObserver(IObserver observer);

    boolean useFitToPage();

    /**
     * Read and write share one name; the form taking a boolean sets the value.
     */
    void useFitToPage(boolean useFitToPage);

    boolean useGL();
}
