package testsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The tests' books: an EPUB starts with its "mimetype" entry, stored uncompressed. */
public final class EpubZip {

    private EpubZip() {
    }

    /** An EPUB3 with one chapter ("Hello, reader."); a protected one also holds the rights file of a DRM book. */
    public static File writeBook(File file, String title, boolean protectedBook) throws IOException {
        // Closing the stream writes the zip's central directory; the file is incomplete until
        // then.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            putMimetype(zip);
            // For an unprotected book, the rights entry has a null name and is skipped below.
            String[][] entries = {
                {"META-INF/container.xml", "<?xml version='1.0'?><container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                    + "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version='1.0'?><package xmlns='http://www.idpf.org/2007/opf' version='3.0' unique-identifier='id'>"
                    + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:identifier id='id'>" + file.getName() + "</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:creator>Test Author</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/></manifest>"
                    + "<spine><itemref idref='c1'/></spine></package>"},
                {"OEBPS/c1.xhtml", "<?xml version='1.0'?><html xmlns='http://www.w3.org/1999/xhtml'><head><title>One</title></head>"
                    + "<body><p>Hello, reader.</p></body></html>"},
                {protectedBook ? "META-INF/rights.xml" : null, "<rights/>"}};
            for (String[] e : entries) {
                if (e[0] != null) {
                    zip.putNextEntry(new ZipEntry(e[0]));
                    zip.write(e[1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    /**
     * Must be called before any other entry is written, so that mimetype is the zip's first entry.
     */
    public static void putMimetype(ZipOutputStream zip) throws IOException {
        // No trailing newline: the entry holds exactly this text.
        byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        ZipEntry first = new ZipEntry("mimetype");
        // A STORED entry needs its size and CRC before it is written, or ZipOutputStream throws a
        // ZipException.
        first.setMethod(ZipEntry.STORED);
        first.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        first.setCrc(crc.getValue());
        zip.putNextEntry(first);
        zip.write(mimetype);
        zip.closeEntry();
    }
}
