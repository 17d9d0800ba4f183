/*
 * Fetches the reader's system configuration from the store web API and pushes the parsed result to
 * the platform. Constructing the class issues one GET through ReaderWebApiCallBack on the calling
 * thread and passes the response to processSystemConfiguration. That method stores the response's
 * ETag as a preference and gathers whitelist and blacklist patterns, embedded page URLs, a proxy
 * URL and an NTP server into a ReaderSystemConfigDb for updateSystemConfig. Any failure is logged
 * and updateSystemConfig is then not called.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.servicedb.ReaderSystemConfigDb;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.ArrayList;

import platform.PlatformInterface;

public class HandleSystemConfiguration {
	/**
	 * Has no members, and its private constructor means only HandleSystemConfiguration can create
	 * it.
	 */
	public class SyncXmlTags {
		private SyncXmlTags() {
		}
	}
	/**
	 * A non-static inner class, so each instance needs an enclosing HandleSystemConfiguration; it
	 * only holds a context and a handler.
	 */
	public class SystemConfiguration {
		public Context context = null;
		public Handler handler = null;

		public SystemConfiguration(){
		}

		public Context getContext() {
			return context;
		}
		public Handler getHandler() {
			return handler;
		}
		public void setContext(Context context) {
			this.context = context;
		}
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
	}

	/**
	 * Parse errors are logged and the platform keeps its last configuration. A missing ETag
	 * header leaves the stored hash as it was.
	 */
	private void processSystemConfiguration(HTTPResponse response_data)
	{
		if (response_data == null) {
			return;
		}
		Ssx xp = SsxFactory.createSsx();

		ArrayList<String> threeg_whitelists = new ArrayList<String>();
		ArrayList<String> threeg_blacklists = new ArrayList<String>();
		ArrayList<String> hook_whitelists = new ArrayList<String>();
		ArrayList<String> hook_blacklists = new ArrayList<String>();
		ArrayList<String> embedded_uris = new ArrayList<String>();
		String proxy_url = null;
		String server_url = null;
		String etag_hash = null;

		String emebedded_store_url = null;
		String emebedded_help_url = null;
		String emebedded_myaccount_url = null;
		String emebedded_legal_url = null;
		String emebedded_home_url = null;

		try {
			// The body from offset 0 to the declared content length is parsed; a parse failure
			// goes to the catch below before any preference is written.
			Ssx.Xml data = xp.parse(response_data.getContent(), 0, response_data.getContentLength());
			Ssx.Xml tmpNd = data.getNode("threeG");

			String hash_key = "systemconfighash";
			// The hash is written before the lists are read, so an exception later in this block
			// keeps the new hash while updateSystemConfig is not called.
			etag_hash = response_data.getHeaderField("etag");
			LogAdapter.verbose("HandleSystemConfiguration.processSystemConfiguration etag hash: ", etag_hash);
			// The quotes are removed from the ETag so the stored hash is the bare value. Without
			// an ETag the stored hash is kept.
			if (etag_hash != null) {
				etag_hash = etag_hash.replaceAll("\"", "");
				LogAdapter.verbose("HandleSystemConfiguration.processSystemConfiguration hash: ", etag_hash);
				ServiceSidePref.getInstance().setStringValue(hash_key, etag_hash);
			}
			// A missing threeG, hooks or list node just leaves the matching list empty.
			if (tmpNd != null)// processing "threeG" tag info(.i.e., whitelist) 
			{
				Ssx.Xml threeg_wlist_nd = tmpNd.getNode("whitelist");
				if (threeg_wlist_nd != null) {
					String uri_val;
					Ssx.Xml uri_nd = threeg_wlist_nd.getNode("uri");
					// Each uri sibling is visited through nextSameName in document order, and
					// entries without a pattern are skipped; the other three lists are read the
					// same way.
					while (uri_nd != null) {
						uri_val = uri_nd.get("@pattern");
						if (uri_val != null)
							threeg_whitelists.add(uri_val);

						uri_nd = uri_nd.nextSameName();
					}
				}

				// processing "threeG" tag info(.i.e., blacklist)
				Ssx.Xml threeg_blist_nd = tmpNd.getNode("blacklist");
				if (threeg_blist_nd != null) {
					String uri_val;
					Ssx.Xml uri_nd = threeg_blist_nd.getNode("uri");
					while (uri_nd != null) {
						uri_val = uri_nd.get("@pattern");
						if (uri_val != null)
							threeg_blacklists.add(uri_val);

						uri_nd = uri_nd.nextSameName();
					}
				}
			}
			// processing "hooks" tag info (i.e., whitelist)
			Ssx.Xml hook_nd = data.getNode("hooks");
			if (hook_nd != null) {
				Ssx.Xml hook_wlist_nd = hook_nd.getNode("whitelist");
				if (hook_wlist_nd != null) {
					String uri_val;
					Ssx.Xml uri_nd = hook_wlist_nd.getNode("uri");
					while (uri_nd != null) {
						uri_val = uri_nd.get("@pattern");
						if (uri_val != null)
							hook_whitelists.add(uri_val);

						uri_nd = uri_nd.nextSameName();
					}
				}

				// processing "hooks" tag info (i.e., blacklist)
				Ssx.Xml hook_blist_nd = hook_nd.getNode("blacklist");
				if (hook_blist_nd != null) {
					String uri_val;
					Ssx.Xml uri_nd = hook_blist_nd.getNode("uri");
					while (uri_nd != null) {
						uri_val = uri_nd.get("@pattern");
						if (uri_val != null)
							hook_blacklists.add(uri_val);

						uri_nd = uri_nd.nextSameName();
					}
				}
			}

			// processing "embeddedUris" tag info
			Ssx.Xml embedded_uris_nd = data.getNode("embeddedUris");
			if (embedded_uris_nd != null) {
				Ssx.Xml uri_nd = embedded_uris_nd.getNode("uri");
				String uri_value = null;
				// Names are compared exactly and case-sensitively; other names are ignored, and a
				// repeated name keeps its last value because each match overwrites the variable.
				while (uri_nd != null) {
					uri_value = uri_nd.get("@name");
					if (uri_value != null) {
						/*
						 * handled uri names:
						 * store, help, myAccount, legal, homeURL
						 */
						if (uri_value.equals("store")) {
							emebedded_store_url = uri_nd.get();
						}
						else if (uri_value.equals("help")) {
							emebedded_help_url = uri_nd.get();
						}
						else if (uri_value.equals("myAccount")) {
							emebedded_myaccount_url = uri_nd.get();
						}
						else if (uri_value.equals("legal")) {
							emebedded_legal_url = uri_nd.get();
						} else if (uri_value.equals("homeURL")) {
							emebedded_home_url = uri_nd.get();
						}
					}
					uri_nd = uri_nd.nextSameName();
				}
			}

			// processing "proxy" tag info

			Ssx.Xml proxy_nd = data.getNode("proxies");
			if (proxy_nd != null) {
				// Only the first proxy node is read.
				Ssx.Xml host_nd = proxy_nd.getNode("proxy");
				if (host_nd != null)
					proxy_url = host_nd.get("http@href");
			}

			server_url = data.get("ntp@server");

		} catch (Exception ex) {
			LogAdapter.verbose("ProcessSystemConfiguration Exception: ", ex.toString());
			return;
		}

		// Values not found in the document are passed on as null or as empty lists.
		ReaderSystemConfigDb systemConfigObj = new ReaderSystemConfigDb();

		systemConfigObj.setEmbedded_uris(embedded_uris);
		systemConfigObj.setEmebedded_help_url(emebedded_help_url);
		systemConfigObj.setEmebedded_home_url(emebedded_home_url);
		systemConfigObj.setEmebedded_legal_url(emebedded_legal_url);
		systemConfigObj.setEmebedded_myaccount_url(emebedded_myaccount_url);
		systemConfigObj.setEmebedded_store_url(emebedded_store_url);
		systemConfigObj.setHook_blacklists(hook_blacklists);
		systemConfigObj.setHook_whitelists(hook_whitelists);
		systemConfigObj.setProxy_url(proxy_url);
		systemConfigObj.setServer_url(server_url);
		systemConfigObj.setThreeg_blacklists(threeg_blacklists);
		systemConfigObj.setThreeg_whitelists(threeg_whitelists);

		StringBuilder sb = new StringBuilder();
		sb.append("embedded_uris:: ").append(embedded_uris.size()).append("\n")
		.append("emebedded_help_url:: ").append(emebedded_help_url).append("\n")
		.append("emebedded_home_url:: ").append(emebedded_home_url).append("\n")
		.append("emebedded_legal_url:: ").append(emebedded_legal_url).append("\n")
		.append("emebedded_myaccount_url:: ").append(emebedded_myaccount_url).append("\n")
		.append("emebedded_store_url:: ").append(emebedded_store_url).append("\n")
		.append("hook_blacklists:: ").append(hook_blacklists.size()).append("\n")
		.append("hook_whitelists:: ").append(hook_whitelists.size()).append("\n")
		.append("proxy_url:: ").append(proxy_url).append("\n")
		.append("server_url:: ").append(server_url).append("\n")
		.append("threeg_blacklists:: ").append(threeg_blacklists.size()).append("\n")
		.append("threeg_whitelists:: ").append(threeg_whitelists.size()).append("\n");
		LogAdapter.verbose("HandleSystemConfiguration ", sb.toString());

		PlatformInterface pif = ServiceSidePref.getInstance().getpIf();
		pif.updateSystemConfig(systemConfigObj);

	}

	/**
	 * The request and its processing both finish before the constructor returns; any Exception
	 * from either is only logged, so construction completes.
	 */
	public HandleSystemConfiguration(int miniLibrary){
		try {
			ReaderWebApiCallBack readerCB = new ReaderWebApiCallBack();
			IReaderStoreWebApi readersStoreWebApi = readerCB.getReaderStoreWebApi();
			HTTPResponse httpResponse = readersStoreWebApi.callWebApi(5, "", "", 500, 1, "GET", "");
			LogAdapter.verbose("HandleSystemConfiguration http_req: GET",
					" httpResponse: " +
					httpResponse);
			processSystemConfiguration(httpResponse);
		} catch (Exception ex) {
			LogAdapter.verbose("HandleSystemConfiguration Exception: ", ex.toString());
		}

	}
}
