package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

public class HandleDeactivation {

	/**
	 * This constructor handles the DEACTIVATION process of the deactivation request task sent by application.
	 * @param ts The ServiceTask object which contains the information of this deactivation process.
	 */
	public HandleDeactivation (ServiceTask ts)
	{
		ServiceCoreCallBack scb = new ServiceCoreCallBack(ts.getPlatformInterface());
		Activation actObj = (Activation)ts.getObj();
	
		// actObj is not null-checked; a task without an Activation throws here, outside the try
		// block.
		scb.setHandler(actObj.getHandler());
		
		try {
		
		// A failed Deauthorize call is reported to the handler as a failure.
		scb.GetRemoteServiceBridge().Deauthorize(actObj.getDrmType(), 																	   
		                                         actObj.getServiceID(), 
		                                         actObj.getActionTokenUrl(),
		                                         actObj.getData());
		}catch (Exception e)
		{
			sendResult(actObj.getHandler(), false, -1, e.toString());
		}
	}

	/**
	 * Sends the result of this deactivation process to the application side.
	 * @param handler The Handler Object used to communicate with application's side.
	 * @param login_state The login state, success or not.
	 * @param error_code The error code for this deactivation process.
	 * @param error The error string value for this deactivation process 
	 */
	public static void sendResult(Handler handler,boolean login_state,int error_code,String error)
	{
		// error code -9999: continue with the pending task instead of reporting a result
		if (error_code == -9999) {
			// The -9999 check comes before the handler null check, so the pending task proceeds
			// even when no handler is set.
			ServiceTaskHandler.processPrvTask();
			return;
		}

		if (handler == null)
		{
			return;
		}			 
		
		Message msg = handler.obtainMessage(2);
		
		HashMap<String,Object> retval = new HashMap<String,Object>();
		retval.put("Result", login_state);
		if (login_state)
		{
			retval.put("Error",WebApiConstants.Errors.NothingToSeeMoveAlong);
		}
		else
		{
			// Every failure maps to OtherAdobeError; the raw code and text are still passed on for
			// the caller to inspect.
			retval.put("Error",WebApiConstants.Errors.OtherAdobeError);
		}
		
		retval.put("ErrorString", error);
		retval.put("ErrorCode", String.valueOf(error_code));
		msg.obj = retval;
		// Dispatched synchronously with message code 2 on the calling thread.
		handler.handleMessage(msg);
		
	}
}
