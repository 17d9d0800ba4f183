/*
 * Base activity that binds to the legacy viewer's metadata service from onStart, registers itself
 * with ClientConfigMgr between onResume and onPause, and completes two request flows in
 * onActivityResult. Each request stores a callback and launches another activity; the
 * document-tree result hands the chosen folder to SonyActivityCopyTask on a worker thread. The
 * static contentImportCanceled flag ties cancelContentImport, the walk in processFile and the copy
 * task together.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.DocumentsContract
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.interfaces.IRequestLegacyViewerPermissionCallback
import com.draratro.drbd.mobile.reader.librarycode.interfaces.IRequestOpenDocumentTreeCallback
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf
import com.draratro.drbd.reader.android.util.LogAdapter
import legacyservice.LegacyServiceIf
import legacyservice.LegacyServiceProxy
import app.resources.ReaderConstants

open class SonyActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun debugDumpLoginState(tag: String?) {
            val loggedIn = ClientConfigMgr.loggedIn()
            val authType = AppNetworkPreferencesIf.getInstance().getStringValue("authType")
            if (loggedIn) {
                LogAdapter.debug(tag, "@@@ user is logged-in.     authType : " + authType)
            } else {
                LogAdapter.debug(tag, "@@@ user is not logged-in. authType : " + authType)
            }
        }

        /**
         * Process-wide flag shared by every instance: cancelContentImport sets it, processFile
         * stops walking on it, and SonyActivityCopyTask reports it and sets it back to false.
         */
        @JvmField
        var contentImportCanceled = false



        /**
         * Non-recursive walk: since mRecursive is false, directories are handed to the lambda like
         * files, so a tree holding a.epub and a folder sub yields two onProcess calls and nothing
         * inside sub is visited.
         */
        @JvmStatic
        fun processAll(dir: Array<DocumentFile>, lambda: ILambda) {
            processFile(dir, false, lambda)
        }

        private fun processFile(
            dir: Array<DocumentFile>,
            mRecursive: Boolean,
            lambda: ILambda
        ) {
            for (df in dir) {
                if (contentImportCanceled) {
                    LogAdapter.debug("SonyActivity", "content import is canceled. processFile function exists.")
                    break
                }

                if (df.isDirectory && mRecursive) {
                    processFile(df.listFiles(), true, lambda)
                } else {
                    lambda.onProcess(df)
                }
            }
        }
    }

    /**
     * Callback invoked for each processed document file.
     */
    interface ILambda {
        fun onProcess(f: DocumentFile)
    }

    /**
     * Fixed to true, so onResume always shows the support action bar when one exists.
     */
    val showActionBar: Boolean = true

    /**
     * startLegacyViewerService sets the package on this shared instance itself rather than on a
     * copy, so the change stays on the field for later readers.
     */
    val legacyServiceIntent: Intent = Intent(ReaderConstants.getLegacyMetadataService)
    var legacyService: LegacyServiceIf? = null

    private val legacyServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // use the local binder interface if present, otherwise wrap the remote binder
            legacyService = if (service == null) {
                null
            } else {
                val localInterface = service.queryLocalInterface(
                    "com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService"
                )
                // queryLocalInterface returns an object only when the binder lives in this
                // process; a binder from another process gives null and is wrapped in
                // LegacyServiceProxy.
                if (localInterface is LegacyServiceIf) {
                    localInterface
                } else {
                    val proxy = LegacyServiceProxy()
                    proxy.remote = service
                    proxy
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            legacyService = null
        }
    }

    /**
     * Null before the connection completes, after a disconnect, or when the legacy viewer package
     * is not installed.
     */
    fun getLegacyServiceIf(): LegacyServiceIf? {
        return legacyService
    }

    fun cancelContentImport() {
        contentImportCanceled = true
    }

    var legacyPermissionCallback: IRequestLegacyViewerPermissionCallback? = null
    var documentTreeCallback: IRequestOpenDocumentTreeCallback? = null

    /**
     * Called from onStart; binds only when the legacy viewer package is installed, otherwise logs
     * and leaves legacyService null.
     */
    private fun bindLegacyViewerService() {

        try{
            val pm: PackageManager  = packageManager
            // Used as an installed-check: getApplicationIcon throws NameNotFoundException when the
            // package is missing, which skips the bind.
            pm.getApplicationIcon(ReaderConstants.getLegacyViewerPackage)

            val serviceIntent: Intent= Intent(ReaderConstants.getLegacyMetadataService)
            serviceIntent.setPackage(ReaderConstants.getLegacyViewerPackage)
            this.bindService(serviceIntent, legacyServiceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: PackageManager.NameNotFoundException){
            LogAdapter.debug("SonyActivity", ReaderConstants.getLegacyViewerPackage  + " is not installed.")
        }
    }
    private fun startLegacyViewerService() {
        val serviceIntent: Intent = legacyServiceIntent
        try{
            val pm: PackageManager  = packageManager
            pm.getApplicationIcon(ReaderConstants.getLegacyViewerPackage)

            serviceIntent.setPackage(ReaderConstants.getLegacyViewerPackage)

            this.startService(serviceIntent)
        } catch (e: PackageManager.NameNotFoundException){
            LogAdapter.debug("SonyActivity", ReaderConstants.getLegacyViewerPackage  + " is not installed.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RouterActivity is excluded from this check; for every other activity, if ReaderApp
        // reports it is not instantiated, the app state is rebuilt through initApp.
        if (this !is RouterActivity) {
            val rdkApp: ReaderApp? = ReaderApp.getInstance()
            if (rdkApp != null && !rdkApp.instantiate()) {
                LogAdapter.debug("SonyActivity","App was killed re-initializing...");
                rdkApp.initApp()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val rdkApp: ReaderApp? = ReaderApp.getInstance()
        // Pairs with onResume: from pause until the next resume no current activity is registered,
        // and the external database time is saved on each pause.
        ClientConfigMgr.getInstance().setCurrentActivity(null)

        ClientConfigMgr.getInstance().saveExternalDbLastModifiedTime()
    }

    override fun onResume() {
        super.onResume()
        if (showActionBar) {
            val ab: ActionBar? = getSupportActionBar()
            if (ab != null) {
                ab.show()
            }
        }

        var rdkApp: ReaderApp? = ReaderApp.getInstance()
        ClientConfigMgr.getInstance().setCurrentActivity(this)
    }

    override fun onStart() {
        super.onStart()
        this.bindLegacyViewerService()
    }

    override fun onStop() {
        super.onStop()
        // Unbinding is tried only once a service object has arrived; an IllegalArgumentException
        // from unbindService is logged and swallowed.
        if (legacyService != null) {
            try{
                this.unbindService(legacyServiceConnection)
            } catch (e: IllegalArgumentException) {
                LogAdapter.debug("SonyActivity", "catch exception that occurred during unbind LegacyMetadataService call")
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == ReaderConstants.getLegacyViewerPermissionRequest){
            if(resultCode == RESULT_OK && this.legacyPermissionCallback != null){
                ClientConfigMgr.getInstance().setCurrentActivity(this);
                // The callback fires only on RESULT_OK and is then cleared, so a later result
                // cannot call it again.
                this.legacyPermissionCallback!!.onLegacyViewerServicePermissionIsGranted()
                this.legacyPermissionCallback = null
            }
        } else if (requestCode == ReaderConstants.getOpenDocumentTreeRequest) {
            // A cancelled picker or missing data does nothing and leaves documentTreeCallback set.
            if (resultCode == RESULT_OK && data != null) {
                val rootUri = data.data
                val rootDocFile =
                    DocumentFile.fromTreeUri(this.applicationContext, rootUri!!)

                // Precondition: requestOpenDocumentTree must have stored the callback, or this
                // throws. PreExecute runs on the UI thread before the copy thread starts, and the
                // copy task later posts PostExecute back to it.
                documentTreeCallback!!.onDocumentTreePreExecute()
                val copyTask =
                    SonyActivityCopyTask(
                        this,
                        rootDocFile!!
                    )
                Thread(copyTask).start()
            }
        }
    }

    /**
     * Stores the callback and opens the legacy viewer's permission activity; the answer arrives in
     * onActivityResult. If the package is not installed, the callback is told the permission is
     * granted at once.
     */
    fun requestLegacyViewerPermissions(callback: IRequestLegacyViewerPermissionCallback){
        legacyPermissionCallback = callback
        try{
            val pm: PackageManager = packageManager
            pm.getApplicationIcon(ReaderConstants.getLegacyViewerPackage)

            val intent : Intent = Intent()
            intent.setClassName(ReaderConstants.getLegacyViewerPackage, ReaderConstants.getRuntimePermissionActivity)
            this.startActivityForResult(intent, ReaderConstants.getLegacyViewerPermissionRequest)
        } catch (e: PackageManager.NameNotFoundException) {
            LogAdapter.debug("SonyActivity", ReaderConstants.getLegacyViewerPackage  + " is not installed.")
            this.legacyPermissionCallback!!.onLegacyViewerServicePermissionIsGranted()
        }
    }

    /**
     * Stores the callback and opens the system folder picker with read permission; initialUri may
     * be null, and the chosen tree is handled in onActivityResult.
     */
    fun requestOpenDocumentTree(callback: IRequestOpenDocumentTreeCallback, initialUri: Uri?){
        documentTreeCallback = callback

        val intent : Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI of the directory to open is set by the Intent#EXTRA_INITIAL_URI extra
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
        this.startActivityForResult(intent, ReaderConstants.getOpenDocumentTreeRequest)
    }
}
