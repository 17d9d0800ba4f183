/*
 * Fetches the detailed recommendation feed from the store web API, turns each XML entry into a
 * Recommendation record, and hands the set to the recommendation database. All the work runs
 * inside the constructor: it builds the query, calls the API, and either parses the response
 * through processRecommendations or routes the failure through CoreCallBack and
 * sendWebCallBackMsg. The feed's etag is kept in preferences under RECOMMENDATION_HASH, so an
 * unchanged feed is skipped without touching the database. Status events are reported through
 * sendRecommendationStatus before the request and after a parsed response.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.resources.ErrorLogUtil;

import app.library.ImageUtils;

public class HandleRecommendation {

    /**
     * Created at the start of the constructor and set back to null once the request has been
     * handled, so it only refers to a live API object while the constructor runs.
     */
    public IReaderStoreWebApi webApi;
    /**
     * Raw insertion-ordered set of Recommendation records from the latest parse;
     * processRecommendations creates it on first use and clears it on later calls.
     */
    public LinkedHashSet recommendations;

    public HandleRecommendation(ExternalTask task) {
        LogAdapter.verbose("HandleRecommendation", "HandleRecommendation");
        try {
            webApi = ReaderStoreWebApiFactory.createInstance();
            // If the factory yields no API object, nothing is requested and no status event is
            // sent.
            if (webApi == null) {
                return;
            }
            // The start event goes out before any query building, so listeners see it even when
            // the request later fails.
            sendRecommendationStatus(65537);

            //fetch the detailed response from the API
            String requestParam = "flds=" + URIEncoder.encode("{$tp=" +
                    "detailed" + "}");

            // The language comes from the device locale and the country from the saved region, so
            // the feed can differ per device setting.
            Locale locale = Locale.getDefault();
            String languageCode = locale.getLanguage();
            String countryCode = RegionSettings.getInstance().getRegionCodeFromPreferences(ClientConfigMgr.getAppContext());
            // An empty language code adds no languageCode parameter to the query.
            if (languageCode.length() != 0) {
                requestParam = requestParam + "&languageCode=" + languageCode;
            }

            // A saved region code of "--" adds no countryCode parameter.
            if (!countryCode.equals("--")) {
                requestParam = requestParam + "&countryCode=" + countryCode;
            }
            long configRecommLimit = FirebaseRemoteConfig.getInstance().getLong("recommendation_limit");
            LogAdapter.verbose("HandleRecommendation", "FA config: " + "recommendation_limit" + "=" + configRecommLimit);
            // A remote-config limit above zero is sent as is. Zero or a negative value falls back
            // to 24; for example, a configured 0 gives "&limit=24".
            if (configRecommLimit > 0) {
                requestParam += "&limit=" + String.valueOf(configRecommLimit);
            } else {
                requestParam += "&limit=24";
            }

            // This value is only written to the log; the real comparison with the stored hash
            // happens against the response etag in processRecommendations.
            String rHash = AppPreferencesIf.getInstance().getStringValue("RECOMMENDATION_HASH", "");
            LogAdapter.verbose("HandleRecommendation", "contentID: " + "" + ", query: " + requestParam + ", hash: " + rHash);

            HTTPResponse response = webApi.callWebApi(4, "", requestParam, 500, 1, "GET", "");

            // A non-null response is always passed to processRecommendations, which applies its
            // own status-code check. The finish event is therefore sent even for a non-200 reply.
            if (response != null) {
                processRecommendations(response);
                LogAdapter.verbose("HandleRecommendation execute finish: ", "RT_FINISH_GET");
                sendRecommendationStatus(65536);
            } else {
                if (webApi != null) {
                    WebApiConstants.Notices notices = webApi.getNotices();
                    LogAdapter.verbose("HandleRecommendation", "checking if network error occurred - notice: "+ notices);

                    // NoInternet, SSLPeerUnverified and StoreDown end the call silently. Every
                    // other notice goes both to CoreCallBack and to sendWebCallBackMsg.
                    if (notices == WebApiConstants.Notices.NoInternet
                            || notices == WebApiConstants.Notices.SSLPeerUnverified
                            || notices == WebApiConstants.Notices.StoreDown) {
                        // no callback for these notices
                    } else {
                        CoreCallBack mCoreCallBack = new CoreCallBack();
                        mCoreCallBack.takeAction(webApi.getStatusCode(), notices, webApi.getErrors(),webApi.getErrorMessage());
                        sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(),webApi.getErrorMessage());
                    }
                }
                // Returning here leaves the method before the forget call at the end.
                return;
            }
        } catch (Exception e) {
            ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), "HandleRecommendation", e);

            // Any exception from query building, the API call or parsing ends up here and is
            // reported with the same notice rules as a null response.
            WebApiConstants.Notices notices = webApi.getNotices();
            LogAdapter.verbose("HandleRecommendation", "checking if network error occurred - notice: "+ notices);

            if (notices == WebApiConstants.Notices.NoInternet
                    || notices == WebApiConstants.Notices.SSLPeerUnverified
                    || notices == WebApiConstants.Notices.StoreDown) {
                // no callback for these notices
            } else {
                CoreCallBack mCoreCallBack = new CoreCallBack();
                mCoreCallBack.takeAction(webApi.getStatusCode(), notices, webApi.getErrors(),webApi.getErrorMessage());
                sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(),webApi.getErrorMessage());
            }

        }
        // Reached after a processed response or a caught exception. Both earlier returns leave the
        // method before this line.
        webApi.forget();
        webApi = null;
    }

    /**
     * Parses the response XML into records, skips the work when the etag matches the stored hash,
     * and stores the new hash only after every entry is read. The resulting set replaces the
     * database contents only when it is non-empty and the update succeeds.
     */
    private void processRecommendations(HTTPResponse response) {

        // The set is reused across calls, so any earlier results are cleared before parsing.
        if (recommendations == null) {
            recommendations = new LinkedHashSet();
        } else {
            recommendations.clear();
        }

        // Creators and awards are gathered per entry into these sets and emptied at the end of
        // each loop pass. Being sets, they drop duplicate names within an entry.
        LinkedHashSet creators = new LinkedHashSet();
        LinkedHashSet awardlist = new LinkedHashSet();
        // Holds the entry just processed. The loop stops if nextSameName hands back that same
        // node, which prevents an endless pass over one entry.
        Ssx.Xml lastNode = null;

        Ssx ssx = SsxFactory.createSsx();

        try {
            //log for status code and length of response content
            int httpResponseStatusCode = response.getStatusCode();
            LogAdapter.verbose("HandleRecommendation: ",
                    "HTTP Response Status Code: " + httpResponseStatusCode);
            byte[] xmlContent = response.getContent();
            int xmlLength = response.getContentLength();
            LogAdapter.verbose("HandleRecommendation: ",
                    "HTTP Response Body Length: " + xmlLength);

            // Only a 200 reply with at least one content byte is parsed. Returning here also skips
            // the database update at the end.
            if (httpResponseStatusCode != 200
                    || xmlContent == null|| xmlLength < 1) {
                return; //response not ok
            }

            Ssx.Xml xml = ssx.parse(xmlContent, 0, xmlLength);

            if (xml == null) {
                LogAdapter.verbose("HandleRecommendation: ", "xml is null");
                return;
            }

            String etag = response.getHeaderField("etag");

            LogAdapter.verbose("HandleRecommendation etag: ", etag==null ? "null" : etag);

            if (!TextUtils.isEmpty(etag)) {
                // strip the surrounding quotes
                if ((etag.length() > 0) && (etag.charAt(0) == 0x22)) {
                    etag = etag.length() > 1 ? etag.substring(1) : "";
                    if (etag.length() > 0 && (etag.charAt(etag.length() - 1) == 0x22)) {
                        etag = etag.length() > 1 ? etag.substring(0, etag.length() - 1) : "";
                    }
                }

                LogAdapter.verbose("HandleRecommendation", "etag: " + etag);

                // An etag equal to the stored hash means the feed is unchanged. The method returns
                // before parsing any entry, so both the database and the stored hash stay as they
                // were.
                if (etag.equals(AppPreferencesIf.getInstance().
                        getStringValue("RECOMMENDATION_HASH"))) {
                    return;
                }
            }

            LogAdapter.verbose("HandleRecommendation", "hash: " + etag);
            // The hash is stored only after all entries are parsed, so a failure below leaves
            // the same feed to be read again next time.

            Ssx.Xml item = xml.getNode("entry");

            // These values are declared outside the loop and reset for each entry.
            String entry_id = "", link_href = "", link_webpreview_href = "", entry_title = "",
                    category_term = "", productID = "",
                    creator_name = "",
                    media_url = "";
            String book_file_size = "", publisher = "", book_type = "", book_short_description = "";
            String productType = "", enhancedType = "";
            byte[] frontcover = null;


            // Walks the sibling "entry" nodes in order, starting from the first one.
            while (item != null && lastNode != item) {
                LogAdapter.verbose("HandleRecommendation: ", "item:" + item);
                // These three fields are reset for each entry, so a missing category, identifier
                // or creator does not carry over from the previous entry.
                category_term = ""; productID = ""; creator_name = "";

                entry_id = item.get("id");
                link_href = HandleEntitlement.findWebDetailLink(item);
                link_webpreview_href = HandleEntitlement.findHrefLink(item, "web-preview");

                String entry_updated = item.get("updated");
                entry_title = item.get("title");

                Ssx.Xml category = item.getNode("category");
                if (category != null) {
                    category_term = category.get("@term");
                }

                Ssx.Xml identifier = item.getNode("dc:identifier");
                // Scans every dc:identifier. The last one typed "sonyBookId" or "productId" sets
                // productID.
                while (identifier != null) {
                    String catTypetIdentifier = identifier.get("@cat:type");
                    String ContentId = null;
                    if (!TextUtils.isEmpty(catTypetIdentifier)) {
                        if (catTypetIdentifier.equals("sonyBookId") || catTypetIdentifier.equals("productId")) {
                            ContentId = identifier.get();
                            productID = ContentId;
                        }
                    }

                    identifier = identifier.nextSameName();
                }

                productType = "";
                enhancedType = "";
                Ssx.Xml format = item.getNode("dc:format");
                // Both format values are lower-cased. When several elements share a scheme, the
                // last one wins.
                while (format != null) {
                    String schemeIdentifier = format.get("@cat:scheme");
                    if (!TextUtils.isEmpty(schemeIdentifier)) {
                        if (schemeIdentifier.equals("productEnhancedType")) {
                            enhancedType = format.get();
                            enhancedType = TextUtils.isEmpty(enhancedType) ? enhancedType : enhancedType.toLowerCase();
                        } else if (schemeIdentifier.equals("productType")) {
                            productType = format.get();
                            productType = TextUtils.isEmpty(productType) ? productType : productType.toLowerCase();
                        }

                    }

                    format = format.nextSameName();
                }

                // creator_name keeps only the first creator, while the loop below adds every
                // creator to the shared set, writing a null name as "".
                Ssx.Xml creator = item.getNode("dc:creator");
                if (creator != null) {
                    creator_name = creator.get();
                }

                while (creator != null) {
                    String cName = creator.get();
                    creators.add(cName == null ? "" : cName);
                    creator = creator.nextSameName();
                }

                String award = null;
                Ssx.Xml cats = item.getNode("cat:awards");
                if (cats != null) {
                    Ssx.Xml cat = cats.getNode("cat:award");
                    // If cat:awards has no cat:award child, award stays null.
                    award = cat == null ? null : cat.get();

                    while (cat != null) {
                        String aName = cat.get();
                        awardlist.add(aName == null ? "" : aName);
                        cat = cat.nextSameName();
                    }
                }

                Ssx.Xml description = item.getNode("dc:description");
                // After this loop the description holds the text of the last dc:description
                // element under the entry.
                while (description != null) {
                    String descType = description.get("@cat:type");
                    book_short_description = description.get();
                    if (!TextUtils.isEmpty(descType) && descType.equals("shortDesc")) {
                        book_short_description = description.get();
                    }
                    description = description.nextSameName();
                }


                Ssx.Xml media = item.getNode("cat:media");

                boolean isSet = false;
                media_url = null;
                String mediaHighRes = null;
                String mediaMidRes = null;

                // Records one URL for each cover size. Each lookup tries the "@cat:url" attribute
                // first and then plain "@url".
                while (media != null) {
                    String myType = media.get("@cat:type");
                    if (!TextUtils.isEmpty(myType)) {
                        if (myType.equals("coverArtFullRes")) {
                            media_url = media.get("@cat:url");
                            if (TextUtils.isEmpty(media_url)) {
                                media_url = media.get("@url");
                            }
                        } else if (myType.equals("coverArtHighRes")) {
                            mediaHighRes = media.get("@cat:url");
                            if (TextUtils.isEmpty(mediaHighRes)) {
                                mediaHighRes = media.get("@url");
                            }
                        } else if (myType.equals("coverArtMidRes")) {
                            mediaMidRes = media.get("@cat:url");
                            if (TextUtils.isEmpty(mediaMidRes)) {
                                mediaMidRes = media.get("@url");
                            }
                        }
                    }
                    media = media.nextSameName();
                }

                // The full-resolution cover is chosen only when StringUtil.isJpeg accepts its URL.
                // High-res and mid-res are fallbacks taken in that order, without that check. For
                // example, a full-res ".png" URL plus a high-res URL selects the high-res one.
                if (!TextUtils.isEmpty(media_url) && StringUtil.isJpeg(media_url)) {
                    isSet = true;
                    LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtFullRes) " + media_url);
                }

                if (!isSet) {

                    if (!TextUtils.isEmpty(mediaHighRes)) {
                        isSet = true;
                        media_url = mediaHighRes;
                        LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtHighRes) " + media_url);
                    } else if (!TextUtils.isEmpty(mediaMidRes)) {
                        isSet = true;
                        media_url = mediaMidRes;
                        LogAdapter.verbose("HandleRecommendation", "processRecommendations: media_url: (coverArtMidRes) " + media_url);
                    }
                }

                // an entry without a usable cover gets no cover
                if (!isSet) {
                    media_url = null;
                }

                book_file_size = item.get("cat:fileSize");

                publisher = item.get("dc:publisher");
                book_type = item.get("dc:subject");

                // The record is keyed by the entry id and then filled through its setters.
                Recommendation recommendationRec = new Recommendation(entry_id);
                recommendationRec.setEntry_id(entry_id);
                recommendationRec.setLink_href(link_href);
                recommendationRec.setLink_webpreview_href(link_webpreview_href);
                recommendationRec.setEntry_title(entry_title);
                recommendationRec.setCategory_term(category_term);
                recommendationRec.setProductID(productID);
                recommendationRec.setProductType(productType);
                recommendationRec.setEnhancedContent(enhancedType);
                // lastNode is set here because the step to the next entry at the end of the loop
                // reads lastNode, not item.
                lastNode = item;

                recommendationRec.setCreator_name(creator_name);
                // All creators are joined with newlines, for example "A\nB". An entry with no
                // creators falls back to creator_name, which is "" after the reset.
                if (creators.size() > 0) {

                    try {
                        recommendationRec.setAllCreators_name(TextUtils.join("\n", creators));
                    } catch (Exception e) {
                        LogAdapter.error("HandleRecommendation", "processRecommendations", e);
                    }
                } else {
                    recommendationRec.setAllCreators_name(creator_name);
                }

                recommendationRec.setAward(award);

                // Likewise, the awards are joined with newlines, falling back to the single award,
                // which may be null.
                if (awardlist.size() > 0) {
                    try {
                        recommendationRec.setAllAwards(TextUtils.join("\n", awardlist));
                    } catch (Exception e) {
                        LogAdapter.error("HandleRecommendation", "processRecommendations", e);
                    }
                } else {
                    recommendationRec.setAllAwards(award);
                }

                recommendationRec.setMedia_url(media_url);

                LogAdapter.verbose("HandleRecommendation",
                        ", entry_id: " + entry_id
                                + ", link_href: " + link_href
                                + ", link_webpreview_href: " + link_webpreview_href
                                + ", entry_updated: " + entry_updated
                                + ", entry_title: " + entry_title
                                + ", category_term: " + category_term
                                + ", productID: " + productID
                                + ", productType: " + productType
                                + ", enhancedType: " + enhancedType
                                + ", creator_name: " + creator_name
                                + ", award: " + award
                                + ", media_url: " + media_url
                );

                // Downloads the cover bytes for the record. A failed download, or a failed PNG
                // conversion, leaves the record with a null cover.
                if (!TextUtils.isEmpty(media_url)) {
                    try {
                        frontcover = ImageUtils.downloadBytes(media_url);
                        boolean isPng;
                        Bitmap decoded = null;
                        try {
                            // Bitmap decoding is done only for PNG data, downsampled to 480x640.
                            isPng = ImageUtils.detectFormat(frontcover) == Bitmap.CompressFormat.PNG;
                            if (isPng) {
                                decoded = ImageUtils.decodeSampled(frontcover, 480, 640);
                            }
                        } catch (Exception ex) {
                            // keep the downloaded bytes unconverted
                            isPng = false;
                        }
                        // PNG covers are re-encoded as JPEG
                        if (isPng) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            try {
                                // Re-encodes at JPEG quality 95 and recycles the bitmap once its
                                // bytes have been written out.
                                decoded.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                decoded.recycle();
                                frontcover = out.toByteArray();
                            } finally {
                                out.close();
                            }
                        }
                    } catch (Exception ex) {
                        frontcover = null; // put null cover
                    }
                } else {
                    frontcover = null;
                }

                recommendationRec.setFrontcover(frontcover);
                recommendationRec.setBook_file_size(book_file_size);
                recommendationRec.setPublisher(publisher);
                recommendationRec.setBook_type(book_type);
                recommendationRec.setBook_short_description(book_short_description);

                if (!TextUtils.isEmpty(media_url)) {
                    String imageType = "";

                    int idx;
                    // Everything from the last '.' in the URL is logged as the image type, for
                    // example ".jpg" for "c/cover.jpg". The size is logged in thousands of bytes,
                    // so 153600 bytes shows as 153.
                    if ((idx = media_url.lastIndexOf('.')) >= 0) {
                        imageType = media_url.substring(idx);
                    }
                    LogAdapter.verbose("HandleRecommendation",
                            "image_data: "
                                    + ((frontcover == null ) ? "null" : (frontcover.length / 1000)+ ", KB")
                                    + ", type: \"" + imageType + '"'
                    );
                }

                LogAdapter.verbose("HandleRecommendation",
                        ", book_file_size: " + book_file_size
                                + ", publisher: " + publisher
                                + ", book_type: " + book_type
                                + ", book_short_description: " + book_short_description
                );

                // Records are added in feed order, and the set keeps that order.
                recommendations.add(recommendationRec);

                try {
                    // The per-entry creator and award sets are emptied so the next entry starts
                    // with none.
                    creators.clear();
                    awardlist.clear();
                } catch (Exception e) {
                    LogAdapter.error("HandleRecommendation", "processRecommendations: clear authors/awards Exception: ",e);                }

                item = lastNode.nextSameName();
            }
            // Reached only when every entry parsed without an exception.
            AppPreferencesIf.getInstance().setStringValue("RECOMMENDATION_HASH",
                    etag);
        } catch (Exception e) {
            // An exception stops parsing and skips the hash save. The records built so far still
            // go on to the database step below.
            LogAdapter.error("HandleRecommendation", "processRecommendations", e);
        }

        LogAdapter.verbose("HandleRecommendation", "processRecommendations: Fresh recommendation count: "
                + recommendations.size());

        // The database is replaced only with a non-empty set, and listeners are told only when
        // updateNewRecommendationSet reports success.
        if (recommendations.size() > 0
                && RecommendationDbOperation.getInstance().updateNewRecommendationSet(recommendations)) {
            RecommendationDbOperation.getInstance().fireDBListener();
        }
    }

    /**
     * All status events, including the start, finish and error events, pass through this one
     * method.
     */
    private void sendRecommendationStatus(int event){
        LogAdapter.verbose("HandleRecommendation", "sendRecommendationStatus");
    }

    /**
     * Turns a failed call into status events, based on the status code first and the notice
     * second.
     */
    private void sendWebCallBackMsg(int err_statusCode, WebApiConstants.Notices notice, WebApiConstants.Errors error, String err_message) {
        LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + err_statusCode + "err_msg: " + err_message +
                "notices: " + notice + ", errors: " + error);


        // Status -20003 or -20004 sends one event and returns before the notice checks.
        if ((err_statusCode == -20003)
                || (err_statusCode == -20004)) {
            sendRecommendationStatus(65540);
            return;
        }

        // Status -20011 does not return, so a NoInternet or SystemError notice can send a second
        // event as well.
        if (err_statusCode == -20011) {
            sendRecommendationStatus(65543);
        }

        if (notice != null) {
            if (notice == WebApiConstants.Notices.NoInternet) {
                sendRecommendationStatus(65541);
            } else if (notice == WebApiConstants.Notices.SystemError) {
                sendRecommendationStatus(65542);
            }
        }
    }
}
