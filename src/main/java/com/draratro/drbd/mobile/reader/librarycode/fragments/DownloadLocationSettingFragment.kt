/*
 * Shows a settings screen where the user picks internal or external download storage, kept as an
 * int preference under "download_location_key". onCreateView calls super first and relies on the
 * base class's localInflater. It then inflates the layout, sets up the toolbar and syncs the radio
 * group with the stored preference. The radio group writes each new choice straight back to the
 * preference, so there is no save step. An attention message is switched to its scoped-storage
 * text when StorageUtil.isLegacyStorage returns false.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.draratro.drbd.reader.AppModule.AppPreferencesIf
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import app.library.LargeScreenHelper
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds

class DownloadLocationSettingFragment : GlobalSettingsBaseFragment() {

    /**
     * Runs at construction, before any view exists, so the screen's title resource is registered
     * with the base class up front.
     */
    init {
        setResourceId(ResourceIds.STR_DL_LOCATION)
    }

    private fun initView(view: View) {
        val rgDownloadLocation = view.findViewById<RadioGroup>(ViewIds.downloadlocation_radio_group)!!

        // 0 = internal storage, 1 = external storage
        val type =
            AppPreferencesIf.getInstance().getIntValue("download_location_key")

        // Only a stored 0 selects internal; any other value, such as 1 or an unexpected 5, selects
        // the external button.
        if (type == 0) {
            rgDownloadLocation.check(ViewIds.downloadlocation_radio_internal)
        } else {
            rgDownloadLocation.check(ViewIds.downloadlocation_radio_external)
        }
        
        // The listener is attached after the initial check() above, so syncing the UI to the
        // stored value does not write the preference again.
        rgDownloadLocation.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == ViewIds.downloadlocation_radio_internal) {
                AppPreferencesIf.getInstance().setIntValue(
                    "download_location_key",
                    0
                )
            } else {
                // Every checked id other than the internal button's stores 1.
                AppPreferencesIf.getInstance().setIntValue(
                    "download_location_key",
                    1
                )
            }
        }
        val timerToast = view.findViewById<TextView>(ViewIds.downloadlocation_attention)
        // The attention view is optional in the layout; when it is absent, the text swap is
        // skipped.
        if (timerToast != null) {
            // When StorageUtil.isLegacyStorage returns false the layout's default attention text is replaced by the
            // scoped-storage variant.
            if (!StorageUtil.isLegacyStorage(context)) {
                timerToast.setText(ResourceIds.STR_DL_LOC_ATTENTION_SCOPED)
            }
        }
    }

    private fun setupToolbar(view: View) {
        // The host must be an AppCompatActivity; the cast throws ClassCastException otherwise.
        val activity = activity as AppCompatActivity
        val mToolbar: Toolbar? = view.findViewById(ViewIds.toolBar)
        if (mToolbar != null) {
            mToolbar.setTitle(ResourceIds.STR_DL_LOCATION)

            LargeScreenHelper.configureToolbar(activity, mToolbar)
            activity.setSupportActionBar(mToolbar)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        LogAdapter.verbose(TAG, "onCreateView: $inflater, $container, $savedInstanceState")
        super.onCreateView(inflater, container, savedInstanceState)

        // Read only after super.onCreateView has run; when it is still null, the fragment returns
        // no view at all.
        val localInflater = this.localInflater
        if (localInflater == null) {
            LogAdapter.error(TAG, "mLocalInflater not created. Need to call super")
            return null
        }

        // Because the parent is null, the root element's layout attributes are not resolved
        // against container.
        val rootView = localInflater.inflate(LayoutIds.global_settings_download_location_fragment, null)

        // Both helpers look up views inside rootView, so they must run after inflation.
        setupToolbar(rootView)
        initView(rootView)
        
        return rootView
    }

    companion object {
        private val TAG = DownloadLocationSettingFragment::class.java.simpleName
    }
}
