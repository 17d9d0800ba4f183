/*
 * Builds a settings panel for one open book and writes each change into the book's stored setting
 * object. The content path and mode come from the fragment arguments and pick the setting through
 * the application's package manager. setupViews then shows either a reduced panel (page transition
 * only) or the full text panel (separator line, line spacing, background, font size, transition),
 * and always the brightness, volume-key and media auto-start controls. Most changes go through
 * applySetting, which notifies the setting, tells the settings feature once onReady has supplied
 * it, and saves. A tap on the backdrop, the Back key or onPause all end the panel once through
 * dismiss.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.library.LargeScreenHelper;
import app.resources.ColorResources;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IReaderActivity;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.ISettingsFeature;
import com.draratro.drbd.epubreader2.ISettingsUX;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Fragment that is also the ISettingsUX the settings feature talks to, and a key listener so that
 * Back can close it.
 */
public class SettingsFragment extends Fragment implements ISettingsUX, View.OnKeyListener {

    /**
     * Key used to look up the book's package, and through it the setting object, on every call to
     * getEpubSetting.
     */
    public String contentPath;
    /**
     * Read from the arguments in onCreate; any value other than 0 selects the reduced panel in
     * setupViews.
     */
    public int settingMode = 0;

    public ISettingsFeature settingsFeature;
    public IReaderKitActivity readerActivity;
    public CheckBox pageSeparationCheckBox, volumeKeysCheckBox, autoStartCheckBox, brightnessCheckBox;
    public Spinner lineSpacingSpinner, backgroundSpinner, transitionSpinner;
    public CheckBox largerFontsCheckBox;
    public DotIndicator fontIndicator;
    public SeekBar brightnessSeekBar;
    /**
     * Manual brightness as a fraction of the seek bar maximum, for example 0.4 for progress 40 of
     * 100; the listeners keep it at 0.05 or more.
     */
    public float screenBrightness = 0f;
    public boolean useSystemBrightness = true;
    /**
     * Set on the first dismiss so that later calls from the backdrop, Back or onPause do nothing
     * more.
     */
    public boolean dismissed = false;

    /**
     * Font size steps as percentages; the font indicator position is an index into this array, and
     * with larger fonts on each value is doubled before it is stored.
     */
    public final int[] fontRatios = {86, 96, 104, 116, 131, 147, 175, 219};
    public boolean largerFonts = false;

    /**
     * Common path for a changed value: the setting is notified first, then the feature (if onReady
     * has run) applies it, then it is saved.
     */
    private void applySetting(){
        getEpubSetting().notifyUpdate();
        if (settingsFeature != null) {
            settingsFeature.applySettings();
        }
        this.saveSettings();
    }

    /**
     * Assumes the application object implements IReaderApplication; the cast fails otherwise.
     */
    private IReaderApplication getApplication(){
        return (IReaderApplication)getActivity().getApplicationContext();
    }

