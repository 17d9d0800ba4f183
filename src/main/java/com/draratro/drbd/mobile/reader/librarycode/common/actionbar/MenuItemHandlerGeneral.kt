/*
 * Carries out the library action-bar commands. onMenuItemSelected maps an item id to a handler.
 * Each handler looks up the current activity through ReaderApp.getCurrentActivity2 and does
 * nothing when there is none. The handlers start settings, help or notification screens, show
 * dialogs, start a content scan or fetch purchase changes. The scan path branches on storage mode.
 * Without legacy storage it goes through SdScanManager's dialogs. With legacy storage it asks the
 * legacy service over Binder whether permission is held; if not, it requests permission with this
 * object as the callback, and onLegacyViewerServicePermissionIsGranted then shows the same scan
 * dialog.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.activities.GlobalSettingsActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.NotificationActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation
import com.draratro.drbd.mobile.reader.librarycode.fragments.ContentImportDialogFragment
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment
import com.draratro.drbd.mobile.reader.librarycode.interfaces.IRequestLegacyViewerPermissionCallback
import com.draratro.drbd.reader.android.region.RegionSettingsFactory
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import legacyservice.LegacyServiceIf
import legacyservice.LegacyServiceProxy
import app.resources.CancelClickListener
import app.resources.ContentImportClickListener
import app.resources.DeleteOutdatedDialogBuilder
import app.resources.InstanceHolder
import app.resources.ResourceIds
import app.resources.SdScanManager
import app.resources.ViewIds

class MenuItemHandlerGeneral : IRequestLegacyViewerPermissionCallback {

    /**
     * Re-read from region settings on every access under the key "promotion"; nothing is cached.
     */
    private val storePromotionURL: String?
        get() = RegionSettingsFactory.getInstance().getStringValue("promotion")


    /**
     * True only when the user is logged out and the web view has no history; the debug logs report
     * each blocking condition separately.
     */
    private fun isGoToPromotionUrlConditionSatisfied(): Boolean {
        if (ClientConfigMgr.loggedIn()) {
            LogAdapter.debug(TAG, "logged in")
        }
        if (WebViewFragment.hasHistory()) {
            LogAdapter.debug(TAG, "has history: " + WebViewFragment.getCurrentUrl())
        }
        return !ClientConfigMgr.loggedIn() && !WebViewFragment.hasHistory()
    }


    /**
     * The confirmation dialog comes from DeleteOutdatedDialogBuilder wrapped in a
     * DialogBuilderFragment.
     */
    fun onActionItemDeleteOutdatedSelected() {
        val context: AppCompatActivity? = ReaderApp.getCurrentActivity2()
        if (context != null) {
            // Lazily create the shared instance
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = InstanceHolder()
            }

            val tag = "CONFIRM_DELETE_OUTDATED_DIALOG"
            val dialogFragment =
                DialogBuilderFragment.newInstance(DeleteOutdatedDialogBuilder(context))
            val manager = context.getSupportFragmentManager()
            val fragmentTransaction = manager.beginTransaction()
            // Any earlier dialog with the same tag is removed in the same transaction that shows
            // the new one, so at most one confirmation is on screen.
            val oldFragment = manager.findFragmentByTag(tag)
            if (oldFragment != null) {
                fragmentTransaction.remove(oldFragment)
            }
            dialogFragment.show(fragmentTransaction, tag)
        }
    }

    fun onActionItemGlobalSettingsSelected() {
        val context: Context? = ReaderApp.getCurrentActivity2()
        if (context != null) {
            val intent = Intent(context, GlobalSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Starts TutorialActivity in help mode and then logs a show_help analytics event with source
     * "library"; both are skipped without a current activity.
     */
    fun onActionItemHelpSelected() {
        LogAdapter.verbose(TAG, "ActionItem: Showing Help Page")
        val intent = Intent()
        val context: Context? = ReaderApp.getCurrentActivity2()
        if (context != null) {
            intent.setClass(context, TutorialActivity::class.java)
            intent.putExtra(
                "tutorial.type",
                "help"
            )
            context.startActivity(intent)
            val firebaseInstance: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("source", "library")
            firebaseInstance.logEvent("show_help", bundle)
            LogAdapter.verbose(TAG, "FA event: show_help (source=library)")
        }
    }
    fun onActionItemNotificationSelected() {
        val activity: Activity? = ReaderApp.getCurrentActivity2()
        if (activity != null) {
            val intent = Intent(activity, NotificationActivity::class.java)
            intent.putExtra("TAB_TO_DISPLAY", 3)
            activity.startActivity(intent)

            val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            val bundle = Bundle()
            // The analytics source is chosen after the screen is launched, "toolbar(new)" if new
            // notifications exist and "toolbar" otherwise.
            if (NotificationDbOperation.getInstance().hasNewNotifications("")) {
                bundle.putString("source", "toolbar(new)")
                LogAdapter.verbose(TAG, "FA event: show_notification_view (source=toolbar(new))")
            } else {
                bundle.putString("source", "toolbar")
                LogAdapter.verbose(TAG, "FA event: show_notification_view (source=toolbar)")
            }
            firebaseAnalytics.logEvent("show_notification_view", bundle)
        } else {
            LogAdapter.warn(TAG, "context is null. So skip launch webstore view.")
        }
    }

    fun onActionItemScanSelected() {
        val activity: AppCompatActivity? = ReaderApp.getCurrentActivity2()
        // The non-legacy branch runs for any current activity; the legacy branch below acts only
        // for a SonyActivity, so legacy storage with another activity does nothing.
        if (!StorageUtil.isLegacyStorage(activity)) {
            val scanManager = SdScanManager.getInstance()
            // The current activity is fetched again and asserted non-null here.
            val currentActivity = ReaderApp.getCurrentActivity2()!!
            val treePending = scanManager.dropboxImportPending
            // A pending Dropbox import or a running scan helper leads to a cancel-confirmation
            // dialog whose OK goes to ContentImportClickListener. In the else branch treePending
            // is therefore always false.
            if (treePending || scanManager.scanHelperRunning) {
                val builder = AlertDialog.Builder(currentActivity)
                builder.setMessage(ResourceIds.STR_MSG_SCAN_DIALOG_CANCEL)
                    .setTitle(ResourceIds.STR_SCAN_STORAGE)
                    .setCancelable(true)
                    .setPositiveButton(
                        ResourceIds.STR_OK,
                        ContentImportClickListener(
                            scanManager,
                            currentActivity
                        )
                    )
                    .setNegativeButton(ResourceIds.STR_CANCEL, CancelClickListener())
                val dialog: AlertDialog = builder.create()
                dialog.show()
            } else {
                val scanDialog =
                    ContentImportDialogFragment(scanManager, treePending)
                scanDialog.show(
                    currentActivity.getSupportFragmentManager(),
                    "ContentImportDialogFragment"
                )
            }
        } else if (activity is SonyActivity) {
            val serviceIf: LegacyServiceIf? = activity.getLegacyServiceIf()
            // A RemoteException from the service counts as permission not granted.
            val permissionGranted = try {
                hasPermission(serviceIf)
            } catch (re: RemoteException) {
                false
            }
            if (permissionGranted) {
                SdScanManager.getInstance().showScanDialog()
            } else {
                LogAdapter.debug(
                    TAG,
                    "request LegacyViewerPermissions because runtime permission is NOT granted"
                )
                // Passing this as the callback routes a later grant to
                // onLegacyViewerServicePermissionIsGranted.
                activity.requestLegacyViewerPermissions(this)
            }
        }
    }


    /**
     * Performs the service call by hand on the proxy's remote binder. It writes the interface
     * token, sends transaction code 1 synchronously (flags 0), lets readException rethrow any
     * exception the service reported, then reads an int where nonzero means granted. A null
     * service returns false. A service that is not a LegacyServiceProxy fails the cast with
     * ClassCastException.
     */
    private fun hasPermission(serviceIf: LegacyServiceIf?): Boolean {
        if (serviceIf == null) {
            LogAdapter.debug(TAG, "couldn't get serviceIf")
            return false
        }
        val stubP: LegacyServiceProxy = serviceIf as LegacyServiceProxy
        val _data = Parcel.obtain()
        val _reply = Parcel.obtain()
        val _result: Boolean
        try {
            _data.writeInterfaceToken("com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService")

            stubP.remote.transact(1, _data, _reply, 0)
            _reply.readException()
            _result = _reply.readInt() != 0
        } finally {
            _reply.recycle()
            _data.recycle()
        }
        return _result
    }

    /**
     * Granted after a request leads to the same scan dialog as the already-granted path.
     */
    override fun onLegacyViewerServicePermissionIsGranted() {
        SdScanManager.getInstance().showScanDialog()
    }


    /**
     * Runs the delta entitlement fetch only when the current activity is a SonyActivity.
     */
    fun onActionItemSyncPurchasesSelected() {
        val activity: AppCompatActivity? = ReaderApp.getCurrentActivity2()
        if (activity is SonyActivity) {
            SdScanManager.runDeltaEntitlementFetch2(activity)
        }
    }


    /**
     * A null item fails the !! check. Unmatched ids, including any notification item, fall
     * through, and the result is 0 in every case.
     */
    fun onMenuItemSelected(item: MenuItem?): Int {
        LogAdapter.debug(TAG, "onMenuItemSelected: " + item!!.title)

        val id: Int = item.itemId
        if (id == ViewIds.actionbar_refresh) {
            onActionItemSyncPurchasesSelected()
        } else if (id == ViewIds.actionbar_scan) {
            onActionItemScanSelected()
        } else if (id == ViewIds.actionbar_delete_outdated) {
            onActionItemDeleteOutdatedSelected()
        } else if (id == ViewIds.actionbar_preference) {
            onActionItemGlobalSettingsSelected()
        } else if (id == ViewIds.actionbar_help) {
            onActionItemHelpSelected()
        }
        return 0
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for every message here.
         */
        private val TAG: String = MenuItemHandlerGeneral::class.java.getSimpleName()
    }
}
