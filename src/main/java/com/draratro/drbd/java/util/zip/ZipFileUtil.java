package com.draratro.drbd.java.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes an entry into an existing zip file: the file is copied entry by entry into a temporary file
 * beside it with the named entry left out (stored entries stay stored, so an EPUB's uncompressed
 * "mimetype" keeps its place and form), the new data is added, and the copy replaces the original.
 * A read or write failure leaves the original untouched and throws; false means the copy could not
 * take the original's place.
 */
public class ZipFileUtil {
	public static boolean addOrReplaceFile(String zipPath, String entryName, byte[] data) throws IOException {
		File zipFile = new File(zipPath);
		File tmpFile = new File(zipPath + ".tmp");
		boolean ok = false;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmpFile))) {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					continue;
				}
				if (entry.getMethod() == ZipEntry.STORED) {
					byte[] bytes = readAll(in, buffer);
					ZipEntry copy = storedEntry(entry.getName(), bytes);
					out.putNextEntry(copy);
					out.write(bytes);
				} else {
					out.putNextEntry(new ZipEntry(entry.getName()));
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry(entryName));
			out.write(data);
			out.closeEntry();
			ok = true;
		} finally {
			if (!ok) {
				tmpFile.delete();
			}
		}
		return zipFile.delete() && tmpFile.renameTo(zipFile);
	}

	private static ZipEntry storedEntry(String name, byte[] bytes) {
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(bytes.length);
		entry.setCompressedSize(bytes.length);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		entry.setCrc(crc.getValue());
		return entry;
	}

	private static byte[] readAll(InputStream in, byte[] buffer) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
