package com.draratro.drbd.epubreader2;

import com.draratro.drbd.epubreader2.griffin.GriffinSetting;

import java.util.LinkedList;
import java.util.Locale;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EpubReader setting
 */
public class EpubSetting implements IEpubSetting
{
	private static final String kQuickZoom = "quick_zoom";
	// ------------------------------------------------------------------------
	// member variable
	// ------------------------------------------------------------------------
	/** List of observer */
	private LinkedList<IObserver> mObserverList;

    // default fade length
    private final int kDefaultFadeLength = 1000;

	// ------------------------------------------------------------------------
	// constant variable
	// ------------------------------------------------------------------------
    /** griffin setting */
    private final String kGriffinSetting      = "griffinSetting";
    /** page transition */
    private final String kPageTransition      = "pageTransition";
    /** screen brightness  */
    private final String kScreenBrightness    = "screenBrightness";
    /** enable page turn by volume key */
    private final String kPageTurnByVolumeKey = "pageTurnByVolumeKey";
    /** enable page turn by screen tap */
    private final String kPageTurnByScreenTap = "pageTurnByScreenTap";
    /** master volume */
    private final String kMasterVolume        = "MasterVolume";
    /** auto start */
    private final String kEnableAutoStart     = "enableAutoStart";
    /** fade length */
    private final String kFadeLength          = "fadeLength";
    /** use fit to page */
    private final String kUseFitTopage        = "useFitToPage";
    /** enable magnify */
    private final String kEnableMagnify        = "enableMagnify";

	// ------------------------------------------------------------------------
	// member variable
	// ------------------------------------------------------------------------
    /** content path */
    private String mContentPath;
    /** griffin setting */
    private GriffinSetting mGriffinSetting;
    /** page transition */
    private int mPageTransition;
    /** screen brightness (-1.0F ... auto) */
    private float mScreenBrightness;
    /** enable page turn by volume key */
    private boolean mTurnByVolumeKey;
    /** enable page turn by screen tap */
    private boolean mTurnByScreenTap;
    /** user initiaed master volume value */
    private int mMasterVolume;
    /** enable auto start */
    private boolean bEnableAutoStart;
    /** fade length */
    private int mFadeLength;
    /** if true use fit to page */
    private boolean mUseFitToPage;
    /** if true, magnify is enabled */
    private boolean mEnableMagnify;
    /** if true, quick zoom is enabled */
    private boolean mQuickZoom;

    /**
     * constructor
     * @param json JSONObject
     * @param path content path
     */
    public EpubSetting(JSONObject json, String path)
    {
        // initialize
    	mObserverList = new LinkedList<IObserver>();

    	mContentPath = path;

    	// A null json takes every default, including -1.0F brightness. The observer list and
    	// content path are set beforehand so they hold either way.
    	if (json == null)
    	{
    		// if the argument is null, use default setting
    		setDefaults();
    		return;
    	}

		// A missing or non-object griffinSetting entry falls back to griffin defaults. The
		// remaining keys are still read from json.
		JSONObject po = json.optJSONObject(kGriffinSetting);
		if (po == null)
		{
			mGriffinSetting = GriffinSetting.newInstance();
		}
		else
		{
			mGriffinSetting = GriffinSetting.newInstance(po);
		}

		// optInt returns 0 (none) when the key is absent or not a number.
		mPageTransition = optPageTransition(json.optInt(kPageTransition));
        // A stored object missing screenBrightness gets the -1.0F auto value that setDefaults uses.
        mScreenBrightness = (float)json.optDouble(kScreenBrightness, -1.0);
        mTurnByVolumeKey  = json.optBoolean(kPageTurnByVolumeKey, true);
        mTurnByScreenTap  = json.optBoolean(kPageTurnByScreenTap, true);
        // -1 means no user-chosen master volume, as the getter's documentation states.
        mMasterVolume     = json.optInt(kMasterVolume, -1);
        bEnableAutoStart  = json.optBoolean(kEnableAutoStart, false);
        mFadeLength       = json.optInt(kFadeLength, kDefaultFadeLength);
        mUseFitToPage     = json.optBoolean(kUseFitTopage, false);
        mEnableMagnify    = json.optBoolean(kEnableMagnify, false);
        mQuickZoom    = json.optBoolean(kQuickZoom, false);
    }

    private int optPageTransition(int pt)
    {
    	return pt;
    }

    /**
     * generator
     * @param json JSONObject
     * @return EpubSetting instance
     */
    public static EpubSetting newInstance(
            JSONObject json, String path)
    {
        return new EpubSetting(json, path);
    }

