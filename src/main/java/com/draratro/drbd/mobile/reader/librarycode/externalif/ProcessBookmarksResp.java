package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.library.LibraryCallbacks;
import app.library.LibraryHolder;

/**
 * All work happens in the constructor: the response is parsed by opcode, 0 pull, 1 create, 2
 * update, and any other opcode is ignored.
 */
public class ProcessBookmarksResp  {
	
	public final HTTPResponse response;
	public final AnnotationDbOperation annotationDbOperation;
	public final Annotation annotation;
	public final Book book;

	@SuppressWarnings("unchecked")
	public ProcessBookmarksResp(HTTPResponse resp, int opcode, AnnotationDbOperation annot_db_op, 
	Annotation annotation, Book book, IReaderStoreWebApi api) {
		
		this.annotationDbOperation = annot_db_op;
		this.annotation = annotation;
		this.response = resp;
		this.book = book;
		
		// A null response means the request failed; the API status, notices and errors are passed
		// to CoreCallBack, and onBookmarksProcessed is not called.
		if (resp == null) {
			if (api != null) {
				CoreCallBack core_call_back = new CoreCallBack();
				core_call_back.takeAction(api.getStatusCode(), api.getNotices(), api.getErrors(), api.getErrorMessage());
			}
			
		} else
		{
			switch(opcode) {
			case 0:
				processPull(resp);
				break;
			case 1:
				processCreate(resp);
				break;
			case 2:
				processUpdate(resp);
				break;
			default:
				break;
			}
			
			// Runs for every non-null response, including unknown opcodes and pulls that queued a
			// follow-up page.
			LibraryCallbacks lib_cb = ((LibraryCallbacks) LibraryHolder.getInstance().callbacks);
			lib_cb.onBookmarksProcessed();
		}

	}
	
	@SuppressWarnings("unchecked")
	private Annotation findIfAnnExist(ArrayList list, String id) {
		int     jj;
		Annotation annotation;
		
		for(jj=0; jj<list.size(); jj++)
		{
			annotation = (Annotation)list.get(jj);
			if(annotation.getBookmark_id().equals(id))
			{
				// The annotation does exist
				return annotation;
			}
		}
		return null;
	}
    
