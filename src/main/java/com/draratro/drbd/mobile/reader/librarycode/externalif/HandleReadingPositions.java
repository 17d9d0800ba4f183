/*
 * Syncs one book's reading position with the store through the web API, with all work started from
 * the constructor. It takes a ReadingPositionIF from the task, resolves a content id from the book
 * and then branches on the opcode. Opcode 0 pulls with GET, and a newer position is
 * Base64-decoded, saved to the book and posted to the open reading activity. Opcode 1 posts the
 * current position as XML. Failed calls go to the task's error handler, or to CoreCallBack when
 * none is set, and isSuccess reports the outcome after construction.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * Syncs the reading position of a book with the store.
 */
public class HandleReadingPositions {

    /**
     * Created in the constructor; forget is called after each handler and again at the end of the
     * constructor.
     */
    public final IReaderStoreWebApi webApi;

    /**
     * Stays null for a pull, so the GET sends no body; handleCreate fills it for a POST.
     */
    public String requestXml = null;
    /**
     * Passed as the content id to callWebApi; handleCreate clears it once the id has been written
     * into the XML body.
     */
    public String contentId = null;

    /**
     * 0 selects pull and 1 selects create; any other value sends nothing.
     */
    public int opcode;

    public ICloudSyncErrorHandler errorHandler = null;
    public final ReadingPositionIF readingPosition;
    /**
     * Set after a create call returns a response, or after a pull when the new position is posted
     * to the open reading activity. A pull that only updates the DB leaves it false.
     */
    public boolean success = false;

    /**
     * Start the network sync operation
     *
     * @param task                   - the task to execute
     */
    public HandleReadingPositions(ExternalTask task) {
        webApi = ReaderStoreWebApiFactory.createInstance();
        // The task object must be a ReadingPositionIF; otherwise the cast throws out of the
        // constructor.
        readingPosition = (ReadingPositionIF)task.getObj();
        book = readingPosition.getBook();
        if (book == null) {
            return;
        }
        errorHandler = readingPosition.getReadingPosSyncErrorHandler();

        opcode = readingPosition.getOpcode();

        contentId = book.getSyncBookId();

        // Ids starting with "urn" lose their first nine characters. If the id is shorter than
        // that, substring throws, the catch swallows it and the id stays as it was.
        if ((contentId != null) && contentId.startsWith("urn")) {
            try {
                contentId = contentId.substring(9);
            } catch (Exception ex) {
            }
        }

        // Falls back to the book id when the sync id is null or empty, including when stripping
        // left an empty string, as with an id exactly nine characters long.
        if (TextUtils.isEmpty(contentId)) {
            contentId = book.getBookid();
        }

            // The request runs synchronously inside the constructor.
            handleReadingPosReq();
        webApi.forget();

    }

    /**
     * Returns the UTF-8 bytes with one trailing zero byte, or null for a null or empty string. For
     * example, "ab" gives 0x61, 0x62, 0x00. The encoding fallback retries without adding the
     * terminator.
     */
    private byte[] getBytesFromPosString(String networkPosStr){
        byte readPos[] = null;

            if (TextUtils.isEmpty(networkPosStr)) {
                return null;
            }

            try {
                readPos = networkPosStr.getBytes("UTF-8");
                byte [] tmp = new byte[readPos.length + 1];
                for (int counter = 0; counter < readPos.length; counter++){
                    tmp[counter] = readPos[counter];
                }

                tmp[readPos.length] = 0;
                readPos = tmp;
            } catch (UnsupportedEncodingException e) {
                LogAdapter.verbose("ClientConfigMgr getBytesFromPosString Exception: ", e.toString());
                try {
                    readPos = networkPosStr.getBytes("UTF-8");
                } catch (Exception ex) {
                    LogAdapter.error("HandleReadingPositions", "getBytesFromPosString", ex);
                }
            }

        return readPos;
    }
    /**
     * Called to handle a sync create operation.
     */
    private void handleCreate() {
        //The percent is rounded to an integer before it is sent to the server
        final String percentCompleted = Long.toString(Math.round(readingPosition.getPercent()));

        // An empty position sends no request and leaves success false.
        final String readingPos = readingPosition.getReadingPos();
        if((readingPos == null) || (readingPos.length() == 0)){
            LogAdapter.debug("HandleReadingPositions handleCreate", "readingPos empty");
            return;
        }

        // The body holds one content element with the id, and one readingPosition with the
        // position, the rounded percent and the client creation date. For example, a percent of
        // 42.5 rounds to "43".
        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<readingPositions xmlns=\"" + "http://api.store.example/api/ns/v1/userInfo" + "\"\n"
                + "xmlns:cat=\"" + "http://api.store.example/api/ns/v1/catalog" + "\">\n\n"
                + "<cat:content id=\"" + contentId + "\">\n"
                + "<readingPosition position=\"" + readingPosition.getReadingPos() + "\" type=\"sony\" percent=\"" + percentCompleted + "\" clientCreateDt=\"" + readingPosition.getCreatedDate() + "\" />\n"
                + "</cat:content>\n"
                + "</readingPositions>\n";

        LogAdapter.verbose("HandleReadingPositions handleCreate: ", requestXml);
        contentId = null;
        // Success here means only that a response came back; its body is not examined.
        HTTPResponse httpResponse = syncReadingPos();
        if (httpResponse == null) {
            takeAction();
        } else {
            success = true;
        }
        webApi.forget();
    }