    /**
     * set default setting values
     */
	private void setDefaults()
	{
		mGriffinSetting	  = GriffinSetting.newInstance();
		// 0 is no page transition, and -1.0F brightness means automatic.
		mPageTransition    = 0x00;
		mScreenBrightness  = -1.0F;
		mTurnByVolumeKey   = true;
		mTurnByScreenTap   = true;
		mMasterVolume      = -1;
		bEnableAutoStart   = false;
        mFadeLength        = kDefaultFadeLength;
        mUseFitToPage      = false;
        mEnableMagnify     = false;
        mQuickZoom     = false;
	}

	/**
	 * get auto start setting. true is enable auto start.
	 * @return if true is enable auto start
	 */
	@Override
	public boolean enableAutoStart()
	{
	    return bEnableAutoStart;
	}

    /**
     * getter to enable magnify
     * @return if true magnify is enabled
     */
    @Override
    public boolean enableMagnify()
    {
        return mEnableMagnify;
    }

    @Override
    public void enableQuickZoom(boolean enable)
    {
        mQuickZoom = enable;
    }

	/**
	 * get back ground color
	 * @return color number
	 */
	@Override
	public int getBackground()
	{
	    return mGriffinSetting.background;
	}

	/**
	 * getter of content path
	 * @return content path
	 */
	@Override
	public String getContentPath()
	{
	    return mContentPath;
	}

    /**
     * getter fade length
     * @return fade length
     */
    @Override
    public int getFadeLength()
    {
        return mFadeLength;
    }

	/**
	 * getter of font size ratio
	 * @return size ratio
	 */
	@Override
	public int getFontRatio()
	{
        // The float font size is exposed as a percentage: 1.25F gives 125. The cast truncates, so
        // 1.234F gives 123.
        return (int)(mGriffinSetting.fontSize * 100);
	}

	/**
	 * get line height ratio
	 * @return line height ratio
	 */
	@Override
	public int getLineHeight()
	{
	    return mGriffinSetting.lineHeight;
	}

	/**
	 * get master volume
	 * @return -1 to use default behavior
	 */
	@Override
	public int getMasterVolume()
	{
	    return mMasterVolume;
	}

	/**
	 * show or hide node
	 * @return if true is show
	 */
	@Override
	public boolean getNode()
	{
	    return mGriffinSetting.showNode;
	}

	/**
	 * getter of OMF option mode
	 * @return option mode
	 */
	@Override
	public int getOmfOptionMode()
	{
        return mGriffinSetting.omfOptionMode;
	}

	/**
	 * OMF view option
	 * @return if true is use OMF
	 */
	@Override
	public boolean getOmfView()
	{
	    return mGriffinSetting.useOmfView;
	}

	/**
	 * animation type
	 * @return animation number
	 */
	@Override
	public int getPageTransition()
	{
		int pt = mPageTransition;
		// In OMF view, curl, flip, slide and crossfade (2 to 5) are reported as fade (1), while
		// mPageTransition keeps the user's choice. Turning OMF off later therefore restores the
		// original animation.
		if (mGriffinSetting.useOmfView &&
		        ((pt == 2) || // curl
		         (pt == 3) || // flip
		         (pt == 4) || // slide
		         (pt == 5)))  // crossfade
		{
			return 1;  //fade
		}
		else
		{
			return pt;
		}
	}

	/**
	 * getter of screen brightness
	 * @return value
	 */
	@Override
	public float getScreenBrightness()
	{
	    return mScreenBrightness;
	}

	/**
	 * translate to JSONObject
	 * @return JSONObject
	 */
	@Override
	public JSONObject getSettingObject(int appearance)
	{
	    return mGriffinSetting.toJSONObject(appearance);
	}

	/**
	 * getter of turn by screen tap enable
	 * @return true is enable turn by screen tap
	 */
	@Override
	public boolean getTurnByScreenTap()
	{
	    return mTurnByScreenTap;
	}

	/**
	 * getter of turn by volume key enable
	 * @return true is enable turn by volume key
	 */
	@Override
	public boolean getTurnByVolumeKey()
	{
	    return mTurnByVolumeKey;
	}

    /**
     * getter of parameter string
     * @return parameter string
     */
    @Override
    public String loadingParameter()
    {
        if (null != mGriffinSetting)
        {
            // The dog ear is shown only when GL animation is off. This is refreshed just before
            // serialising so the loading parameter matches the current mode.
            mGriffinSetting.showDogEar = !mGriffinSetting.glAnimationMode;
            return mGriffinSetting.toJSONObject(0).toString();
        }
        // This is reached only when mGriffinSetting is null, which the constructor and setDefaults
        // never leave it as.
        return "";
    }

    /** Notify the update to observers. This must be called after update */
    public void notifyUpdate()
    {
        // notify to all observers
    	for (IObserver o : mObserverList)
    	{
            // Observers get this instance itself, so they see later changes too. Adding or
            // removing an observer from inside this callback would modify the list during
            // iteration.
            o.onConfigurationChanged(this);
    	}
    }

