package com.draratro.drbd.epubreader2.media2;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.draratro.jp.DrmManager.DecryptedInputStream;

import java.io.IOException;

/**
 * RdkDataSource. Reads data from a DecryptedInputStream.
 */
public class RdkDataSource implements DataSource {

    private DecryptedInputStream _in;
    private long _length;
    private Uri _uri;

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
     * Skips the stream to the DataSpec's position and reports the bytes left from there, so a
     * player that reopens at an offset reads from that offset of a fresh stream.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        _uri = dataSpec.uri;
        long toSkip = dataSpec.position;
        while (toSkip > 0) {
            long skipped = _in.skip(toSkip);
            if (skipped <= 0) {
                break;
            }
            toSkip -= skipped;
        }
        return _length - (dataSpec.position - toSkip);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return _in.read(buffer, offset, readLength);
    }

    /** The uri of the DataSpec last opened. */
    @Override
    public Uri getUri() {
        return _uri;
    }

    /**
     * Clearing the field makes a second close a no-op; read after close would fail on the null
     * stream.
     */
    @Override
    public void close() throws IOException {
        if (_in != null) {
            _in.close();
            _in = null;
        }
    }
}
