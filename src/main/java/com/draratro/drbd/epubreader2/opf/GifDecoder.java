package com.draratro.drbd.epubreader2.opf;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decoder of animated GIF images of fixed-layout pages. decodeStream reads the file and its frame
 * list; drawFrame(n) draws frame n onto canvasBitmap with the colour table the caller chose in
 * activeColorTable (a colour of 0 is not drawn). Frames are drawn in order, each on top of what
 * the one before left according to its disposal.
 */
public final class GifDecoder {

    /**
     * Status codes returned by decodeStream and kept in status.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    public int status = STATUS_OK;
    public final ArrayList<GifFrame> frames = new ArrayList<>();
    public int frameTotal;
    /** Index of the frame shown; -1 before the first advance. */
    public int frameIndex = -1;
    /** Number of times the animation is played (0 forever), from the file's loop extension. */
    public int loopCount;
    public int width;
    public int height;
    public int[] globalColorTable;
    public int[] activeColorTable;
    /**
     * Set only by drawFrame, from the last frame drawn that has a transparent index.
     */
    public int lastTransparentIndex = -1;
    /**
     * Counts draws of frames with transparency, so the same frame drawn twice counts twice.
     */
    public int transparentCount;
    /**
     * Holds the last sub-block read; 256 bytes fit the largest sub-block of 255.
     */
    public byte[] blockBuffer;
    public int blockSize;
    /** The picture after the frame last drawn. */
    public Bitmap canvasBitmap;
    /** What the canvas held before a frame that restores it afterwards (disposal 3). */
    public Bitmap frameBitmap;

    private byte[] data;
    /**
     * One cursor shared by parsing and decodePixels; decodePixels moves it to the frame's data.
     */
    private int pos;
    /**
     * Row-major ARGB pixels of width * height, the working copy behind canvasBitmap.
     */
    private int[] canvas;
    /**
     * -1 means nothing drawn yet, which makes the next draw start from a cleared canvas.
     */
    private int lastDrawn = -1;

    /** Reads the whole GIF; returns STATUS_OK when it holds at least one frame. */
    public int decodeStream(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            // The caller's stream is always closed here, even when reading fails.
            in.close();
        }
        data = buffer.toByteArray();
        pos = 0;
        frames.clear();
        try {
            // A file cut short throws here; frames fully parsed before the cut are kept.
            readContents();
        } catch (ArrayIndexOutOfBoundsException e) {
            status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        }
        frameTotal = frames.size();
        if (status == STATUS_OK && frameTotal == 0) {
            status = STATUS_FORMAT_ERROR;
        }
        if (status == STATUS_OK) {
            // Allocated only after a successful parse, so drawFrame does nothing until then.
            canvas = new int[width * height];
            canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return status;
    }