    /** Add a observer */
    public void registerObserver(IObserver observer)
    {
    	// Duplicates are not checked, so an observer registered twice is notified twice.
    	// unregisterObserver removes only one occurrence.
    	mObserverList.add(observer);
    }

	/**
	 * setter of back ground color
	 * @param value color number
	 */
	@Override
	public void setBackground(int value)
	{
	    mGriffinSetting.background = value;
	}

	/**
	 * setter of auto start
	 * @param b wheter auto start is enabled or not
	 */
	@Override
	public void setEnableAutoStart(boolean b)
	{
		bEnableAutoStart = b;
	}

	/**
	 * setter of fade length
	 * @param value fade length
	 */
	@Override
	public void setFadeLength(int value)
	{
		mFadeLength = value;
	}

    /**
     * setter of font size ratio
     * @param ratio value
     */
    @Override
    public void setFontRatio(int ratio)
    {
        // This is the inverse of getFontRatio: 125 gives 1.25F. The round trip can lose precision
        // below 1%.
        mGriffinSetting.fontSize = ratio / 100.0F;
    }

    /**
	 * set line height ratio
	 * @param ratio line height ratio
	 */
	@Override
	public void setLineHeight(int ratio)
	{
	    mGriffinSetting.lineHeight = ratio;
	}

	/**
	 * set master volume
	 * @param volume volume
	 */
	@Override
	public void setMasterVolume(int volume)
	{
	    mMasterVolume = volume;
	}

	/**
	 * set mode that is showing node
	 * @param value if true showing node, false hiding
	 */
	@Override
	public void setNode(boolean value)
	{
	    mGriffinSetting.showNode = value;
	}

	/**
	 * setter of OMF option mode
	 * @param mode
	 */
	@Override
	public void setOmfOptionMode(int mode)
	{
        mGriffinSetting.omfOptionMode = mode;
	}

	/**
	 * setter of mode that is showing OMF view
	 * @param value if true showing OMF view, false not showing.
	 */
	@Override
	public void setOmfView(boolean value)
	{
		// Turning OMF on forces the dog ear on and GL animation off, whatever transition was
		// chosen.
		if (value == true)
		{
			// for OMF
            mGriffinSetting.useOmfView   = true;
            mGriffinSetting.showDogEar   = true;
            mGriffinSetting.glAnimationMode = false;
            // The griffin transition is mapped from the stored user choice: 0 stays 0, and 1 to 5
            // all become 1 (fade). Values outside 0 to 5 leave griffin's pageTransition unchanged.
            switch (mPageTransition)
            {
	            case 0x00: // none
		            mGriffinSetting.pageTransition = 0;
		            break;
	            case 0x01: // fade
		            mGriffinSetting.pageTransition = 1;
		            break;
	            case 0x02: // curl
	            case 0x03: // flip
	            case 0x04: // slide
	            case 0x05: // crossfade
		            mGriffinSetting.pageTransition = 1;
		            break;
            }
		}
		else
		{
			// OFF for OMF
			mGriffinSetting.useOmfView = false;
			// Re-applying the stored transition rebuilds glAnimationMode, showDogEar and the
			// griffin transition that OMF mode overrode. For values 2 to 5 it also sets useOmfView
			// false again.
			setPageTransition(mPageTransition);
		}
	}

	/**
	 * setter of animation ID
	 * @param animation animation ID
	 */
	@Override
	public void setPageTransition(int animation)
	{
		// The raw ID is stored even when it falls outside 0 to 5. In that case the default branch
		// leaves the griffin flags as they were, so the two can disagree.
		mPageTransition = animation;
		switch (animation)
		{
	    	case 0x00: // none
	            mGriffinSetting.showDogEar     = true;
	            mGriffinSetting.glAnimationMode   = false;
	            mGriffinSetting.pageTransition = 0;
	            break;
    	    case 0x01: // fade
	            mGriffinSetting.showDogEar     = true;
	            mGriffinSetting.glAnimationMode   = false;
	            mGriffinSetting.pageTransition = 1;
	            break;
	    	case 0x02: // curl
	            // All GL animations (2 to 5) send griffin transition 2 and switch OMF view off.
	            // They can't be combined with OMF, which is why getPageTransition also maps 2 to 5
	            // down to fade.
	            mGriffinSetting.glAnimationMode   = true;
	            mGriffinSetting.pageTransition = 2;
	            mGriffinSetting.showDogEar     = false;
	            mGriffinSetting.useOmfView        = false;
	            break;
    	    case 0x03: // flip
	            mGriffinSetting.glAnimationMode   = true;
	            mGriffinSetting.pageTransition = 2;
	            mGriffinSetting.showDogEar     = false;
	            mGriffinSetting.useOmfView        = false;
	            break;
	    	case 0x04: // slide
	            mGriffinSetting.glAnimationMode   = true;
	            mGriffinSetting.pageTransition = 2;
	            mGriffinSetting.showDogEar     = false;
	            mGriffinSetting.useOmfView        = false;
	            break;
    	    case 0x05: // crossfade
	            mGriffinSetting.glAnimationMode   = true;
	            mGriffinSetting.pageTransition = 2;
	            mGriffinSetting.showDogEar     = false;
	            mGriffinSetting.useOmfView        = false;
	            break;
        	default:
        		break;
		}
	}