    /**
     * Returns null when no package is registered for contentPath; the callers here use the result
     * directly, so the package must be loaded before the view is built.
     */
    private IEpubSetting getEpubSetting(){
        IEpubPackage epubPackage = getApplication().getEpubPackageManager().getEpubPackage(contentPath);
        if (epubPackage != null)
            return epubPackage.getSetting();
        return null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String contentPath, int settingFor ) {
        // Values go into the arguments Bundle rather than fields so that a fragment re-created by
        // the system can read them again in onCreate.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("content_path", contentPath);
        args.putInt("setting_mode", settingFor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // readerActivity stays null when the host does not implement IReaderKitActivity, and
        // setupViews then falls back to the reduced panel.
        if(context instanceof IReaderKitActivity){
            this.readerActivity = (IReaderKitActivity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments contentPath stays null and settingMode keeps 0.
        if (getArguments() != null) {
            contentPath = getArguments().getString("content_path");
            settingMode = getArguments().getInt("setting_mode", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The setting is fetched once here; every listener built in setupViews captures this same
        // object.
        setupViews(view, getEpubSetting());
        // The backdrop outside the panel closes it on a tap.
        view.findViewById(ViewIds.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The setting is saved here and again inside dismiss through finishSettings; if dismiss
        // already ran, only this save happens.
        saveSettings();
        dismiss();
    }

    @Override
    public void onReady(ISettingsFeature feature) {
        // Until this is called, applySetting and finishSettings skip the feature and only save.
        this.settingsFeature = feature;
    }

    @Override
    public void onCompleted() {
    }

    private void saveSettings(){
        // Passes whatever getEpubSetting returns, including null, to the application for storage.
        IEpubSetting setting = getEpubSetting();
        getApplication().saveSetting(setting);
    }

    /**
     * Builds every control from the stored setting and attaches listeners that write back into
     * that same object.
     */
    private void setupViews(View view, final IEpubSetting epubSetting) {
        // The reduced panel is used for a nonzero mode, a missing reader activity or fixed-layout
        // content; there only the transition row may stay visible.
        if (settingMode != 0 || this.readerActivity == null || this.readerActivity.isFixedContent()) {
            //user can control the following setting only when text
            // and "text modes are available"
            view.findViewById(ViewIds.ll_font_size).setVisibility(View.GONE);
            view.findViewById(ViewIds.ll_page_background).setVisibility(View.GONE);
            view.findViewById(ViewIds.rl_line_height).setVisibility(View.GONE);
            view.findViewById(ViewIds.rl_page_seperation).setVisibility(View.GONE);
            // Webtoon content hides the transition row too, so the reduced panel keeps only the
            // shared controls below.
            if (this.readerActivity != null && this.readerActivity.isWebtoonContent()) {
                //As far as webtoon mode is concerned,
                //hide other options since they are not applicable
                view.findViewById(ViewIds.ll_page_transition).setVisibility(View.GONE);
            } else {//other genres will still show settings.
                View v = view.findViewById(ViewIds.spinner_transition);
                if (v instanceof Spinner) {
                    // Negative values mark the OMF view entries: -1 is the horizontal list, -2 the
                    // vertical list; 0 to 2 are ordinary page transitions.
                    final OptionAdapter.Option transitionOptions[] = {
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_OFF, 0),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_SLIDE, 1),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_PEEL, 2),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_HSCROLL, -1),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_VSCROLL, -2)

                    };
                    // The landscape list has no fifth row, and its horizontal-scroll entry carries
                    // -1, as in portrait. Picking it therefore stores OMF list mode 0.
                    final OptionAdapter.Option transitionOptions1[] = {
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_OFF, 0),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_SLIDE, 1),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_PEEL, 2),
                            new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_HSCROLL, -1),

                    };
                    // Orientation is read once, when the view is built; the listener below uses
                    // this captured value to pick the matching option array.
                    boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    v = view.findViewById(ViewIds.spinner_transition);
                    if (v instanceof Spinner) {
                        if (isPortrait) {
                            ((Spinner) v).setAdapter(new OptionAdapter(this.getContext(), transitionOptions));
                        } else {
                            ((Spinner) v).setAdapter(new OptionAdapter(this.getContext(), transitionOptions1));
                        }
                        transitionSpinner = (Spinner) v;
                        // An OMF view in portrait shows row 4 when the stored list mode is nonzero
                        // and row 3 otherwise; landscape has only row 3.
                        if (epubSetting.getOmfView()) {
                            if (isPortrait) {
                                transitionSpinner.setSelection(epubSetting.getOmfOptionMode() != 0 ? 4 : 3);
                            } else {
                                transitionSpinner.setSelection(3);
                            }

                        } else {
                            // Transitions 0 to 2 map to the row with the same index; any other
                            // value leaves the spinner's default row.
                            switch (epubSetting.getPageTransition()) {
                                case 0:
                                    transitionSpinner.setSelection(0);
                                    break;
                                case 1:
                                    transitionSpinner.setSelection(1);
                                    break;
                                case 2:
                                    transitionSpinner.setSelection(2);
                                    break;
                            }
                        }
                        final boolean orientation = isPortrait;
                        // There is no comparison with the stored values here, so each selection
                        // callback rewrites and saves the setting.
                        transitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                OptionAdapter.Option opAdp[] = orientation ? transitionOptions : transitionOptions1;
                                int r = opAdp[position].value;
                                boolean isOmf = false;
                                int listMode = 0;
                                // A value of 0 or more is stored as is with the OMF view off.
                                if (r >= 0) {
                                } else {
                                    isOmf = true;
                                    // For example, portrait row 4 gives -2, so isOmf is true,
                                    // listMode becomes 1, and the page transition is forced to 1.
                                    switch (r) {
                                        case -1:
                                            listMode = 0;
                                            break;
                                        case -2:
                                            listMode = 1;
                                            break;
                                    }
                                    r = 1;
                                }
                                // The landscape list has one OMF row, so showing it for a stored
                                // OMF view keeps the stored list mode.
                                boolean keepListMode = !orientation && epubSetting.getOmfView();
                                // The OMF flag is overwritten only after keepListMode has read the
                                // stored one.
                                epubSetting.setOmfView(isOmf);
                                epubSetting.setPageTransition(r);
                                if (isOmf && !keepListMode) {
                                    epubSetting.setOmfOptionMode(listMode);
                                }
                                applySetting();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                }
            }
        }
        else {
            // The page separator checkbox reflects and writes the setting's node flag.
            View v = view.findViewById(ViewIds.checkbox_use_page_separation_line);
            if (v instanceof CheckBox) {
                pageSeparationCheckBox = (CheckBox) v;
                pageSeparationCheckBox.setChecked(epubSetting.getNode());

                pageSeparationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        epubSetting.setNode(isChecked);
                        applySetting();
                    }
                });
            }
            {
                v = view.findViewById(ViewIds.spinner_line_spacing);
                if (v instanceof Spinner) {
                    final OptionAdapter.Option options[] = {
                            new OptionAdapter.Option(this.getContext(), ResourceIds.STR_SETTINGS_DEFAULT, 0),
                            new OptionAdapter.Option(this.getContext(), ResourceIds.STR_LINE_HEIGHT_LOOSE, 1)
                    };
                    ((Spinner) v).setAdapter(new OptionAdapter(this.getContext(), options));
                    lineSpacingSpinner = (Spinner) v;

                    // Line heights 0 and 1 map to the row with the same index; other values keep
                    // the default row.
                    switch (epubSetting.getLineHeight()) {
                        case 0:
                            lineSpacingSpinner.setSelection(0);
                            break;
                        case 1:
                            lineSpacingSpinner.setSelection(1);
                            break;

                    }
                    lineSpacingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The equality test means the selection callback for the row already
                            // shown does not rewrite or save anything.
                            if (options[position].value != epubSetting.getLineHeight()) {
                                epubSetting.setLineHeight(options[position].value);
                                applySetting();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            v = view.findViewById(ViewIds.spinner_background);
            if (v instanceof Spinner) {
                final OptionAdapter.Option options[] = {
                        new OptionAdapter.Option(this.getContext(), ResourceIds.STR_BACKGROUND_DAY, 0),
                        new OptionAdapter.Option(this.getContext(), ResourceIds.STR_BACKGROUND_NIGHT, 1),
                        new OptionAdapter.Option(this.getContext(), ResourceIds.STR_BACKGROUND_PAPER, 2)
                };
                ((Spinner) v).setAdapter(new OptionAdapter(this.getContext(), options));
                backgroundSpinner = (Spinner) v;

                // Backgrounds 0 to 2 map directly to rows; the listener below saves only when the
                // value actually changes.
                switch (epubSetting.getBackground()) {
                    case 0:
                        backgroundSpinner.setSelection(0);
                        break;
                    case 1:
                        backgroundSpinner.setSelection(1);
                        break;
                    case 2:
                        backgroundSpinner.setSelection(2);
                        break;
                }
                backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (options[position].value != epubSetting.getBackground()) {
                            epubSetting.setBackground(options[position].value);
                            applySetting();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Larger fonts are offered only on large screens; elsewhere the stored preference is
            // ignored and the factor stays 1.
            boolean largerFontsAvailable = LargeScreenHelper.isLargeScreen(getActivity());
            if(largerFontsAvailable) {
                largerFonts = AppPreferencesIf.getInstance().getBoolValue("use_larger_fonts", false);
            }
            else{
                largerFonts = false;
            }
            v = view.findViewById(ViewIds.font_indicator);
            if( v instanceof DotIndicator){
                fontIndicator = (DotIndicator)v;
                // One dot per entry in fontRatios, eight in all.
                fontIndicator.setCounts(fontRatios.length);
                int font_size_ratio_prev = epubSetting.getFontRatio();
                // Picks the first step whose ratio (doubled when larger fonts are on) is at least
                // the stored ratio; for example, a stored 110 without larger fonts skips 86, 96
                // and 104 and selects index 3 (116). A stored ratio above every step leaves the
                // indicator's own default position.
                for(int i = 0; i < fontRatios.length; i++) {
                    if(font_size_ratio_prev <= fontRatios[i]*(largerFonts?2:1)) {
                        fontIndicator.setSelectedPosition(i);
                        break;
                    }
                }
            }
            // The buttons get listeners only when the indicator exists, because both handlers read
            // its position.
            v = view.findViewById(ViewIds.decrease_font_size);
            if( fontIndicator != null && v instanceof Button){
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current = fontIndicator.getSelectedPosition();
                        int newPos = current - 1;
                        // At position 0 the tap is ignored, so the ratio never goes below the
                        // first step.
                        if (newPos >= 0) {
                            fontIndicator.setSelectedPosition(newPos);
                            // For example, moving from index 3 to 2 stores 104, or 208 with larger
                            // fonts on.
                            int font_size_ratio = fontRatios[newPos]*(largerFonts?2:1);
                            epubSetting.setFontRatio(font_size_ratio);
                            applySetting();
                            updateFontSizeButton(view);
                        }
                    }
                });
            }
            v = view.findViewById(ViewIds.increase_font_size);
            if( fontIndicator != null && v instanceof Button){
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current = fontIndicator.getSelectedPosition();
                        int newPos = current + 1;
                        // At the last index the tap is ignored, so the stored ratio never passes
                        // 175 (350 with larger fonts).
                        if(newPos < fontRatios.length) {
                            fontIndicator.setSelectedPosition(newPos);
                            int font_size_ratio = fontRatios[newPos]*(largerFonts?2:1);
                            epubSetting.setFontRatio(font_size_ratio);
                            applySetting();
                            updateFontSizeButton(view);
                        }
                    }
                });
            }

            v = view.findViewById(ViewIds.checkbox_larger_fonts);
            if( v instanceof  CheckBox){
                //additional scale ratio will be scaled by 2
                if (largerFontsAvailable) {
                    largerFontsCheckBox = (CheckBox) v;
                    largerFontsCheckBox.setChecked(largerFonts);

                    largerFontsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The field is updated first because the ratio just below reads it;
                            // for example, at index 2 checking the box stores 208, unchecking it
                            // stores 104.
                            largerFonts = isChecked;
                            int current = fontIndicator.getSelectedPosition();
                            int font_size_ratio = fontRatios[current]*(largerFonts?2:1);
                            epubSetting.setFontRatio(font_size_ratio);
                            applySetting();

                            // The choice is a global preference, read again the next time the
                            // panel is built.
                            AppPreferencesIf.getInstance().setBoolValue("use_larger_fonts", largerFonts);

                            updateFontSizeButton(view);
                        }
                    });
                } else {   // because this small-screen, we will hide the checkbox UI.
                    View panel = view.findViewById(ViewIds.use_larger_fonts_panel);
                    if (panel != null) {
                        panel.setVisibility(View.GONE);
                    }
                }
            }
            // Refresh the enabled look of the font size buttons
            updateFontSizeButton(view);

            // In the full panel the transition spinner offers only the three page effects, with no
            // OMF rows.
            v = view.findViewById(ViewIds.spinner_transition);
            if (v instanceof Spinner) {
                transitionSpinner = (Spinner) v;
                final OptionAdapter.Option transitionOptions[] = {
                        new OptionAdapter.Option(getContext(), ResourceIds.STR_OFF, 0),
                        new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_SLIDE, 1),
                        new OptionAdapter.Option(getContext(), ResourceIds.STR_PAGING_EFFECT_PEEL, 2)
                };

                transitionSpinner.setAdapter(new OptionAdapter(this.getContext(), transitionOptions));
                switch (epubSetting.getPageTransition()) {
                    case 0:
                        transitionSpinner.setSelection(0);
                        break;
                    case 1:
                        transitionSpinner.setSelection(1);
                        break;
                    case 2:
                        transitionSpinner.setSelection(2);
                        break;
                }
                transitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View currentView, int position, long id) {
                        // Picking an effect different from the stored one also switches the OMF
                        // view off.
                        if (transitionOptions[position].value != epubSetting.getPageTransition()) {
                            epubSetting.setPageTransition(transitionOptions[position].value);
                            epubSetting.setOmfView(false);
                            applySetting();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }   //end of else

        {
            View v = view.findViewById(ViewIds.seekBar_brightness);
            if (v instanceof SeekBar) {
                brightnessSeekBar = (SeekBar) v;
                // With a maximum of 100 the progress is a percentage, and dividing it by the
                // maximum gives the brightness fraction.
                brightnessSeekBar.setMax(100); // default for seekbar is 100
                brightnessSeekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {

                                // Progress is clamped to at least 5, so manual brightness never
                                // falls below 0.05 and the screen cannot go fully dark.
                                if (progress <= 5) {
                                    progress = 5;
                                }

                                // While system brightness is checked, moving the bar changes
                                // neither the fraction nor the setting.
                                if (!brightnessCheckBox.isChecked()) {
                                    screenBrightness = (float) progress
                                            / brightnessSeekBar.getMax();
                                    epubSetting.setScreenBrightness(screenBrightness);
                                }

                                // Applies the brightness to the window at once; the value is saved
                                // later, on pause, dismiss or a checkbox change.
                                updateBrightness();
                            }
                        });
            }
        }
        View v = view.findViewById(ViewIds.checkbox_brightness);

        if (v instanceof CheckBox) {
            brightnessCheckBox = (CheckBox) v;
            // Both the last manual fraction and the system-brightness choice come from
            // ReaderKitSettingUtil, not from the book's setting.
            screenBrightness = ReaderKitSettingUtil.getScreenBrightness();

            useSystemBrightness = ReaderKitSettingUtil.useSystemScreenSetting();
            // Converts the fraction to bar progress, for example 0.4 times 100 gives 40.
            brightnessSeekBar
                    .setProgress((int) (brightnessSeekBar.getMax() * screenBrightness));

            if (useSystemBrightness) {
                // -1 in the setting stands for following the system brightness, matching the
                // window value set in updateBrightness.
                epubSetting.setScreenBrightness(-1f);

                brightnessCheckBox.setChecked(true);
                if (brightnessSeekBar != null) {
                    brightnessSeekBar.setEnabled(false);
                }
            } else {
                epubSetting.setScreenBrightness(screenBrightness);
                brightnessCheckBox.setChecked(false);
                if (brightnessSeekBar != null) {
                    brightnessSeekBar.setEnabled(true);
                }
            }

            brightnessCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean useSystemBrightnessNew) {

                            // Switching back to manual restores the bar from the last fraction so
                            // that bar and screen agree.
                            if (useSystemBrightnessNew) {
                                epubSetting.setScreenBrightness(-1f);

                                useSystemBrightness = true;
                                if (brightnessSeekBar != null) {
                                    brightnessSeekBar.setEnabled(false);
                                }
                            } else {
                                epubSetting.setScreenBrightness(screenBrightness);
                                useSystemBrightness = false;
                                if (brightnessSeekBar != null) {
                                    brightnessSeekBar.setProgress((int) (brightnessSeekBar
                                            .getMax() * screenBrightness));
                                    brightnessSeekBar.setEnabled(true);
                                }
                            }

                            updateBrightness();

                            // Saves directly rather than through applySetting, so the setting's
                            // notifyUpdate and the feature's applySettings are not called for this
                            // change.
                            saveSettings();

                        }
                    });

            // Applies the loaded brightness to the window as soon as the panel opens.
            updateBrightness();
        }
        v = view.findViewById(ViewIds.checkbox_page_turn_by_volume_keys);
        if( v instanceof CheckBox){
            volumeKeysCheckBox = (CheckBox) v;
            volumeKeysCheckBox.setChecked(epubSetting.getTurnByVolumeKey());
            volumeKeysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only written into the setting; it is stored by the next save, on pause or
                    // dismiss.
                    epubSetting.setTurnByVolumeKey(isChecked);
                }
            });
        }
        v = view.findViewById(ViewIds.checkbox_media_autostart);
        if( v instanceof CheckBox) {
            autoStartCheckBox = (CheckBox) v;
            autoStartCheckBox.setChecked(epubSetting.enableAutoStart());
            autoStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Like the volume-key flag, this change is stored only by a later save.
                    epubSetting.setEnableAutoStart(isChecked);
                }
            });
        }
    }

    /**
     * A window brightness of -1 is the platform's value for no override, so the screen follows the
     * system level; otherwise the manual fraction is applied to this activity's window only.
     */
    private void updateBrightness() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

        lp.screenBrightness = useSystemBrightness ? -1f : screenBrightness;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Restyles the font size buttons for the current indicator position.
     */
    private void updateFontSizeButton(View view) {
        Button decreaseFontButton = (Button)view.findViewById(ViewIds.decrease_font_size);
        Button increaseFontButton = (Button)view.findViewById(ViewIds.increase_font_size);

        int currentPos = fontIndicator.getSelectedPosition();
        // Only one branch runs, so at position 0 just the decrease button is restyled, at the last
        // position just the increase button, and in between both get the normal colours.
        if(currentPos == 0) {
            decreaseFontButton.setBackgroundColor(getResources().getColor(ColorResources.ColorBkgndFontBtnIndicatorDisabled));
            decreaseFontButton.setTextColor(getResources().getColor(ColorResources.color_light_gray));
        } else if(currentPos == fontRatios.length - 1) {
            increaseFontButton.setBackgroundColor(getResources().getColor(ColorResources.ColorBkgndFontBtnIndicatorDisabled));
            increaseFontButton.setTextColor(getResources().getColor(ColorResources.color_light_gray));
        } else {
            decreaseFontButton.setBackgroundColor(getResources().getColor(ColorResources.ColorBkgndFontBtnIndicator));
            decreaseFontButton.setTextColor(getResources().getColor(ColorResources.black));

            increaseFontButton.setBackgroundColor(getResources().getColor(ColorResources.ColorBkgndFontBtnIndicator));
            increaseFontButton.setTextColor(getResources().getColor(ColorResources.black));

        }
    }

    public void dismiss() {
        // The flag makes every call after the first do nothing.
        if (!dismissed) {
            dismissed = true;
            this.finishSettings();
            // The host is told to hide the settings only when it implements IReaderActivity.
            if( getActivity() instanceof IReaderActivity)
                ((IReaderActivity)getActivity()).showSettings(false);
        }
    }

    public void finishSettings() {
        // Saves before the feature's finishSettings runs.
        saveSettings();
        if (settingsFeature != null) {
            settingsFeature.finishSettings(this);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Back is consumed on key down so that its key up reaches this listener, and the panel
        // closes on key up; any other key or action is passed on by returning false.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    default:
                        return false;

                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        return true;

                    default:
                        return false;
                }
        }
        return false;
    }

}
