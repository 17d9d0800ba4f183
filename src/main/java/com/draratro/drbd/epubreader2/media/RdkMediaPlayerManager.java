/*
 * Keeps media players in a concurrent map keyed by audio element id. It creates them through the
 * application and remembers the last controllable player that started or was restored as last
 * playing. It also exposes play, pause and seek by key to a web view's JavaScript. The shared
 * callback pauses and rewinds other playing players in the same queue when one starts. Settings
 * are loaded once from the package passed to create and cleared by remove, so the next create
 * reloads them. Status is saved and restored as a JSON object whose "mediaStatus" array holds one
 * entry per player, matched by id or href.
 */
package com.draratro.drbd.epubreader2.media;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

import java.util.concurrent.ConcurrentHashMap;

import logging.Logger2;
import logging.LogHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.webkit.JavascriptInterface;

/**
 * Media(Audio, Video) player manager
 *
 */
public class RdkMediaPlayerManager extends ConcurrentHashMap<String, IRdkMediaPlayer> 
                                    implements IRdkMediaPlayerManager {

    /**
     * Set only when the constructor's context is a ReaderApplication; otherwise it stays null and
     * getOnDemandPreparationFlag returns false.
     */
    private ReaderApplication mReaderApplication;
    private AudioManager mAudioManager;
    /**
     * Loaded by the first create after construction or after a remove, and written by setVolume
     * when present.
     */
    private IEpubSetting mSettings;
    private IRdkPlayerView mPlayerView;
    /**
     * Starts at 1.0 and is pushed to every stored player by setDefaultSpeedRate.
     */
    private float mSpeedRate;
    /**
     * Cleared when that player is released or removed, and by clear.
     */
    private IRdkMediaPlayer mLastControlledMediaPlayer; // play, pause target
    /**
     * One instance is handed to every player built in create, so start and release events from all
     * of them reach this manager.
     */
    private IRdkMediaPlayer.ICallback mMediaPlayerCallback = new SimpleMediaPlayerCallback() {
        @Override public void onReleased(IRdkMediaPlayer player) {
            super.onReleased(player);
            // If the released player is the last controlled player, last controlled becomes null.
            if (player == mLastControlledMediaPlayer) {
                mLastControlledMediaPlayer = null;
            }
        }
        @Override public void onStart(IRdkMediaPlayer mediaPlayer) {
            super.onStart(mediaPlayer);
            if (mediaPlayer != null) {
                Logger2.log(mediaPlayer.toString());
                // 音声は一つだけ再生する ・・・ 同じ再生キューのプレーヤが再生されていないか確認し、再生されていたら停止、シークを行う。
                if (mediaPlayer.isControllable()) {
                    mLastControlledMediaPlayer = mediaPlayer;
                }
                foreach(new ILambda() {
                        @Override public void execute(IRdkMediaPlayerManager manager, 
                                                      IRdkMediaPlayer player) {
                            // The hashCode test skips the starting player itself. Example: A and B
                            // share a queue id and B is playing; when A starts, B is paused and
                            // sought to 0, while a playing player in another queue keeps going.
                            if (player != null &&
                                player.getQueueId() == mediaPlayer.getQueueId() &&
                                player.hashCode() != mediaPlayer.hashCode() &&
                                player.isPlaying()) {
                                Logger2.log(player.toString());
                                player.pause();
                                player.seekTo(0);
                            }
                        }
                    });
            }
        }
    };

    // for static creation
    private RdkMediaPlayerManager(Context context) {
        // Any other context still works for the audio service lookup, but leaves the application
        // reference null.
        if (context instanceof ReaderApplication) {
            mReaderApplication = (ReaderApplication)context;
        }
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSpeedRate = 1.0f;
    }
    /**
     * public static factory
     */
    public static IRdkMediaPlayerManager newInstance(Context context) {
        // Each call builds a separate manager with its own map, settings and last-controlled
        // player.
        return new RdkMediaPlayerManager(context);
    }
    // for static creation

    // implements IRdkMediaPlayerManager

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(IRdkMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            Logger2.log(mediaPlayer.toString());
            if (mediaPlayer == mLastControlledMediaPlayer) {
                mLastControlledMediaPlayer = null;
            }
            // Entries are stored under the audio element id in create, so removal finds the entry
            // only when the player's getId matches that key; a null id leaves the map unchanged.
            String id = mediaPlayer.getId();
            if (id != null) {
                super.remove(id);
            }
            // Dropping the settings makes the next create re-read master volume and fade length
            // from its package.
            mSettings = null;
        }
        else {
            Logger2.log();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Each player is stopped and then removed through remove, which also resets the
        // last-controlled player and settings; the concurrent key view tolerates removal during
        // iteration.
        foreach(new ILambda() {
                @Override
                public void execute(IRdkMediaPlayerManager manager, IRdkMediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        manager.remove(mediaPlayer);
                    }
                }
            });
        // Drops any entries that remove could not delete, such as players whose id is null.
        super.clear();
        mLastControlledMediaPlayer = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRdkMediaPlayer get(String id) {
        return super.get(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRdkMediaPlayer create(Context context, IEpubPackage epubPackage, IAudioElement audio) {
        Logger2.log(audio.getId());
        // Runs only while settings are unset, so later creates reuse the first package's volume
        // and fade length.
        if (mSettings == null) {
            mSettings = epubPackage.getSetting();
            int masterVolume = mSettings.getMasterVolume();
            // -1 means no saved volume, so the system stream volume is left as it is; otherwise
            // the volume is applied without showing the system UI.
            if (masterVolume != -1) {
                Logger2.log(masterVolume);
                setVolume(masterVolume, false);
            }
            else {
                Logger2.log();
            }
            mFadeLength = mSettings.getFadeLength();
        }
        // The video flag of the element is passed so the application can pick the kind of player.
        IRdkMediaPlayer player = mReaderApplication.createMediaPlayer(this, mMediaPlayerCallback, 
                                                                      audio.isVideo());
        if (player != null) {
            // The audio id becomes the key used by get and by the JavaScript play, pause and
            // seekTo methods.
            put(audio.getId(), player);
            player.set(epubPackage, audio, getOnDemandPreparationFlag());
        }
        return player;
    }

    /**
     * True only when the application exists and bit 0x100 of its extension flags is set; flags
     * 0x105 give true, 0x0FF give false.
     */
    private boolean getOnDemandPreparationFlag() {
        // On-demand preparation
        return mReaderApplication != null &&
            (mReaderApplication.getExtFlags() & 0x100) != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void foreach(ILambda lambda) {
        // Key iteration is weakly consistent, so a lambda may remove entries, and get can then
        // return null for a removed key. A null lambda makes the loop do nothing.
        for (String path : keySet()) {
            IRdkMediaPlayer mediaPlayer = get(path);
            if (lambda != null) {
                lambda.execute(this, mediaPlayer);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPlayerView(IRdkPlayerView view) {
        mPlayerView= view;
    }

    @Override
    public Object getJavascriptInterfaceObject() {
        // Returning the manager itself makes its @JavascriptInterface methods play, pause and
        // seekTo callable from a web view.
        return this;
    }

    @Override
    public void setVolume(int value, boolean showUi) {
        // StreamType: 3 マスタボリューム
        if (mAudioManager != null) {
            // The value is an index on the music stream, bounded by getMaxVolume; settings are
            // updated only when the audio service exists.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value,
                                          showUi ? AudioManager.FLAG_SHOW_UI : 0);
            if (mSettings != null) {
                mSettings.setMasterVolume(value);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVolume() {
        // -1 signals that the audio service was unavailable.
        return mAudioManager != null ?
            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) :
            -1;
    }

    @Override
    public int getMaxVolume() {
        return mAudioManager != null ? 
            mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) :
            -1; 
    }

    @Override
    public void setDefaultSpeedRate(float speedRate) {
        mSpeedRate = speedRate;
        foreach(new ILambda() {
                @Override
                public void execute(IRdkMediaPlayerManager manager, IRdkMediaPlayer mediaPlayer) {
                    // Applies the new rate to every player currently in the map.
                    mediaPlayer.setSpeedRate(mSpeedRate);
                }
            });
    }

    @Override
    public float getDefaultSpeedRate() { return mSpeedRate; }

    @Override
    public void setLastControlledPlayer(IRdkMediaPlayer mediaPlayer) { mLastControlledMediaPlayer = mediaPlayer; }
    @Override
    public IRdkMediaPlayer getLastControlledPlayer() {return mLastControlledMediaPlayer; }
    @Override
    public IRdkPlayerView getPlayerView() { return mPlayerView; }

    @Override
    public int getDefaultFadeLength() { return mFadeLength; }
    @Override
    public void setDefaultFadeLength(int ms) { mFadeLength = ms; }

    /**
     * Defaults to 0, is overwritten from settings in create and can be changed through
     * setDefaultFadeLength.
     */
    private int mFadeLength = 0;

    @JavascriptInterface
    public void play(String path) {
        // The argument is the map key, which is the audio element id; unknown keys are ignored.
        IRdkMediaPlayer mediaPlayer = get(path);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @JavascriptInterface
    public void pause(String path) {
        IRdkMediaPlayer mediaPlayer = get(path);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @JavascriptInterface
    public void seekTo(String path, int msec) {
        IRdkMediaPlayer mediaPlayer = get(path);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IStatus getStatus(JSONObject statusObject, IAudioElement audio) {
        // Returns null when an argument is null, the array is absent or no entry matches.
        if (statusObject != null && audio != null) {
            final String kStStatus = "mediaStatus";
            final String kStId = "id";
            final String kStHref = "href";
            final String kStPos = "pos";
            final String kStPlaying = "playing";
            final String kStLastPlaying = "lastPlaying";

            JSONArray jsonArray = statusObject.optJSONArray(kStStatus);
            if (jsonArray != null) {
                for (int i=0; i<jsonArray.length(); i++) {
                    Object ob = jsonArray.opt(i);
                    if (ob instanceof JSONObject) {
                        JSONObject ele = (JSONObject)ob;
                        String id = ele.optString(kStId);
                        String href = ele.optString(kStHref);
                        // && binds tighter than ||, so an entry matches on a non-empty equal id or
                        // on a non-empty equal href; the first match wins.
                        if (!TextUtils.isEmpty(id) && id.equals(audio.getId()) ||
                            !TextUtils.isEmpty(href) && href.equals(audio.getHref())) {
                            // A missing position becomes -1, which lets callers tell an absent
                            // position from a saved one.
                            int pos = ele.optInt(kStPos, -1);
                            boolean bPlaying = ele.optBoolean(kStPlaying, false);
                            boolean bLastPlaying = ele.optBoolean(kStLastPlaying, false);
                            return new Status(bPlaying, bLastPlaying, pos);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyStatus(JSONObject status, IRdkMediaPlayer mediaPlayer) {
        final String kStStatus = "mediaStatus";
        final String kStId = "id";
        final String kStHref = "href";
        final String kStPos = "pos";
        final String kStPlaying = "playing";
        final String kStLastPlaying = "lastPlaying";
        boolean bResume = false;

        // Both status and mediaPlayer must be non-null.
        JSONArray jsonArray = status.optJSONArray(kStStatus);
        if (jsonArray != null) {
            for (int i=0; i<jsonArray.length(); i++) {
                Object ob = jsonArray.opt(i);
                if (ob instanceof JSONObject) {
                    JSONObject ele = (JSONObject)ob;
                    String id = ele.optString(kStId);
                    String href = ele.optString(kStHref);
                    if (!TextUtils.isEmpty(id) && id.equals(mediaPlayer.getId()) ||
                        !TextUtils.isEmpty(href) && href.equals(mediaPlayer.getHref())) {
                        // Unlike getStatus, a missing position defaults to 0 and the loop does not
                        // stop at the first match; each matching entry seeks, so the last one sets
                        // the position, and any playing match makes the result true.
                        int pos = ele.optInt(kStPos, 0);
                        boolean bPlaying = ele.optBoolean(kStPlaying, false);
                        boolean bLastPlaying = ele.optBoolean(kStLastPlaying, false);
                        if (bLastPlaying) {
                            setLastControlledPlayer(mediaPlayer);
                        }
                        Logger2.log(pos, id);
                        mediaPlayer.seekTo(pos);
                        if (bPlaying) {
                            bResume = true;
                        }
                    }
                }
            }
        }
        return bResume;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject saveStatus() {
        final String kStStatus = "mediaStatus";
        final String kStId = "id";
        final String kStHref = "href";
        final String kStPos = "pos";
        final String kStPlaying = "playing";
        final String kStLastPlaying = "lastPlaying";

        // A JSON error on one player skips only that entry; the root is returned even when empty.
        JSONObject root =new  JSONObject();
        try {
            JSONArray array = new JSONArray();
            foreach(new ILambda() {
                    @Override
                    public void execute(IRdkMediaPlayerManager manager, IRdkMediaPlayer mediaPlayer) {
                        if (mediaPlayer != null) {
                            try {
                                String url = mediaPlayer.getHref();
                                int pos = mediaPlayer.getCurrentPosition();
                                String id = mediaPlayer.getId();
                                JSONObject object = new JSONObject();
                                object.put(kStId, id);
                                object.put(kStHref, url);
                                object.put(kStPos, pos);
                                object.put(kStPlaying, mediaPlayer.isPlaying());
                                // The identity comparison marks at most one entry as last playing.
                                object.put(kStLastPlaying, mediaPlayer == getLastControlledPlayer());
                                array.put(object);
                            }
                            catch (JSONException e) { }
                        }
                    }
                });
            root.put(kStStatus, array);
        }
        catch (JSONException e) { }
        return root;
    }

    @Override
    public String updateStatusString(String statusString, String id, int ms) {
        // A null or empty string is returned unchanged.
        if (!TextUtils.isEmpty(statusString)) {
            try {
                JSONObject rootObject = new JSONObject();
                JSONArray statusArray = new JSONArray();

                JSONObject jsonObject = new JSONObject(statusString);
                JSONArray jsonArray = jsonObject.optJSONArray("mediaStatus");
                // Each object entry is rebuilt with exactly the five known keys, and non-object
                // elements are dropped. Example: entries a at 500 and b at 900, updated with id b
                // and ms 1200, give a at 500 and b at 1200, with missing href becoming "" and
                // flags false.
                for (int i=0 ; i<jsonArray.length(); ++i) {
                    Object ob = jsonArray.opt(i);
                    if (ob instanceof JSONObject) {
                        JSONObject statusObject = (JSONObject)ob;
                        JSONObject createObject = new JSONObject();
                        String target = statusObject.optString("id");
                        createObject.put("id", target);
                        createObject.put("href", statusObject.optString("href"));
                        createObject.put("playing", statusObject.optBoolean("playing"));
                        createObject.put("lastPlaying", statusObject.optBoolean("lastPlaying"));
                        // The array holds the same object, so the pos set below still lands in the
                        // output.
                        statusArray.put(createObject);
                        if (!TextUtils.isEmpty(target) && target.equals(id)) {
                            // ID 一致の時だけ 新しい ms に置き換え
                            createObject.put("pos", ms);
                        }
                        else {
                            // ID が違う場合は、以前の ms を維持
                            createObject.put("pos", statusObject.optInt("pos"));
                        }
                    }
                }
                rootObject.put("mediaStatus", statusArray);
                return rootObject.toString();
            }
            catch (JSONException e) {
                LogHolder.logError();
            }
        }
        // Reached for empty input or when parsing fails, returning the original string.
        return statusString;
    }

    // implements IRdkMediaPlayerManager

    // Status class
    static public class Status implements IStatus {
        boolean bResume;
        boolean bLastPlaying;
        long startPos;
        /**
         * The resume flag comes from the saved playing flag; the position may be -1 when getStatus
         * found none.
         */
        public Status(boolean bResume, boolean bLastPlaying, long pos) {
            this.bResume = bResume;
            this.bLastPlaying = bLastPlaying;
            this.startPos = pos;
        }

        @Override
        public boolean isResume() { return bResume; }

        @Override
        public long startPos() { return startPos; }

        @Override
        public boolean isLastPlaying() { return bLastPlaying; }
    }
}
