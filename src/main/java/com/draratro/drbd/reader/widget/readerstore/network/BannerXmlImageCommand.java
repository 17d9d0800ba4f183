/*
 * Downloads a banner image with a plain GET that sends no extra headers. execute returns the
 * response only for status 200 with a non-null body. saveImageFile takes the file name from
 * Content-Disposition or else from the URL, rejects any name that is not a bare file name, and
 * writes the bytes with FileUtils under the given directory.
 */
package com.draratro.drbd.reader.widget.readerstore.network;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.net.http.HTTPUtil;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.SortedMap;

public class BannerXmlImageCommand extends BannerCommand {

    /**
     * Prefers the Content-Disposition filename; an empty result there falls through to the URL. An
     * empty name from the URL is returned as it is, and only a null name throws
     * IllegalArgumentException.
     */
    private static String getFileName(String url, String contentDispositionHeader) {

        String filename = null;

        //Parse file name from Content-Disposition
        if (contentDispositionHeader != null && contentDispositionHeader.length() > 0) {
            filename = HTTPUtil.parseFilenameFromContentDisposition(contentDispositionHeader);
            if (filename != null && filename.length() > 0) {
                return filename;
            }
        }

        //If filename is not included in the response header,
        //Parse file name from url
        filename = HTTPUtil.parseFilenameFromUrl(url);

        if (filename != null && filename.length() > 0) {
            return filename;
        }

        if (filename == null) {
            throw new IllegalArgumentException("Need to create unique filename");
        }

        return filename;

    }

    public static String saveImageFile(String path, HTTPResponse response)
            throws FileNotFoundException, IOException {

        // A null body returns null without touching the disk.
        byte[] imageData = response.getContent();

        if (imageData != null) {
            String contentDisposition = response.getHeaderField("Content-Disposition");
            return saveImageFile(path, imageData, response.getUrl(), contentDisposition);

        } else {
            return null;
        }

    }

    private static String saveImageFile(String path, byte[] data, String url, String contentDispositionHeader)
            throws FileNotFoundException, IOException {
        String fileName = getFileName(url, contentDispositionHeader);
        // new File(name).getName() drops any directory part, so a name such as a/b or ../x differs
        // from its own getName and is rejected, as are . and .. on their own.
        if (!isPlainFileName(fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // The target is path, File.separator and fileName joined; for example, /data/banners and
        // b1.png give /data/banners/b1.png where the separator is /.
        FileUtils.save(data, new StringBuffer(path).append(File.separator).append(fileName).toString());
        return fileName;
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName.equals(new File(fileName).getName())
                && !fileName.equals(".")
                && !fileName.equals("..");
    }

    @Override
    public final SortedMap<String, String> createHeaders() {
        // Null makes the base execute hand no header map to createHTTPRequest.
        return null;
    }

    @Override
    public HTTPResponse execute(String targeturl) throws BannerException {

        HTTPResponse response = super.execute(targeturl);

        if (response != null) {
            // A non-200 status or a null body returns null; a null response from the base class is
            // returned as null.
            if (response.getStatusCode() != 200) {
                return null;
            }

            if (response.getContent() == null) {
                return null;
            }
        }

        return response;

    }

}