	/**
	 * Positions are URL-safe Base64 with no line wraps; an empty or null string gives null instead
	 * of a decode error.
	 */
	private byte[] getBytesFromPosString(String str)
	{	
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		return Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP);
	}
	
	/**
	 * The element name is tried in two spellings, "openSearch" then "opensearch". A missing node
	 * or a parse failure gives 0.
	 */
	private static int getOpenSearchValue(Ssx.Xml feed_node, String str, String alt_str)
	{
		try {
			Ssx.Xml node = feed_node.getNode(str);
			if (node == null) node = feed_node.getNode(alt_str);
			return node != null ? node.getInt() : 0;
		}
		catch (Exception ignore) { LogAdapter.error("HandleBookmarks", 
		"getOpenSearchValue: " + str + ": caught Exception", ignore); }
		return 0;
	}
    
	/**
	 * Saves the server-assigned id and etag and clears the to-be-posted flag. It returns without
	 * change when there is no annotation or no entry node, and swallows parse errors silently.
	 */
	private void processUpdate(HTTPResponse resp)
	{
		Ssx ssx_mgr;
		Ssx.Xml ssx_xml;
		Ssx.Xml entry;
		
		// bookmark_id is in the attribute, id
		// bookmark_etag is in the attribute, cat:etag

		if (annotation == null) return;
		ssx_mgr = SsxFactory.createSsx();
		try {
			ssx_xml = ssx_mgr.parse(resp.getContent(), 0, resp.getContentLength());
			if ( (entry=ssx_xml.getNode("entry")) == null ) return;
			annotation.setBookmark_id(entry.get("id"));
			annotation.setBookmark_etag(entry.get("cat:etag"));
			annotation.setTo_be_posted("false");
			book.updateMarkup(annotation, false);
		} catch(Exception ignore) { }
	}

	@SuppressWarnings("unchecked")
	private void processCreate(HTTPResponse resp)
	{
		Ssx    ssx_mgr;
		Ssx.Xml ssx_xml, entry;

		// creates of bookmarks and selections
		// bookmark_id is in the attribute, id
		// bookmark_etag is in the attribute, cat:etag
		// save the bookmark_id 

		if (annotation == null) return;
		ssx_mgr = SsxFactory.createSsx();
		try {
			ssx_xml = ssx_mgr.parse(resp.getContent(), 0, resp.getContentLength());
			if ( (entry=ssx_xml.getNode("entry")) == null ) return;
			annotation.setBookmark_id(entry.get("id"));
			annotation.setBookmark_etag(entry.get("cat:etag"));
			annotation.setTo_be_posted("false");
			book.updateMarkup(annotation, false);
		} catch(Exception ignore) { }
	}
	
	@SuppressWarnings("unchecked")
	private void processPull(HTTPResponse resp) {
		
		Ssx ssx_mgr;
		Ssx.Xml feed_node, entry_node, prev_entry;
		Annotation         annotation;
		String             bookmark_id;
		Annotation         new_annotation;
		ArrayList         annotation_list;
		BookmarksIf        obj;
		ExternalTask       task;
		
		Book book = this.book;
		
		if (annotationDbOperation == null || resp == null)
		return;

		// Markups are pulled a page at a time. Local markups that are not
		// in the feed's idList have been deleted in cloud storage and are
		// deleted locally as well.

		new_annotation = null;
		prev_entry    = null;
		task = null;

		ssx_mgr = SsxFactory.createSsx();
		try {
			// feed header node.
			byte[] bbcontent = resp.getContent();
			feed_node = ssx_mgr.parse(bbcontent, 0, resp.getContentLength());
			LogAdapter.verbose("HandleBookmarks", "markups feed: " + new String(bbcontent));
		
			String updated = feed_node.get("updated");
			
 			// If the feed has no idList node this list stays empty, so the loop below deletes
 			// every local markup.
 			List idList = new ArrayList<String>();
			Ssx.Xml node = feed_node.getNode("cat:idList");
			if (node != null) {
				String ids = node.get();
				String id_array[] = ids.split(",");
				idList = Arrays.asList(id_array);
				LogAdapter.verbose("HandleBookmarks", "idList: " + idList.size() + " ids: " + idList);
			}

			int itemsPerPage = getOpenSearchValue(feed_node, "openSearch:itemsPerPage", "opensearch:itemsPerPage");
			int totalResults = getOpenSearchValue(feed_node, "openSearch:totalResults", "opensearch:totalResults");
			int startIndex = getOpenSearchValue(feed_node, "openSearch:startIndex", "opensearch:startIndex");
			LogAdapter.verbose("HandleBookmarks", "processPull: items_per_page: " + itemsPerPage + 
					", total_results: " + totalResults + ", start_index: " + startIndex);

			// get local book markups
			annotation_list = book.getAllMarkupVector(false);
			if (annotation_list == null) 
				annotation_list = new ArrayList<Annotation>();
			
			if (LogAdapter.devMode) {
				LogAdapter.verbose("HandleBookmarks", "processPull: " + annotation_list.size() + " existing annotations");
				for (Object object : annotation_list) {
					annotation = (Annotation) object;
					LogAdapter.verbose("HandleBookmarks", "processPull: " + annotation.getBookmark_id() + 
							", type: " + annotation.getAnno_type() + 
							", page: " + annotation.getIntrinsicPage() + " (" + new String(annotation.getStartPos()) + ")");
				}
			}
			
			// check for deleted annotations
			for (int index=0; index<annotation_list.size(); ) {
				annotation = (Annotation) annotation_list.get(index);
				bookmark_id = annotation.getBookmark_id();
				if (idList.contains(bookmark_id) == false) { 
					// bookmark does not appear in idList, therefore has been deleted in cloud storage.
					// delete local copy of annotation and remove from list
					LogAdapter.verbose("HandleBookmarks", "processPull: deleting annotation " + bookmark_id);
					AnnotationDbOperation.getInstance().delete(annotation, false, book);
					annotation_list.remove(index);
				}
				else {
					index++; // only increment index if annotation was not deleted
				}
			}
					
			// percent position; keeps its last value when an entry has none
			int    page = 0;

			// loop over in feed nodes, which are all markups
			entry_node=feed_node.getNode("entry");
			// Comparing against prev_entry guards against nextSameName returning the same node
			// again. The continue statements below advance to the next entry, so a missing
			// position skips just that entry.
			while((entry_node!=null) && (prev_entry!=entry_node))
			{
				// get values from node
				String markup_type = entry_node.get("usr:markupType");
				bookmark_id        = entry_node.get("id");

				// check if we have an existing annotation for this id
				if( (annotation=findIfAnnExist(annotation_list, bookmark_id)) == null)
				{
					// create new annotation
					byte[] start_pos = null;
					byte[] end_pos = null;
					
					// get start and end position for annotation. 
					String p = entry_node.get("usr:position@start");
					if (p == null) {
						// missing start position skips this entry
						prev_entry = entry_node;
						entry_node = entry_node.nextSameName();
						continue;
					}
						
					start_pos = getBytesFromPosString(p);
					
					try {
						p = entry_node.get("usr:position@percent");
						// A missing or non-numeric percent keeps the previous entry's value, or 0
						// for the first entry.
						if (p != null)
							page = Integer.valueOf(p);
					}
					catch (Exception ignore) {}
					
					// Any markupType other than "bookmark" is treated as a selection, type 2, and
					// must have an end position. A null markupType throws, which aborts this pull.
					if (markup_type.equals("bookmark")) {
						new_annotation = new Annotation(start_pos, page, 1);
						
						// get an optional end position
						p = entry_node.get("usr:position@end");
						if (p != null) {
							end_pos = getBytesFromPosString(p);
							new_annotation.setEnd_pos(end_pos);					
						}
					}
					else {						
						p = entry_node.get("usr:position@end");
						if (p == null) {
							// missing end position skips this entry
							prev_entry = entry_node;
							entry_node = entry_node.nextSameName();
							continue;
						} 
						end_pos = getBytesFromPosString(p);
						new_annotation = new Annotation(start_pos, end_pos, page, 2);
					}
					

					
					new_annotation.setCreated_time
					(HandleBookmarks.parseTimeStamp(entry_node.get("usr:svcCreateDate")));
					new_annotation.setUpdated_time
					(HandleBookmarks.parseTimeStamp(entry_node.get("updated")));
					new_annotation.setSync_status("true");
					new_annotation.setBookmark_comment(entry_node.get("usr:comment"));
					new_annotation.setBookmark_title(entry_node.get("title"));
					new_annotation.setBookmark_id(entry_node.get("id"));
					new_annotation.setBookmark_etag(entry_node.get("cat:etag"));
					new_annotation.setDeviceName(entry_node.get("usr:deviceName"));
					
					String startPosStr = new String(new_annotation.getStartPos());
					String bookFormat = book.getBookFormat();
					LogAdapter.verbose("HandleBookmarks", "BookFormat : " + bookFormat + ", startPos : " + startPosStr);
					
					//Annotations with old type position cannot be handled.
					boolean isAnnotationOK = true;
					// EPUB markups whose start position lacks "epubcfi" are skipped, so they are
					// never stored locally.
					if ("application/epub+zip".equals(bookFormat) && (startPosStr.contains("epubcfi") == false)) {
						isAnnotationOK = false;
					}
					
					if (isAnnotationOK) {
						// now add it
						LogAdapter.verbose("HandleBookmarks", "processPull: adding annotation " + bookmark_id);
						book.addMarkup(new_annotation, false);
					}
				}
				else
				{
					// update the existing annotation
					annotation.setUpdated_time(HandleBookmarks.parseTimeStamp(entry_node.get("updated")));
					annotation.setSync_status("true");
					annotation.setBookmark_comment(entry_node.get("usr:comment"));
					annotation.setBookmark_title(entry_node.get("title"));
					// An existing markup's position is not refreshed from the feed; only metadata
					// and type are updated.
					annotation.setAnno_type((markup_type.equals("bookmark") ? 1 : 2));
					annotation.setDeviceName(entry_node.get("usr:deviceName"));
					
					// update
					LogAdapter.verbose("HandleBookmarks", "processPull: updating annotation " + bookmark_id);
					book.updateMarkup(annotation, false);
				}


				// move onto the next markup
				prev_entry = entry_node; 
				entry_node = entry_node.nextSameName();
			}
        
			// check if we need to post another page request
			int nextStartIndex = startIndex + itemsPerPage;
			// Example: startIndex 1, itemsPerPage 20 gives nextStartIndex 21. With totalResults 45
			// another pull is queued from 21; with 15 the sync time is saved. totalResults 0 also
			// counts as finished.
			if ((totalResults == 0) || (totalResults < nextStartIndex)) {
				// all markups of this book have been received,
				// save new timestamp
				book.setMarkup_Synctime(updated);
				BookDbOperation.getInstance().update(book, true);
			}
			else 
			{
				// queue another pull
				obj = new BookmarksIf();
				obj.setBook(book);
				obj.setMarkupindex(nextStartIndex);
				obj.setOpcode(0);

				task = new ExternalTask(2);
				task.setObj(obj);

				// Returns without updating the reading activity; the next page handles that when
				// it finishes.
				new HandleBookmarks(task);
				return;
			}
		}

		catch(java.lang.Exception ignore) {
			LogAdapter.error("HandleBookmarks", "processPull: Exception", ignore);
		}
		
		// Also runs after an exception, so the reader is refreshed even when a pull fails.
		this.updateReadingActivity();
	}  
	
	private void updateReadingActivity() {
		ReaderKitActivity rka = null;
		
		if(ClientConfigMgr.getInstance().getBookReadingActContext() instanceof ReaderKitActivity) {
			
			rka = 
				(ReaderKitActivity)ClientConfigMgr.getInstance().
				getBookReadingActContext();
		}
		if(rka != null) {
			Message msg = new Message();
			msg.what =1;
			// Message code 1 is sent only when the current reading context is a ReaderKitActivity.
			rka.sendMessage(msg);
		}
	}
	

}
