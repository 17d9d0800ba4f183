/*
 * Turns a network status code, notice and error into UI actions: toasts through GuiOperations, a
 * message to HomeActivity, deauthorization or a forced re-login. takeAction first tests three
 * cases that return at once. It then runs independent checks that can each fire in the same call,
 * and ends with one choice among notice-based toasts. Calling setDownloadError before takeAction
 * makes several branches pick their download variant and supplies the Book sent with the
 * expired-book toast. Exceptions thrown inside are logged and swallowed.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.WebApiConstants.Errors;
import com.draratro.drbd.reader.webapi.WebApiConstants.Notices;

import app.resources.GuiOperations;

import app.library.DeauthUtils;

public class CoreCallBack
{

    /**
     * A new instance starts false, so callers that skip setDownloadError get the non-download
     * codes.
     */
    public boolean downloadError = false;

    public Book downloadBook = null;

    public void setDownloadError(final Book b)
    {
        this.downloadError = true;
        this.downloadBook = b;
    }

    public void takeAction(final int statusCode, final Notices notices, final Errors errors, final String err_msg)
    {
        android.os.Message msg = null;

        LogAdapter.verbose("CoreCallBack",
                        "takeAction()\n" + " statusCode      : " + statusCode + "\n" + " notices         : " + notices
                                        + "\n" + " errors          : " + errors + "\n" + " err_msg         : "
                                        + err_msg + "\n" + " isDownloadError : " + this.downloadError);

        try
        {

            // These first three cases return right after their toast, so none of the later checks
            // run for them.
            if (notices == Notices.SSLPeerUnverified)
            {
                LogAdapter.verbose("CoreCallBack", "SSLPeerUnverified error");

                msg = new Message();

                if (this.downloadError)
                {
                    msg.what = 50;
                }
                else
                {
                    msg.what = 50;
                }

                GuiOperations.getInstance().showToastError(msg);
                return;
            }
            else if ((notices == Notices.ClockError) || (statusCode == -20003) || (statusCode == -20004))
            {
                // Status -20003 or -20004 counts as a clock error whatever notices says; for
                // example, takeAction(-20003, null, null, null) shows code 7, or 13 after
                // setDownloadError.
                LogAdapter.verbose("CoreCallBack", "clock error");
                msg = new Message();

                if (this.downloadError)
                {
                    msg.what = 13;
                }
                else
                {
                    msg.what = 7;
                }

                GuiOperations.getInstance().showToastError(msg);
                return;

            }

            else if (statusCode == -20102)
            {
                LogAdapter.verbose("CoreCallBack", "error : " + statusCode);
                msg = new Message();
                msg.what = 43;
                GuiOperations.getInstance().showToastError(msg);
                return;

            }
            else if ((statusCode == -50502) || (notices == Notices.Suspended))
            {
                // The suspended flag is stored even when the current activity is not HomeActivity,
                // in which case no message is sent. This branch does not return, so the checks
                // below still run.
                AppNetworkPreferencesIf.getInstance().setBoolValue("isDeviceSuspended", true);
                final AppCompatActivity currentActivity = ClientConfigMgr.getInstance().getCurrentActivity();
                if ((currentActivity != null)
                                && (ClientConfigMgr.getInstance().getCurrentActivity() instanceof HomeActivity))
                {
                    msg = new Message();
                    msg.what = 25;
                    ((HomeActivity) currentActivity).sendMsg(msg);
                }
            }

            // From here each check is a separate if, so one call can fire several. For example,
            // status -40803 with notices NoInternet shows the expired-book toast and then the
            // no-internet toast.
            if ((statusCode == -40803) || (notices == Notices.BookExpired))
            {
                msg = new Message();
                // downloadBook is null unless setDownloadError was called first.
                msg.obj = this.downloadBook;
                msg.what = 31;
                GuiOperations.getInstance().showToastError(msg);
            }
            if ((statusCode == -50503) || (notices == Notices.MarkedAsLost))
            {
                // Deauthorization runs whether or not the user is logged in; only the re-login
                // step below depends on that.
                DeauthUtils.doDeauth2();

                try
                {
                    if (ClientConfigMgr.loggedIn())
                    {
                        // If this or restartApp throws, the exception is logged here and the
                        // remaining checks still run.
                        ClientConfigMgr.forceTokenExpired();

                        LogAdapter.verbose("CoreCallBack", "Relaunch Login Activity");
                        ReaderApp.instance.restartApp();
                    }
                }
                catch (final Exception e)
                {
                    LogAdapter.verbose("CoreCallBack", "Exception : " + e.toString());
                }
            }
            // Same re-login path as the lost-device case, but without deauthorizing first.
            if ((notices == Notices.NeedAuthToken) || (statusCode == -20007) || (statusCode == -20010)
                            || (statusCode == -20011))
            {
                try
                {
                    if (ClientConfigMgr.loggedIn())
                    {
                        ClientConfigMgr.forceTokenExpired();

                        LogAdapter.verbose("CoreCallBack", "Relaunch Login Activity");
                        ReaderApp.instance.restartApp();
                    }
                }
                catch (final Exception e)
                {
                    LogAdapter.verbose("CoreCallBack", "Exception : " + e.toString());
                }
            }
            // Status -20504 takes precedence over any notice: the notice-based toasts in the else
            // branch are skipped for it.
            if (statusCode == -20504)
            {
                msg = new Message();
                msg.what = 54;
                GuiOperations.getInstance().showToastError(msg);
            }

            else
            {
                // Null notices with no matching status code produce no toast here.
                if (notices != null)
                {
                    if (notices == Notices.StoreDown)
                    {
                        msg = new Message();
                        if (this.downloadError)
                        {
                            msg.what = 19;
                        }
                        else
                        {
                            msg.what = 18;
                        }

                        GuiOperations.getInstance().showToastError(msg);
                    }
                    else if (notices == Notices.NoInternet)
                    {
                        msg = new Message();

                        // downloadError is checked before the error type, so during a download
                        // NoInternet always gives 14. Otherwise NetworkReadPosSyncFailed gives 52,
                        // NetworkMarkupSyncFailed gives 53 and anything else gives 8.
                        if (this.downloadError)
                        {
                            msg.what = 14;
                        }
                        else if (errors == Errors.NetworkReadPosSyncFailed)
                        {
                            msg.what = 52;
                        }
                        else if (errors == Errors.NetworkMarkupSyncFailed)
                        {
                            msg.what = 53;
                        }
                        else
                        {
                            msg.what = 8;
                        }

                        GuiOperations.getInstance().showToastError(msg);

                    }
                    else if (notices == Notices.SystemError)
                    {
                        msg = new Message();

                        if (this.downloadError)
                        {
                            msg.what = 15;
                        }
                        else
                        {
                            msg.what = 9;
                        }

                        GuiOperations.getInstance().showToastError(msg);

                    }

                    else if ((notices == Notices.BadIdOrPw) && (errors == Errors.DeauthorizationWarning))
                    {
                        // BadIdOrPw alone shows nothing here; it needs the DeauthorizationWarning
                        // error as well.
                        LogAdapter.verbose("CoreCallBack", "BadIdOrPw");
                        msg = new Message();
                        msg.what = 33;
                        GuiOperations.getInstance().showToastError(msg);
                    }

                    else if (notices == Notices.DeauthorizedByOtherUser)
                    {
                        msg = new Message();
                        msg.what = 44;
                        GuiOperations.getInstance().showToastError(msg);
                    }

                    else if (notices == Notices.AirplaneModeOn)
                    {
                        msg = new Message();
                        msg.what = 38;
                        GuiOperations.getInstance().showToastError(msg);
                    }
                }

            }

        }
        catch (final Exception e)
        {
            // An exception from GuiOperations or the activity message ends takeAction here, so the
            // checks after it do not run.
            LogAdapter.error("CoreCallBack", new StringBuilder("Exception : ").append(e).toString(), e);
        }
    }
}
