package com.draratro.jp.DrmManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This is a {@link java.io.InputStream InputStream} 
 * for decrypted DRM-protected content.
 * </p>
 * <p>
 * The methods of this class throws {@link java.io.IOException IOException} when it has some kind of errors.
 * The thrown exceptions follow the concepts of 
 * each methods of {@link java.io.InputStream InputStream} require.
 * Other I/O errors also throw IOExceptions with some of thier message.
 * </p>
 */
public class DecryptedInputStream extends InputStream {

    public static native long nativeDecryptedStreamGetLength(long self);

    public static native boolean nativeDecryptedStreamIsValid(long self);

    public static native void nativeDecryptedStreamClose(long self);

    public static native long nativeDecryptedStreamSkip(long self, long n);
    
    public static native long nativeDecryptedStreamSeek(long self, long offset, int mode);
    
    public static native int nativeDecryptedStreamReadSome(long self, byte b[]);

    public static native int nativeDecryptedStreamReadOne(long self);

    public static native int nativeDecryptedStreamReadOffLen(long self, byte b[], int off, int length);

    
    public static final int SEEK_BEGIN = 0;
    public static final int SEEK_CURRENT = 1;
    public static final int SEEK_END = 2;
    
    /**
     * Zero means closed or never opened; every public read path checks it before touching native
     * code.
     */
    private long mNativeInstance = 0;
    private String mUrl = null;
    /**
     * Stays -1 until length() has been queried; available() uses that to decide whether to ask
     * native code again.
     */
    private long mLength = -1;
    private byte[] mBuffer;
    private int mBufferSize = 0;
    /**
     * -1 means the buffer holds no readable data yet, which forces a refill on the next read.
     */
    private int mPosInBuffer;
    private long mPosInStream;
    private long mMark;

    private DecryptedInputStream() {
        mLength = -1;
        mBufferSize = 0;
        mPosInStream = 0;
        mPosInBuffer = -1;
        mMark = -1;
        mBuffer = null;
    }

    /**
     * Updates temporary internal buffer in this class.
     * @return returns true when it updated the buffer correctly and false it couldn't update it
     */
    private boolean updateBuffer() throws OutOfMemoryError {
        try {
            // Called for its side effect: on first use length() allocates mBuffer, so the native
            // read below gets a real array.
            available();
        } catch(java.io.IOException e) {
            // ignored
        }

        // updates the buffer even if mBuffer is null.
        mBufferSize = nativeDecryptedStreamReadSome(mNativeInstance, mBuffer);
        // A zero or negative count marks end of stream or failure; mPosInBuffer is then left as it
        // was.
        if (0 >= mBufferSize) {
            return false;
        }

        mPosInBuffer = 0;
        return true;
    }