    private void readContents() {
        // 13 bytes are the 6-byte signature and version plus the 7-byte screen descriptor; the
        // version bytes are not checked.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = read();
        read(); // background colour index
        read(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // Size field n gives 2 << n entries, from 2 for n = 0 up to 256 for n = 7.
            globalColorTable = readColorTable(2 << (packed & 7));
        }
        // Checked after the colour table so pos is already past it.
        if (width <= 0 || height <= 0) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        // Collects the control extension for the next image; each image takes a fresh one, so
        // settings never carry over.
        GifFrame pending = new GifFrame();
        while (status == STATUS_OK && pos < data.length) {
            int code = read();
            if (code == 0x2C) {
                GifFrame frame = pending;
                pending = new GifFrame();
                frame.x = readShort();
                frame.y = readShort();
                frame.width = readShort();
                frame.height = readShort();
                int flags = read();
                frame.interlaced = (flags & 0x40) != 0;
                if ((flags & 0x80) != 0) {
                    frame.localColorTable = readColorTable(2 << (flags & 7));
                }
                // Points at the LZW minimum code size byte, which decodePixels reads again.
                frame.dataStart = pos;
                read(); // LZW minimum code size
                // Pixel data is skipped now and decoded only when the frame is drawn.
                skipBlocks();
                // Added only after its data was skipped whole, so a frame cut off mid-data is
                // dropped.
                frames.add(frame);
            } else if (code == 0x21) {
                int label = read();
                if (label == 0xF9) {
                    readBlock();
                    int gce = blockBuffer[0] & 0xFF;
                    // Disposal is bits 2 to 4 of the packed byte.
                    pending.dispose = (gce >> 2) & 7;
                    pending.hasTransparency = (gce & 1) != 0;
                    int delay = (blockBuffer[1] & 0xFF) | ((blockBuffer[2] & 0xFF) << 8);
                    // Delay is in hundredths of a second with a floor of 2, so 0 becomes 20 ms and
                    // 10 becomes 100 ms.
                    pending.delayMs = Math.max(delay, 2) * 10;
                    pending.transparentIndex = blockBuffer[3] & 0xFF;
                    skipBlocks();
                } else if (label == 0xFF) {
                    readBlock();
                    // The first sub-block holds the 11-byte application name; shorter blocks are
                    // cut to their size.
                    String app = new String(blockBuffer, 0, Math.min(blockSize, 11));
                    if (app.startsWith("NETSCAPE2.0")) {
                        // Sub-block id 1 carries the loop count, little-endian in bytes 1 and 2.
                        while (readBlock() > 0) {
                            if ((blockBuffer[0] & 0xFF) == 1) {
                                loopCount = (blockBuffer[1] & 0xFF) | ((blockBuffer[2] & 0xFF) << 8);
                            }
                        }
                    } else {
                        skipBlocks();
                    }
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                break;
            } else if (code != 0) {
                status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
                break;
            }
        }
    }

    private int read() {
        // Masked to 0..255; reading past the end throws and is caught by the callers.
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return read() | (read() << 8);
    }

    private int[] readColorTable(int entries) {
        // Always 256 long so any index byte fits; entries past the file's table stay 0 and are not
        // drawn.
        int[] table = new int[256];
        for (int i = 0; i < entries; i++) {
            int r = read();
            int g = read();
            int b = read();
            // Alpha is always opaque, so only an entry set to 0 is skipped when drawing.
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /** Reads one data sub-block into blockBuffer; returns its size (0 ends a block sequence). */
    private int readBlock() {
        blockSize = read();
        if (blockBuffer == null || blockBuffer.length < 256) {
            blockBuffer = new byte[256];
        }
        // Throws when the block runs past the end of the data.
        System.arraycopy(data, pos, blockBuffer, 0, blockSize);
        pos += blockSize;
        return blockSize;
    }

    private void skipBlocks() {
        int size;
        // The zero-size terminator is consumed too.
        while ((size = read()) > 0) {
            pos += size;
        }
    }

    /** Draws frame index onto canvasBitmap, after disposing of the frame drawn before it. */
    public void drawFrame(int index) {
        // Does nothing before a successful decode or for an index out of range.
        if (canvas == null || index < 0 || index >= frames.size()) {
            return;
        }
        GifFrame frame = frames.get(index);
        // Going back or redrawing starts from a blank canvas; only the frame drawn last is
        // disposed, so skipped frames never reach the canvas.
        if (index == 0 || lastDrawn < 0 || index <= lastDrawn) {
            Arrays.fill(canvas, 0);
        } else {
            GifFrame previous = frames.get(lastDrawn);
            if (previous.dispose == 2) {
                fillRect(previous, 0);
            } else if (previous.dispose == 3) {
                // Brings back the snapshot taken before the previous frame was drawn.
                frameBitmap.getPixels(canvas, 0, width, 0, 0, width, height);
            }
        }
        if (frame.dispose == 3) {
            // The snapshot is taken after disposal and before drawing, only for frames that
            // restore.
            frameBitmap.setPixels(canvas, 0, width, 0, 0, width, height);
        }
        // activeColorTable overrides both frame tables, and then the transparent index is not
        // applied.
        int[] colors = activeColorTable != null ? activeColorTable
                : (frame.localColorTable != null ? frame.localColorTable : globalColorTable);
        if (colors != null && activeColorTable == null && frame.hasTransparency) {
            // Cloned so the shared table is not changed for other frames.
            colors = colors.clone();
            colors[frame.transparentIndex] = 0;
        }
        if (colors != null) {
            byte[] pixels = decodePixels(frame);
            // Interlaced rows come in 4 passes; for height 10 the order is 0, 8, 4, 2, 6, 1, 3, 5,
            // 7, 9.
            int pass = 1;
            int step = 8;
            int line = 0;
            for (int row = 0; row < frame.height; row++) {
                int target = row;
                if (frame.interlaced) {
                    if (line >= frame.height) {
                        pass++;
                        if (pass == 2) {
                            line = 4;
                        } else if (pass == 3) {
                            line = 2;
                            step = 4;
                        } else if (pass == 4) {
                            line = 1;
                            step = 2;
                        }
                    }
                    target = line;
                    line += step;
                }
                int y = frame.y + target;
                if (y < 0 || y >= height) {
                    continue;
                }
                int src = row * frame.width;
                for (int col = 0; col < frame.width; col++) {
                    int x = frame.x + col;
                    // Columns past the right edge are dropped; x and y can never be negative
                    // because readShort is unsigned.
                    if (x >= width) {
                        break;
                    }
                    int color = colors[pixels[src + col] & 0xFF];
                    // Colour 0 keeps what the canvas already holds at that pixel.
                    if (color != 0) {
                        canvas[y * width + x] = color;
                    }
                }
            }
        }
        if (frame.hasTransparency) {
            lastTransparentIndex = frame.transparentIndex;
            transparentCount++;
        }
        // The whole canvas is copied each time, not only the frame's rectangle.
        canvasBitmap.setPixels(canvas, 0, width, 0, 0, width, height);
        lastDrawn = index;
    }

    private void fillRect(GifFrame frame, int color) {
        for (int row = 0; row < frame.height; row++) {
            int y = frame.y + row;
            if (y < 0 || y >= height) {
                continue;
            }
            int start = y * width + frame.x;
            // Capped at the row end so the fill never runs into the next row: with width 100, x 90
            // and frame width 20, only 10 pixels are filled.
            int end = Math.min(start + frame.width, (y + 1) * width);
            if (start < end) {
                Arrays.fill(canvas, start, end, color);
            }
        }
    }

    /** LZW-decodes the frame's colour indices, row by row as stored. */
    private byte[] decodePixels(GifFrame frame) {
        int npix = frame.width * frame.height;
        // Pixels left undecoded stay 0, colour index 0.
        byte[] pixels = new byte[npix];
        pos = frame.dataStart;
        int dataSize = read();
        // For dataSize 8, clear is 256, end is 257, new codes start at 258 and codes start at 9
        // bits.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // 4096 entries is the 12-bit code limit.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // One byte more than the longest string, for the extra first byte added in the case where
        // a code is not yet in the table.
        byte[] stack = new byte[4097];
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        // Bits are taken least significant first from datum; count is the bytes left in the
        // current sub-block.
        int datum = 0;
        int bits = 0;
        int count = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int bi = 0;
        try {
            while (pi < npix) {
                // The stack holds a string in reverse and is emptied before the next code is read.
                if (top == 0) {
                    if (bits < codeSize) {
                        if (count == 0) {
                            count = readBlock();
                            // A zero-size block ends the data early.
                            if (count <= 0) {
                                break;
                            }
                            bi = 0;
                        }
                        datum += (blockBuffer[bi] & 0xFF) << bits;
                        bits += 8;
                        bi++;
                        count--;
                        continue;
                    }
                    int code = datum & codeMask;
                    datum >>= codeSize;
                    bits -= codeSize;
                    // A code above the next free slot cannot be valid and ends decoding.
                    if (code > available || code == endOfInformation) {
                        break;
                    }
                    if (code == clear) {
                        codeSize = dataSize + 1;
                        codeMask = (1 << codeSize) - 1;
                        available = clear + 2;
                        oldCode = -1;
                        continue;
                    }
                    if (oldCode == -1) {
                        stack[top++] = suffix[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }
                    int inCode = code;
                    // A code not yet in the table stands for the previous string plus its own
                    // first byte.
                    if (code == available) {
                        stack[top++] = (byte) first;
                        code = oldCode;
                    }
                    while (code > clear) {
                        stack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    first = suffix[code] & 0xFF;
                    // Once the table holds 4096 codes, decoding ends here and the bytes stacked
                    // for this code are not written.
                    if (available >= 4096) {
                        break;
                    }
                    stack[top++] = (byte) first;
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // Width grows when the next slot reaches a power of two; at 512 a 9-bit mask
                    // of 511 becomes 1023.
                    if ((available & codeMask) == 0 && available < 4096) {
                        codeSize++;
                        codeMask += available;
                    }
                    oldCode = inCode;
                }
                top--;
                pixels[pi++] = stack[top];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a truncated frame keeps the pixels read so far
        }
        return pixels;
    }
}
