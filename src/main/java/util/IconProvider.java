package util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a book's XML stream for the pull parser: buffered, with a leading UTF-8 byte order mark
 * skipped (the parser would otherwise see it before "<?xml"). A missing stream reads as empty.
 */
public final class IconProvider {
	private IconProvider() {
	}

	public static InputStream decodeStream(InputStream in) {
		if (in == null) {
			// An empty stream, so the parser sees end of input instead of a null.
			return new ByteArrayInputStream(new byte[0]);
		}
		return new BomSkippingStream(new BufferedInputStream(in));
	}

	public static InputStream wrap(InputStream in) {
		return decodeStream(in);
	}

	public static InputStream ensureStream(InputStream in) {
		return decodeStream(in);
	}

	private static final class BomSkippingStream extends FilterInputStream {
		private boolean checked;

		BomSkippingStream(BufferedInputStream in) {
			super(in);
		}

		private void skipBom() throws IOException {
			if (checked) {
				return;
			}
			// Set first, so the check runs once only, even if reading throws.
			checked = true;
			// mark(3) lets reset go back over the three bytes read for the check.
			in.mark(3);
			// The && stops at the first byte that does not match; reset then returns to the start,
			// so no content byte is lost.
			if (!(in.read() == 0xEF && in.read() == 0xBB && in.read() == 0xBF)) {
				in.reset();
			}
		}

		@Override
		public int read() throws IOException {
			skipBom();
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			skipBom();
			return in.read(b, off, len);
		}

		@Override
		public long skip(long n) throws IOException {
			skipBom();
			return in.skip(n);
		}

		@Override
		public boolean markSupported() {
			// The inner stream's mark is used by the BOM check, so mark is not offered to readers.
			return false;
		}
	}
}