	/**
	 * set screen brightness
	 * @param value screen brightness
	 */
	@Override
	public void setScreenBrightness(float value)
	{
	    mScreenBrightness = value;
	}

	/**
	 * setter of turn by screen enable
	 * @param b is enable turn by screen tap
	 */
	@Override
	public void setTurnByScreenTap(boolean b)
	{
	    mTurnByScreenTap = b;
	}

	/**
	 * setter of turn by volume key enable
	 * @param b is enable turn by volume key
	 */
	@Override
	public void setTurnByVolumeKey(boolean b)
	{
	    mTurnByVolumeKey = b;
	}

	/**
	 * test that should draw bookmark
	 * @return true if drawing bookmark
	 */
	@Override
	public boolean shouldDrawBookmark()
	{
	    // A bookmark is drawn exactly when GL animation mode is on, which is the opposite of
	    // showDogEar after loadingParameter runs.
	    return mGriffinSetting.glAnimationMode;
	}

	/**
	 * serialize to JSONObject
	 * @return JSONObject
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject root = new JSONObject();

        try
        {
            // The griffin block is written first and independently, so a failure there still lets
            // the plain fields below be saved.
            root.put(kGriffinSetting, mGriffinSetting.toJSONObject(0));
        }
        catch (JSONException e)
        {
            e.toString();
            Logger2.log(new Object[0]);
            try
            {
                // The fallback stores a fresh default GriffinSetting object instead of its JSON
                // form.
                root.put(kGriffinSetting, GriffinSetting.newInstance());
            }
            catch (JSONException e1)
            {
                e1.toString();
                Logger2.log(new Object[0]);
            }
        }

		// All plain fields share one try block, so a JSONException on one key skips every key
		// after it. Whatever root already holds is still returned.
		try
        {
	        root.put(kPageTransition, mPageTransition);
	        root.put(kScreenBrightness, mScreenBrightness);
	        root.put(kPageTurnByVolumeKey, mTurnByVolumeKey);
	        root.put(kPageTurnByScreenTap, mTurnByScreenTap);
	        root.put(kMasterVolume, mMasterVolume);
	        root.put(kEnableAutoStart, bEnableAutoStart);
	        root.put(kFadeLength, mFadeLength);
	        root.put(kUseFitTopage, mUseFitToPage);
	        root.put(kEnableMagnify, mEnableMagnify);
	        root.put(kQuickZoom, mQuickZoom);
        }
        catch (JSONException e)
        {
        	e.toString();
        	Logger2.log(new Object[0]);
        }

		return root;
	}

    /**
     * description
     * @return description string
     */
    @Override
    public String toString()
    {
        // Locale.US keeps the decimal separator in brightness as a dot on any device locale.
        // Animation shows the effective transition, not the stored one.
        return String.format(Locale.US,
                "FontSize:%d OMF:%b OmfOptionMode:%d Node:%b " +
                "LineHeight:%d Background:%d Animation:%d " +
                "useGL:%b brightness:%.2f masterVolume:%d",
                getFontRatio(),
                getOmfView(),
                getOmfOptionMode(),
                getNode(),
                getLineHeight(),
                getBackground(),
                getPageTransition(),
                useGL(),
                getScreenBrightness(),
                mMasterVolume
                );
    }

	/**
	 * Unregister observer
	 * @param observer
	 */
	public void unregisterObserver(IObserver observer)
	{
		mObserverList.remove(observer);
	}

	/**
	 * Use fit to page or not
	 * @return true to use fit to page
	 */
	@Override
    public boolean useFitToPage()
    {
        return mUseFitToPage;
    }

    /**
	 * is OpenGL enabled or not
	 * @return OpenGL enabled or not
	 */
	@Override
	public boolean useGL()
	{
	    return mGriffinSetting.glAnimationMode;
	}

    /**
     * setter of magnify enable
     * @param enable
     */
    @Override
    public void enableMagnify(boolean enable)
    {
        mEnableMagnify = enable;
    }

    @Override
    public boolean enableQuickZoom()
    {
        return mQuickZoom;
    }

    /**
     * setter of fit to page
     * @param useFitToPage if true fit to page
     */
    @Override
    public void useFitToPage(boolean useFitToPage)
    {
        mUseFitToPage = useFitToPage;
    }    

}
