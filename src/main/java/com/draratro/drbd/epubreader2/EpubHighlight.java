package com.draratro.drbd.epubreader2;

/**
 * A highlight from its start to its end CFI.
 */
public class EpubHighlight extends EpubMarkup implements IEpubHighlight {

    private EpubHighlight(String startCfi, String endCfi, String text, int pageNumber) {
        // The store treats two highlights as the same only when both CFIs match.
        super(startCfi, endCfi, text, pageNumber);
    }

    public static EpubHighlight newInstance(String startCfi, String endCfi, String text, int pageNumber) {
        return new EpubHighlight(startCfi, endCfi, text, pageNumber);
    }
}