    private void handlePull() {
        HTTPResponse httpResponse = syncReadingPos();
        LogAdapter.verbose("HandleReadingPositions", "handlePull httpResponse: " + httpResponse);
        if (httpResponse == null) {
            takeAction();
        } else {
            processPullResp(httpResponse);
        }
        webApi.forget();
    }


    private void handleReadingPosReq() {
        final AppNetworkPreferencesIf preferenceIf = AppNetworkPreferencesIf.getInstance();
        LogAdapter.verbose("HandleReadingPositions.handleReadingPosReq: ",
            "isNetworkConnected: [" + preferenceIf.isConnectedToNetwork() + "], isAirplaneModeOn: [" + preferenceIf.isAirplaneModeOn() + "]");

        // In airplane mode nothing is sent and no error is reported. The connection state is only
        // logged.
        if (preferenceIf.isAirplaneModeOn())
        {
            return;
        }

        if (opcode == 0) {
            LogAdapter.verbose("HandleReadingPositions handleReadingPosReq SYNC_PULL: ", " ");
            handlePull();
        } else if (opcode == 1) {
            LogAdapter.verbose("HandleReadingPositions handleReadingPosReq SYNC_CREATE: ", " ");
            handleCreate();
        }
    }

    public Book book = null;

    private void processPullResp(HTTPResponse httpResponse) {
        LogAdapter.verbose("HandleReadingPositions", "processPullResp httpResponse: " + httpResponse);
        if (httpResponse == null) {
            if (webApi != null) {
                takeAction();
            }
            return; // no content or no internet, etc. -> take action
        }
        Ssx i = SsxFactory.createSsx();
        try {
            // The Ssx parser reads only contentLength bytes of the body. If the readingPosition
            // node is missing, node is null, and the catch below logs the resulting exception.
            Ssx.Xml doc = i.parse(httpResponse.getContent(), 0, httpResponse.getContentLength());
            Ssx.Xml content = doc.getNode("cat:content");

            if (content != null) {
                String code = "";
                code = content.get("usr:readingPosition@code", "");
                // A code attribute of "400" means the position is logged and not applied.
                boolean errorFlag = code.equals("400");
                content.get("id");
                Ssx.Xml node = content.getNode("readingPosition");

                String position = node.get("@position");
                String time = node.get("@clientCreateDt");
                String percent = node.get("@percent");
                String deviceName = node.get("@deviceName");
                if (!errorFlag) {
                    updateReadingPos(book, time, position, percent, deviceName);
                } else {
                    String msg = "code:" + code;
                    LogAdapter.debug("HandleReadingPositions processPullResponse", msg);
                }
            }
        } catch (Exception ex) {
            LogAdapter.verbose("HandleReadingPositions processPullResp exception: ", ex.toString());
        }
    }

    private HTTPResponse syncReadingPos() {
        // Opcode 0 uses GET; every other opcode that reaches here uses POST with requestXml.
        String http_req = (opcode == 0) ? "GET" : "POST";
        try {
            LogAdapter.verbose("HandleReadingPositions syncReadingPos http_req: " + http_req,
                    " xmlStr: " + requestXml + "\t\tcontentID: " + contentId);

            // Any exception from the call becomes null, so callers handle it through takeAction
            // just like a failed call.
            return webApi.callWebApi(
                    1,
                    contentId,
                    "",
                    100,
                    1,
                    http_req,   // could be "GET" or "POST"
                    requestXml  // null for http "GET"
            );

        } catch (Exception ex) {
            LogAdapter.verbose("HandleReadingPositions syncReadingPos Exception: " + ex.toString(), " ");
            return null;
        }
    }

