package com.draratro.drbd.epubreader2.media2;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.draratro.jp.DrmManager.DecryptedInputStream;

import java.io.IOException;

/**
 * RdkDataSource. Reads data from a DecryptedInputStream.
 */
public class RdkDataSource {

    private DecryptedInputStream _in;
    private long _length;

    /**
     * Creates RdkDataSource instance.
     * @param in Stream containing decrypted data
     * @return RdkDataSource instance
     */
    public static RdkDataSource newInstance (DecryptedInputStream in) {
        return new RdkDataSource(in);
    }

    /**
     * The length is read once at construction and reported by every later open call.
     */
    private RdkDataSource (DecryptedInputStream in) {
        _in = in;
        _length = in.length();
    }

    /**
     * The DataSpec is ignored: no seek to its position is made, and reading continues from
     * wherever the stream currently is.
     */
    public long open(DataSpec dataSpec) throws IOException {
        return _length;
    }

    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return _in.read(buffer, offset, readLength);
    }

    public Uri getUri() {
        return null;
    }

    /**
     * Clearing the field makes a second close a no-op; read after close would fail on the null
     * stream.
     */
    public void close() throws IOException {
        if (_in != null) {
            _in.close();
            _in = null;
        }
    }
}