    /** 
     * Returns an estimated number of bytes that can be read or skipped from this InputStream.
     * 
     *     @return the number of bytes that can be read from this InputStream.
     *     
     *     @throws IOException the InputStream has been previously closed.
     */
    @Override
    public int available() throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        if (-1 != this.mLength) {
            // The cast to int truncates, so streams over Integer.MAX_VALUE bytes can report a
            // wrong count.
            return (int)(this.mLength - mPosInStream);
        } else {
            return (int)length();
        }
    }
    
    /** 
     * Closes this InputStream and frees all the resources.
     *
     * @throws IOException the InputStream has been already closed.
     */
    @Override
    public void close() throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        // mNativeInstance is cleared after closing, so a second close() throws instead of freeing
        // the native stream twice.
        nativeDecryptedStreamClose(mNativeInstance);
        mNativeInstance = 0;
    }

    /**
     * Returns a URL which this DecryptedInputStream instance holds.
     * @return a URL which this DecryptedInputStream has
     */
    public String getUrl() {
        return mUrl;
    }

    /** 
     * Returns the DecryptedInputStream is broken or not.
     * @return DecryptedInputStream is broken or not.
     */
    public boolean isValid() {
        if (0 == mNativeInstance) {
            return false;
        }
        return nativeDecryptedStreamIsValid(mNativeInstance);
    }

    /** 
     * Returns the total size of this InputStream in bytes.
     *
     * @return the total number of bytes in this InputStream.
     */
    public long length() {
        // Buffer size follows the stream length: e.g. a 10,000 byte stream gets a 10,000 byte
        // buffer, 100 KiB gets 64 KiB, and 1 MiB gets 512 KiB.
        long length = nativeDecryptedStreamGetLength(mNativeInstance);
        if (null == mBuffer) {
            if (length < 64*1024) {
                mBuffer = new byte[(int)length];
                return length;
            }
            if (length < 512*1024) {
                mBuffer = new byte[64*1024];
                return length;
            }
            mBuffer = new byte[512*1024];
        }
        return length;
    }

    /** 
     * Sets a mark position in this InputStream.
     * The parameter readLimit is ignored.
     *
     * @param readLimit
     *          the number of bytes before this mark becomes invalid.
     */
    @Override
    public void mark(int readLimit) {
        // readLimit is ignored, because reset() seeks the native stream back instead of keeping
        // bytes in memory.
        mMark = mPosInStream;
    }

    /** 
     * Indicates whether this InputStream supports mark and reset.
     * @return true: valid
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /** 
     * Reads a single byte from this InputStream and returns the byte as an integer.
     *
     * @return the byte read or -1 if the end of stream has been reached.
     * @throws IOException DecryptedInputStream.read() throws an IOException while it is read() called.
     */
    @Override
    public int read() throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        // Before the constructor has set mLength this compares against -1, so any position reads
        // as end of stream.
        if (mPosInStream >= mLength) {
            // already reached end of stream
            return -1;
        }
        if (null == mBuffer || -1 == mPosInBuffer || mPosInBuffer >= mBufferSize) {
            boolean isUpdated = false;
            try {
                isUpdated = updateBuffer();
            } catch (java.lang.OutOfMemoryError e) {
                throw new java.io.IOException("Caught an exception at UpdateBuffer: OutOfMemoryError");
            }
            if (!isUpdated) {
                // reached end of stream
                return -1;
            }
        }
        if (null == mBuffer) {
        	// mBuffer is null when it reached end of stream
        	return -1;
        }

        mPosInStream++;
        // Masking with 0xff turns the signed byte into 0..255, so the data byte 0xFF is not
        // mistaken for the -1 end marker.
        return 0x00ff & mBuffer[mPosInBuffer++];
    }

    /** 
     * Resets this stream to the last marked location.
     *
     * @throws IOException
     *          reset() failed for wrong marked location or other IO errors.
     *          thrown when this InputStream has not been marked (mMark == -1).
     */
    @Override
    synchronized public void reset() throws java.io.IOException {
        if (-1 == mMark) {
            throw new java.io.IOException("not marked");
        }
        // The native stream is seeked back and the buffer refilled, so data already in the buffer
        // is dropped.
        mPosInStream = mMark;
        nativeDecryptedStreamSeek(mNativeInstance, mMark, SEEK_BEGIN);
        updateBuffer();
    }

    /**
     * Sets a pointer value of this stream.
     * @param seekMode Specify from where to seek the position.
     * @param seekPos Position you want to move the pointer.
     * @return Returns the new position, clamped to the stream bounds.
     * @throws IOException when the stream is not open.
     */
    public long seek(int seekMode, long seekPos) throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        // Seek to the position in Native side firstly
        if (SEEK_CURRENT == seekMode) {
            nativeDecryptedStreamSeek(mNativeInstance, mPosInStream + seekPos, SEEK_BEGIN);
        } else {
            nativeDecryptedStreamSeek(mNativeInstance, seekPos, seekMode);
        }
        // Refill the buffer from the new position
        updateBuffer();
        // Update a buffer position in Java side
        switch (seekMode) {
            case  SEEK_BEGIN:
                mPosInStream = seekPos;
                break;
            case  SEEK_END:
                // SEEK_END takes seekPos as a distance back from the end: with mLength 1000 and
                // seekPos 100 the position becomes 900.
                mPosInStream = mLength - seekPos;
                break;
            case SEEK_CURRENT:
                mPosInStream += seekPos;
                break;
            default:
                break;
        }
        // Only the Java-side position is clamped to 0..mLength; the native stream was already
        // moved by the raw offset.
        if (mPosInStream < 0) {
            mPosInStream = 0;
        } else if (mPosInStream > mLength) {
            mPosInStream = mLength;
        }

        return mPosInStream;
    }

    /** 
     * Skips and discards n bytes of data from this InputStream.
     *
     * @param n
     *          the number of bytes to skip.
     * @return the number of bytes actually skipped.
     *
     * @throws IOException
     *          skip() failed for other IO errors.
     */
    @Override
    public long skip(long n) throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        // The native stream gets an absolute target, while the Java position is clamped
        // afterwards, so the return value reflects the clamp: skipping 50 at position 980 of 1000
        // returns 20.
        nativeDecryptedStreamSeek(mNativeInstance, mPosInStream + n, SEEK_BEGIN);
        long oldPosInStream = mPosInStream;
        updateBuffer();

        mPosInStream += n;
        if (mPosInStream < 0) {
            mPosInStream = 0;
        } else if (mPosInStream > mLength) {
            mPosInStream = mLength;
        }

        return mPosInStream - oldPosInStream;
    }

    /**
     * Instantiates a DecryptedInputStream instance.
     * @param nativeInstance decrypted stream instance
     * @param url a URL
     */
    public DecryptedInputStream(long nativeInstance, String url) {
        mNativeInstance = nativeInstance;
        mUrl = url;
        mLength = -1;
        mBufferSize = 0;
        mPosInStream = 0;
        mPosInBuffer = -1;
        mMark = -1;
        mBuffer = null;
        // Query length to ensure mBuffer has valid buffer
        mLength = length();
    }

    /**
     * Reads bytes and places them into buffer b.
     * @param b a byte array to place data
     * @return number of read bytes.
     */
    @Override
    public int read(byte[] b) throws java.io.IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads bytes and places them into buffer b.
     * It starts storing data at buffer[offset]. 
     * It stores up to ‘length’ bytes.
     * @param b a byte array to place data
     * @param offset an offset for a byte array
     * @param length number of bytes to read
     * @return number of read bytes, or -1 if nothing was read
     */
    @Override
    public int read(byte[] b, int offset, int length) throws java.io.IOException {
        if (0 == mNativeInstance) {
            throw new java.io.IOException("not open");
        }
        if (mPosInStream >= mLength) {
            // already reached end of the stream
            return -1;
        }
        if (null == b) {
            throw new NullPointerException();
        } else if (offset < 0 || length < 0 || length > b.length - offset) {
            throw new IndexOutOfBoundsException();
        } else if (0 == length) {
            // A zero-length request returns -1 here, although InputStream normally returns 0 for
            // it.
            return -1;
        }

        int readOnce = 0;
        int readSize = 0;
        // Buffered bytes are copied first and the buffer is refilled only when it runs out, so one
        // call can span several native reads.
        while (0 < length) {
            // read from internal buffer as much as we can
            readOnce = mBufferSize - mPosInBuffer;
            if (0 < readOnce && 0 < mBufferSize && -1 != mPosInBuffer) {
                if (length < readOnce) {
                    readOnce = length;
                }
                try {
                    System.arraycopy(mBuffer, mPosInBuffer, b, offset + readSize, readOnce);
                }catch (java.lang.Exception e) {
                    throw new java.io.IOException("Caught an exception at System.arrayCopy:" + e.toString());
                }
                readSize += readOnce;
                length -= readOnce;
                mPosInBuffer += readOnce;
                mPosInStream += readOnce;
                continue;
            }
            // After here, internal buffer is no more
            // We try to update the internal buffer
            boolean isUpdated = false;
            try {
                isUpdated = updateBuffer();
            } catch (java.lang.OutOfMemoryError e) {
                throw new java.io.IOException("Caught an exception at UpdateBuffer: OutOfMemoryError");
            }
            if (!isUpdated) {
                // Broken, reached end of the stream or failed to open the stream
                break;
            }
        }

        // A partial read returns its count; -1 means nothing was copied at all before the stream
        // ran out.
        return (readSize > 0) ? readSize : -1;
    }
}
