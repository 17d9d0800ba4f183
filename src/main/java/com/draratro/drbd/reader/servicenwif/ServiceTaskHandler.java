/*
 * Runs a task that the worker thread has dequeued, dispatching on its type code. Download,
 * activation, deactivation and system configuration go to handler classes. The registration check
 * and the user id, user ids and guid queries call Tools synchronously and deliver the result to a
 * Handler as a HashMap message. Each Execute stores the task in the static currentTask and
 * lastTask fields. If the registration check returns -9999, the task is queued again at high
 * priority through the scheduler singleton. The class also provides a blocking URL fetch into a
 * byte array.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.serviceutil.Tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("unused")
public class ServiceTaskHandler {

	// Current task
	public static ServiceTask currentTask = null;
	/**
	 * Keeps the most recently executed task after its run, so processPrvTask can enqueue it again.
	 */
	public static ServiceTask lastTask = null;

	// Runs the given task according to its type
	public void Execute(ServiceTask aTask) {

		int iTaskType = aTask.getTaskType();

		// Runs before the switch so that both static fields point at this task while it executes.
		set_tasks(aTask);

		ResourceUtils.logVerbose("Execute Type: ", iTaskType, "ServiceTaskHandler ");

		switch (iTaskType) {

		case 3: // download
			LogAdapter.verbose("ServiceTaskHandler DOWNLOAD: ", "");
			HandleDownload.download(aTask);
			break;
		case 1: // activation
			LogAdapter.verbose("ServiceTaskHandler ACTIVATION: ", "");
			new HandleActivation(aTask);
			break;
		case 2: // deactivation
			LogAdapter.verbose("ServiceTaskHandler DEACTIVATION: ", "");
			new HandleDeactivation(aTask);
			break;
 
		case 7: // system configuration
			LogAdapter.verbose("ServiceTaskHandler SYSTEM_CONFIGURATION: ", "");
			new HandleSystemConfiguration(0);
			LogAdapter.verbose("ServiceTaskHandler SYSTEM_CONFIGURATION: ", "Printing RESULT:: 0");
			break;

		case 13: { // is registered
			// For type 13 the payload is a map holding a "serviceID" String and an "mHandler"
			// Handler.
			HashMap<String, Object> map = (HashMap<String, Object>) aTask
					.getObj();

			String serviceId = (String) map.get("serviceID");
			ServiceCoreCallBack callback = new ServiceCoreCallBack(aTask
					.getPlatformInterface());
			int i = Tools.is_registered(serviceId);
			ResourceUtils.logVerbose("Printing RESULT::", i, "ServiceTaskHandler IS_REGISTERED: ");
			// -9999: the call was cancelled, so the previous task is queued again
			if (i == -9999) {
				processPrvTask();
				return;
			}
			// The platform callback is notified before the Handler receives the result.
			callback.onFinishedEvent(0, null, null, null, 1);
			Handler mHandler = (Handler) map.get("mHandler");
			Message msg = mHandler.obtainMessage(13);
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			// Only 1 counts as registered; for example, 0 gives Result false and ErrorCode "0".
			boolean isResgistered = (i == 1) ? true
					: false;
			msgMap.put("Result", isResgistered);
			msgMap.put("ErrorCode", String.valueOf(i));
			msg.obj = msgMap;
			// handleMessage is called directly, so the Handler's code runs on this worker thread
			// rather than being posted to its looper.
			mHandler.handleMessage(msg);
			break;
		}

		case 22: { // user ids
			LogAdapter.verbose("ServiceTaskHandler GET_USER_IDS: ", "");
			ServiceCoreCallBack callback = new ServiceCoreCallBack(aTask
					.getPlatformInterface());

			String i = Tools.get_user_ids();
			// Strips the prefix, so "urn:id:abc" becomes "abc". replaceAll removes every
			// occurrence of the text, not only the leading one.
			if ((i != null) && (i.startsWith("urn:id:"))) {
				try {
					i = i.replaceAll("urn:id:", "");
				} catch (Exception e) {
					// ignore, keep "old" value
				}
			}
			callback.onFinishedEvent(0, null, null, null, 1);
			LogAdapter.verbose("ServiceTaskHandler GET_USER_IDS: ", "Printing RESULT:: " + i);
			// For types 22, 14 and 12 the payload is the Handler itself, not a map.
			Handler mHandler = (Handler) aTask.getObj();

			Message msg = mHandler.obtainMessage(22);
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("adobeUID", i);
			msg.obj = msgMap;
			mHandler.handleMessage(msg);
			break;
		}

		case 14: { // user id
			LogAdapter.verbose("ServiceTaskHandler GET_USER_ID: ", "");
			ServiceCoreCallBack callback = new ServiceCoreCallBack(aTask
					.getPlatformInterface());
			String i = Tools.get_user_id();
			if ((i != null) && (i.startsWith("urn:id:"))) {
				try {
					i = i.replaceAll("urn:id:", "");
				} catch (Exception e) {
					// ignore, keep "old" value
				}
			}
			callback.onFinishedEvent(0, null, null, null, 1);
			LogAdapter.verbose("ServiceTaskHandler GET_USER_ID: ", "Printing RESULT:: " + i);
			Handler mHandler = (Handler) aTask.getObj();

			Message msg = mHandler.obtainMessage(14);
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("adobeUID", i);
			msg.obj = msgMap;
			mHandler.handleMessage(msg);
			break;
		}

		case 12: { // guid
			LogAdapter.verbose("ServiceTaskHandler GET_GUID: ", "");
			ServiceCoreCallBack callback = new ServiceCoreCallBack(aTask
					.getPlatformInterface());
			String i = Tools.get_guid();
			if ((i != null) && (i.startsWith("urn:uuid:"))) {
				try {
					i = i.replaceAll("urn:uuid:", "");
				} catch (Exception e) {
					// ignore, keep "old" value
				}
			}
			callback.onFinishedEvent(0, null, null, null, 1);
			LogAdapter.verbose("ServiceTaskHandler GET_GUID: ", "Printing RESULT:: " + i);
			Handler mHandler = (Handler) aTask.getObj();

			Message msg = mHandler.obtainMessage(12);
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("adobeGUID", i);
			msg.obj = msgMap;
			mHandler.handleMessage(msg);
			break;
		}
		default:
			break;
		}
		currentTask = null;
	}

	/**
	 * Connects with 5 s connect and read timeouts and follows redirects. It reads byte by byte
	 * through a 32 KB buffered stream into a growable buffer that starts at 1024 bytes. Any
	 * IOException, including a malformed URL, is logged and gives null.
	 */
	public static byte[] downloadFromUrl(String sURL) {
		InputStream input = null;
		byte[] baBuf = null;

		try {
			URL url = new URL(sURL);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(5000);
			uc.setReadTimeout(5000);
			uc.setInstanceFollowRedirects(true);
			input = uc.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(input,
					32 * 1024);
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			baBuf = baf.toByteArray();
		} catch (IOException e) {
			LogAdapter.debug("ServiceTaskHandler DownloadFromUrl ", "Error: "
					+ e.toString());
		}
		return baBuf;
	}

	public static ServiceTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Because set_tasks has already run, lastTask here is the task being executed, so the same
	 * task is queued again. The high-priority flag makes getNextTaskToRun pick it before others.
	 * The 1 s sleep blocks the calling thread, which delays the retry.
	 */
	public static void processPrvTask() {
		if (lastTask != null) {
			lastTask.setisHighPriority(true);
			ServiceTaskScheduler scheduler = ServiceTaskScheduler.getInstance();
			scheduler.addTask(lastTask);
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogAdapter.verbose("ServiceTaskHandler", "processPrvTask exception: " + e.toString());
		}
	}

	private static void set_tasks(ServiceTask aTask) {
		lastTask = aTask;
		currentTask = aTask;
	}
 
}
