package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMSubType;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

/**
 * The HandleActivation class used to process activation request.
 *
 */
public class HandleActivation {

	/**
	 * This constructor handles the ACTIVATION process of the activation request task sent by application.
	 * @param ts The ServiceTask object which contains the information of this activation process.
	 */
	public HandleActivation (ServiceTask ts)
	{
		LogAdapter.verbose("HandleActivation", "HandleActivation()");
		ServiceCoreCallBack scb = new ServiceCoreCallBack(ts.getPlatformInterface());
		Activation actObj = (Activation)ts.getObj();

		if(actObj != null)
		{
			// The password is masked in the log; only the other fields are printed in full.
			LogAdapter.verbose("HandleActivation", "actObj\n"+ " data           : "+ actObj.getData()+
				"\n username       : "+ actObj.getUsername()+
				"\n password       : "+ "****"+
				"\n drmType        : "+ actObj.getDrmType()+
				"\n serviceID      : "+ actObj.getServiceID()+
				"\n actionTokenUrl : "+ actObj.getActionTokenUrl()+
				"\n keydistUrl     : "+ actObj.getKeydistUrl() );
		}

		// actObj is used here without the null check above, so a task without an Activation throws
		// a NullPointerException.
		scb.setHandler(actObj.getHandler());
		
		// Failures from Authorize are reported to the handler as a failed activation.
		try {

			// Stays null for every DRM setup except Marlin online, and that null is passed on to
			// Authorize.
			String keydistUrl = null;

			// keydistUrl is only passed for Marlin online
			if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN)
			{
				if (DRMTools.getInstance().getDRMSubType() == DRMSubType.MARLIN_ONLINE)
				{
					keydistUrl = actObj.getKeydistUrl();
				}
			}

			String returnId =scb.GetRemoteServiceBridge().Authorize(actObj.getDrmType(),
			                                                        actObj.getUsername(), 
			                                                        actObj.getPassword(), 
			                                                        actObj.getServiceID(),  
			                                                        actObj.getActionTokenUrl(),  
			                                                        keydistUrl,
			                                                        actObj.getData());
	
			LogAdapter.verbose( "ServiceTaskHandler:  ", returnId);
		} catch (Exception e)
		{
			sendResult(actObj.getHandler(), null, false, 0, e.toString());
		}
	}

	/**
	 * Sends the result of this activation process to the application side.
	 * @param handler The Handler Object used to communicate with application's side.
	 * @param adobeGuid The adobeGUID returned by the activation.
	 * @param loginState The login state, success or not.
	 * @param error_code The error code for this activation process.
	 * @param error The error string value for this activation process 
	 */
	public static void sendResult(Handler handler,String adobeGuid,boolean loginState,int error_code,String error)
	{
		
		LogAdapter.verbose("HandleActivation", "sendResult()\n"+
				" adobeGUID   : "+ adobeGuid+
				"\n login_state : "+ loginState+
				"\n error_code  : "+ error_code+
				"\n error       : "+ error);

		// error code -9999: continue with the pending task instead of reporting a result
		if (error_code == -9999) {
			ServiceTaskHandler.processPrvTask();
			return;
		}

		if (handler == null)
		{
			return;
		}
			
		LogAdapter.verbose("HandleActivation sendResult: ", "adobeGUID: " + adobeGuid + " login_state: " + loginState + " error_code: " + error_code + " error: " + error);
		
		// Message code 1 marks an activation result; deactivation uses 2.
		Message msg = handler.obtainMessage(1);
		String tempID = "";
		
		// A GUID such as "urn:uuid:1234" becomes "1234"; values not starting with "urn" are passed
		// through as they are, including null.
		if (!TextUtils.isEmpty(adobeGuid) && adobeGuid.startsWith("urn"))
		{
			try
			{
				tempID = adobeGuid.replaceAll("urn:uuid:", "");
			}catch (Exception e)
			{
				tempID = adobeGuid;
			}
		}
		else
		{
			tempID = adobeGuid;
		}
		
		String errorPrefix = error;
		// A null error becomes empty so the startsWith checks below cannot throw; the raw error,
		// possibly null, is still stored as ErrorString.
		if (TextUtils.isEmpty(errorPrefix))
		{
			errorPrefix = "";			
		}
		
		HashMap<String,Object> retval = new HashMap<String,Object>();		
		retval.put("Result", loginState);
		if (loginState)
		{
			retval.put("Error",WebApiConstants.Errors.NothingToSeeMoveAlong);
		}
		else
		{
			// Three different error prefixes all map to TooManyActivations; everything else maps
			// to OtherAdobeError.
			if (errorPrefix.startsWith("E_ACT_TOO_MANY_ACTIVATIONS"))
			{
				retval.put("Error",WebApiConstants.Errors.TooManyActivations);
			}
			else if (errorPrefix.startsWith("E_TOO_MANY_ACTIVATIONS"))
			{
				retval.put("Error",WebApiConstants.Errors.TooManyActivations);		
			}
			else if (errorPrefix.startsWith("E_DEVICE_ACTIVATIONS_EXHAUSTED"))
			{
				retval.put("Error",WebApiConstants.Errors.TooManyActivations);
			}
			else if (error_code == 41 && (errorPrefix.startsWith("E_INVALID_DEVICE_ID") || errorPrefix.startsWith("E_INTERNAL_ERROR")))
			{
				retval.put("Error",WebApiConstants.Errors.OtherAdobeError);
			}
			else
			{
				retval.put("Error",WebApiConstants.Errors.OtherAdobeError);
			}
		}
		retval.put("ErrorString", error);
		retval.put("ErrorCode", String.valueOf(error_code));		
		retval.put("adobeGUID", tempID);	

		msg.obj = retval;
		// Calls handleMessage directly rather than sending, so the handler runs synchronously on
		// the calling thread, not the handler's looper.
		handler.handleMessage(msg);
	}
}