    /**
     * Report the web api error to the error handler, or to the core callback if no handler is set.
     */
    private void takeAction() {
        // A no-internet notice replaces the web API error with NetworkReadPosSyncFailed, while the
        // status code and message still come from webApi.
        final WebApiConstants.Notices notices = webApi.getNotices();
        WebApiConstants.Errors errors = webApi.getErrors();
        if (notices == WebApiConstants.Notices.NoInternet) {
            errors = WebApiConstants.Errors.NetworkReadPosSyncFailed;
        }

        if (errorHandler != null) {
            errorHandler.onNetworkError(webApi.getStatusCode(), notices, errors, webApi.getErrorMessage());
        } else {
            new CoreCallBack().takeAction(webApi.getStatusCode(), notices, errors, webApi.getErrorMessage());
        }
    }

    private void updateReadingPos(Book book, String time, String pos, String percent, String deviceName) {
        StringBuilder str = new StringBuilder(" bookid: ").append(book.getBookid())
                .append(" time: ").append(time)
                .append(" pos: ").append(pos)
                .append(" percent: ").append(percent)
                .append(" device_name: ").append(deviceName);

        LogAdapter.verbose("Info ClientConfigMgr: updateReadingPos ", str.toString());

        // Defaults to the current UTC time, so a missing or unparseable server time counts as
        // newer than almost any stored reading time.
        long tm_long = TimeUtil.getCurrentTimeUTC();
        Date date = null;
        if (!TextUtils.isEmpty(time)) {
            try {
                try {
                    date = TimeUtil.stringToDate(time);
                } catch (ParseException e) {
                    LogAdapter.error("HandleReadingPositions", "getBytesFromPosString: Unable to parse date: " + time, e);
                }
                if (date != null) {
                    tm_long = date.getTime();
                }
            } catch (Exception ex) {
                LogAdapter.error("HandleReadingPositions", "getBytesFromPosString", ex);
            }
        }

        byte bytes[] = null;
        // Set reading position and the time, only if the incoming time stamp is newer than the DB
        if (tm_long > book.getReading_time()) {
            book.setReading_time(tm_long);
            book.setReading_deviceName(deviceName);

            float per_val = 0;

            //setting reading position start
            try {
                // For an empty position this returns null, the decode below then throws, the catch
                // absorbs it and bytes stays null, so nothing is stored.
                bytes = getBytesFromPosString(pos);

                // Decode it
                bytes = Base64.decode(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
                if (bytes != null) {
                    book.setNetwork_pos(bytes);
                    // A non-numeric percent throws after setNetwork_pos has already run, so bytes
                    // is non-null and the read level is stored as 0.
                    Float pval = new Float(percent);
                    per_val = pval.floatValue();
                }
            } catch (Exception e) {
                LogAdapter.verbose("ClientConfigMgr updateReadingPos exception; ", e.toString());
            }
            //setting reading position end


            if (bytes != null) {
                LogAdapter.verbose("Info ClientConfigMgr: updateReadingPos per ", per_val + "");
                // The cast truncates, so 57.9 becomes 57.
                book.setRead_level((int) per_val);
                BookDbOperation.getInstance().update(book, false);

                // The message, with what set to 0 and a copy of the bytes, is sent only while a
                // reading activity context is set; otherwise success stays false even though the
                // DB was updated.
                if (ClientConfigMgr.getInstance().getBookReadingActContext() != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    NetworkLocationUpdate objNetworkLocationUpdate = new NetworkLocationUpdate(bytes, tm_long);
                    msg.obj = objNetworkLocationUpdate;
                    ((ReaderKitActivity) ClientConfigMgr.getInstance().getBookReadingActContext()).sendMessage(msg);
                    success = true;
                }
            }
            //setting reading location end
        }
    }

    /**
     * Meaningful only after the constructor returns, because all sync work happens there.
     */
    public boolean isSuccess(){
        return success;
    }

    /*network location and time are immutable*/
    public static class NetworkLocationUpdate{

        public final long networkTime;

        public final byte[] networkLocation;

        /**
         * The array is copied on the way in, and getNetworkLocation copies it again on the way
         * out, so neither the sender nor the receiver can change the stored bytes.
         */
        public NetworkLocationUpdate(final byte[] networkLocation, final long networkTime){
            if(networkLocation == null){
                this.networkLocation = null;
            } else{
                this.networkLocation = new byte[networkLocation.length];
                System.arraycopy(networkLocation,0, this.networkLocation, 0,networkLocation.length);
            }

            this.networkTime = networkTime;
        }

        public byte[] getNetworkLocation(){
            if(networkLocation == null){
                return null;
            }
            byte result[] = new byte[networkLocation.length];
            System.arraycopy(networkLocation, 0, result, 0, networkLocation.length);
            return result;
        }

        public long getNetworkTime(){
            return networkTime;
        }
    }
}
