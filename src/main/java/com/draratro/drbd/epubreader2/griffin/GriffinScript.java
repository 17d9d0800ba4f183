package com.draratro.drbd.epubreader2.griffin;

import org.json.JSONObject;

/**
 * The script calls the page view makes into the viewer page: each one is a call of the function
 * of the same name on the viewer's griffin object, with its arguments as JSON literals.
 */
public class GriffinScript {
    private static final String kObject = "griffin";

    private GriffinScript() {
    }

    /**
     * Builds "griffin.<function>(<args>);" with the args joined by commas and inserted verbatim,
     * so each one must already be a valid script literal. For example, call("jumpToPage", "12")
     * gives "griffin.jumpToPage(12);".
     */
    private static String call(String function, String... args) {
        StringBuilder sb = new StringBuilder(kObject).append('.').append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args[i]);
        }
        return sb.append(");").toString();
    }

    public static String addHighlight() {
        return call("addHighlight");
    }

    public static String cancelSearch() {
        return call("cancelSearch");
    }

    public static String clearTextSelection() {
        return call("clearTextSelection");
    }

    public static String deleteCurrentHighlight() {
        return call("deleteCurrentHighlight");
    }

    public static String getSearchKeyword() {
        return call("getSearchKeyword");
    }

    public static String getSelectionText() {
        return call("getSelectionText");
    }

    public static String getToc() {
        return call("getToc");
    }

    public static String pageNext() {
        return call("pageNext");
    }

    public static String pagePrev() {
        return call("pagePrev");
    }

    public static String requestHighlightArray() {
        return call("requestHighlightArray");
    }

    public static String updateViewport() {
        return call("updateViewport");
    }

    public static String addBookmarkByBookmark(JSONObject json) {
        // String.valueOf writes "null" for a null object, so the viewer receives the literal null
        // instead of this method throwing.
        return call("addBookmarkByBookmark", String.valueOf(json));
    }

    public static String deleteHighlight(JSONObject json) {
        return call("deleteHighlight", String.valueOf(json));
    }

    public static String setBookmarkList(JSONObject json) {
        return call("setBookmarkList", String.valueOf(json));
    }

    public static String setItemListOfZipContainer(JSONObject json) {
        return call("setItemListOfZipContainer", String.valueOf(json));
    }

    public static String setSearchResult(JSONObject json) {
        return call("setSearchResult", String.valueOf(json));
    }

    public static String setSettings(JSONObject json) {
        return call("setSettings", String.valueOf(json));
    }

    public static String updateHighlightArray(JSONObject json) {
        return call("updateHighlightArray", String.valueOf(json));
    }

    public static String delBookmarkByBookmark(JSONObject bookmark, boolean notify) {
        // The flag is written bare as true or false, giving for example
        // griffin.delBookmarkByBookmark({...},false);
        return call("delBookmarkByBookmark", String.valueOf(bookmark), String.valueOf(notify));
    }

    public static String jumpToCfi(String cfi) {
        // quote wraps the text in double quotes and escapes it, so quotes or backslashes in a cfi
        // cannot end the literal early.
        return call("jumpToCfi", JSONObject.quote(cfi));
    }

    public static String jumpToPage(int pageNumber) {
        return call("jumpToPage", String.valueOf(pageNumber));
    }

    public static String jumpToUrl(String url) {
        return call("jumpToUrl", JSONObject.quote(url));
    }

    /**
     * Arguments keep the order the viewer function takes them. The two strings are quoted and the
     * three numbers are written plain.
     */
    public static String search(String keyword, int startPosition, int endPosition, int option, String tag) {
        return call("search", JSONObject.quote(keyword), String.valueOf(startPosition), String.valueOf(endPosition),
                String.valueOf(option), JSONObject.quote(tag));
    }

    public static String setViewScale(float scale) {
        // A scale of 1.5F gives griffin.setViewScale(1.5);
        return call("setViewScale", String.valueOf(scale));
    }
}
