/*
 * Serves as the EventListener for a ReaderServiceBridge that it creates and initialises itself,
 * and turns native callbacks into calls on the activation, deactivation and download handlers.
 * Operation codes pick the handler: 2 is activation, 3 deactivation, 4 download, and a finish for
 * code 1 tears the bridge down. An error callback stores its code and message in shared fields.
 * The finish callback that follows for the same object then reports those stored values, or
 * reports code 0 with an empty message if no error came first. Results are sent through a Handler
 * that must be set with setHandler before any finish event arrives.
 */
package com.draratro.drbd.reader.servicejniif;

import android.os.Handler;

import app.resources.LogUtil2;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.servicenwif.HandleActivation;
import com.draratro.drbd.reader.servicenwif.HandleDeactivation;
import com.draratro.drbd.reader.servicenwif.HandleDownload;
import com.draratro.drbd.reader.servicenwif.HandleSystemConfiguration;

import platform.PlatformInterface;

public class ServiceCoreCallBack implements EventListener {
    // Attributes
    public ReaderServiceBridge bridge;
    /**
     * Used with no null check by the finish callbacks for codes 1 to 4.
     */
    public Handler handler;
    /**
     * Set by onErrorEvent and cleared by the next onFinishedEvent, so errors are matched to the
     * finish that follows them.
     */
    public boolean errorReceived;
    public int errorCode;
    public String errorMessage;
    // Methods
    public ServiceCoreCallBack(final PlatformInterface environment) {
        bridge = new ReaderServiceBridge(this, environment);
        // init runs at once so the native object is ready before any other bridge call.
        bridge.init();
        errorReceived = false;
    }
    public ReaderServiceBridge GetRemoteServiceBridge() {
        return bridge;
    }
    public EventListener.Command onErrorEvent(int op_code, String resource_id, int error, String error_data) {
        LogUtil2.appendAndLog(new StringBuilder("*********** Callback ERROR received ********* op_code: ").append(op_code)
                .append("\terror_code: ").append(error).append("\terror: "), error_data, "RemoteService");
        EventListener.Command result;
        
        // Errors for code 1 are not stored, so the next finish still reports code 0 and an empty
        // message.
        if (op_code == 1){
            //Ignore this callback for now
            result = EventListener.Command.C_CONTINUE;
        }else{
            errorReceived = true;
            errorCode = error;
            errorMessage = error_data;
            switch (op_code) {
            case 4: /*dl*/
                result = HandleDownload.onError(resource_id, error, error_data);
                break;
            default:
                result = EventListener.Command.C_CONTINUE;
                break;
            }
        }
        
        return result;
    }
    public void onFinishedEvent(int op_code, String title, String owner, String cache_path, int no_error) {
        LogAdapter.verbose("RemoteService", "*********** TEST DONE -- Callback FINISHED received for [" + op_code + "] with success [" + no_error
                + "] *********");
        // A no_error of 0 means failure, and any other value means success.
        boolean success = no_error == 0 ? false : true;
        if (errorReceived){
            //These are already set from onError call
            errorReceived = false;
        }else{
            //This is the expectation for success calls 
            errorCode = 0;
            errorMessage = "";
        }
        switch (op_code) {
        case 1:
            // destroy the bridge later on the handler's thread instead of right away
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bridge != null) {
                        bridge.Destroy();
                        bridge = null;
                    }
                }
            }, 1000);
            break;
        case 2: /*auth*/
            HandleActivation.sendResult(handler, owner, success, errorCode, errorMessage);
            break;
        case 3: /*deact*/
        	HandleDeactivation.sendResult(handler, success, errorCode, errorMessage);
            break;
        case 4: /*dl*/
        	HandleDownload.sendResult(handler, title, owner, success, errorCode, errorMessage);
            break;
        default:
            break;
        }
    }
    public EventListener.Command onProgressEvent(int op_code, int progress, String resource_id) {
        LogAdapter.verbose("RemoteService", "*********** Callback PROGRESS received op_code: " + op_code + ", progress: " + progress + ", state: "
                + resource_id + " *********");
    	EventListener.Command result;
        switch (op_code) {
        case 4: /*dl*/
            result = HandleDownload.onProgress(progress, resource_id);
            break;
        default:
            result = EventListener.Command.C_CONTINUE;
            break;
        }
        return result;
    }
    public int onExecuteEvent(final int op_code, StringBuffer data_out) {
        LogAdapter.verbose("RemoteService", "*********** onExecuteEvent received *********");
        // Stays -1 for op codes other than 6 and 7; 0 means data_out was filled, and -2 means the
        // stored hash was empty.
        int ret = -1;
        
        // recommendation hash request
        if(op_code == 7){
        	String recommendationHash = ServiceSidePref.getInstance().getStringValue("recommendationhash");
            if (recommendationHash.length() > 0) {
            	data_out.append(recommendationHash);
    			ret = 0;
    		} else {
    			ret = -2;
    		}
        }
        // system configuration hash request
        else if(op_code == 6){
        	// The object is built only for what its constructor does; it is not kept before the
        	// stored hash is read.
        	new HandleSystemConfiguration(-1);
        	String systemConfigHash = ServiceSidePref.getInstance().getStringValue("systemconfighash");
    		if (systemConfigHash.length() > 0) {
    			data_out.append(systemConfigHash);
    			ret = 0;
    		} else {
    			ret = -2;
    		}
        }
         
        return ret;
    }
    public EventListener.Command onStartEvent(int op_code, String resource_id) {
        LogAdapter.verbose("RemoteService", "*********** Callback START received *********");
        EventListener.Command result;
        switch (op_code) {
        case 4: /*dl*/
            result = HandleDownload.onStart(resource_id);
            break;
        default:
            result = EventListener.Command.C_CONTINUE;
            break;
        }
        return result;
    }
    public Handler getHandler() {
    	return handler;
    }
    public void setHandler(Handler he) {
        handler = he;
    }
}
