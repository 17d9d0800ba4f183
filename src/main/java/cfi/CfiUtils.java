package cfi;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import java.util.Locale;

/**
 * Conversions between a spine's CFI step ("/6/4") and a full CFI ("epubcfi(/6/4)"), as the page
 * views store and compare them.
 */
public final class CfiUtils {
	private static final String PREFIX = "epubcfi(";

	private CfiUtils() {
	}

	/** The full CFI of a step: "/6/4" gives "epubcfi(/6/4)". */
	public static String toCfiString(String step) {
		return String.format(Locale.US, "epubcfi(%s)", step);
	}

	public static String fromCfiStep(String step) {
		return toCfiString(step);
	}

	/** A CFI in its full form: a bare step is wrapped, a full CFI comes back as it is. */
	public static String normalizeCfi(String cfi) {
		if (cfi == null || cfi.startsWith(PREFIX)) {
			return cfi;
		}
		return toCfiString(cfi);
	}

	/**
	 * The spine step of a CFI or step, without wrapper, in-document path or id assertions:
	 * "epubcfi(/6/4[ch1]!/4/2)" gives "/6/4"; a spatial offset ("@0.00:25.00") stays.
	 */
	public static String normalizeStep(String cfi) {
		return CFIUtils.getStepForSpine(cfi);
	}

	public static String normalize(String cfi) {
		return normalizeStep(cfi);
	}

	/** The full CFI of a position inside a spine item: ("/6/4", "/4/2") gives "epubcfi(/6/4!/4/2)". */
	public static String combine(String spineStep, String contentStep) {
		return CFIUtils.buildCfi(spineStep, contentStep);
	}
}
