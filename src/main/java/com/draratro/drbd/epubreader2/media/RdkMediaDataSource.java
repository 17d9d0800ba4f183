/*
 * Exposes a decrypted stream to Android's media framework as a random-access MediaDataSource. The
 * size is read once from the stream at construction. readAt remembers the offset after the last
 * read and repositions the stream only when a request starts somewhere else, so sequential reads
 * continue without a seek. After close releases the stream, readAt returns -1.
 */
package com.draratro.drbd.epubreader2.media;

import android.media.MediaDataSource;

import com.draratro.jp.DrmManager.DecryptedInputStream;

import java.io.IOException;

import static logging.Logger2.logd;

public class RdkMediaDataSource extends MediaDataSource {
    private DecryptedInputStream _in;
    private long _length;
    /**
     * Stream offset expected after the previous read; each request's position is compared with it.
     */
    private long position;

    public static MediaDataSource newInstance(DecryptedInputStream in) {
        logd(in.getUrl());
        return new RdkMediaDataSource(in);
    }

    private RdkMediaDataSource(DecryptedInputStream in) {
        _in = in;
        _length = in.length();
        position = 0;
    }

    @Override
    public void close() throws IOException {
        logd();
        if( _in != null ) {
            _in.close();
            _in = null;
        }
    }

    @Override
    public long getSize() throws IOException {
        logd(_length);
        return _length;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if( _in != null ) {
            // A request that starts past the end reports end of stream (-1).
            if( position > _length ) {
                return -1;
            }
            // Only seek when the request does not continue from the last read.
            if( this.position != position ) {
                _in.seek(0, position);
                logd(position);
                this.position = position;
            }
            int r = _in.read(buffer, offset, size);
            logd(r, this.position + r);
            this.position += r;
            return r;
        }
        return -1;
    }
}
