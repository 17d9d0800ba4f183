package com.draratro.drbd.tablet.reader.st.other.summary;

/**
 * One book in the summary view's bookmark or highlight list: the book's row in the books database
 * and its most recent markup of that type (row id and time) in the annotations database.
 */
public class SummaryMarkupInfo {

    /**
     * The two ids belong to different databases and are not interchangeable.
     */
    public final int booksDbId;

    public final int annotationId;

    public final long updated;

    public SummaryMarkupInfo(int booksDbId, int annotationId, long updated) {
        this.booksDbId = booksDbId;
        this.annotationId = annotationId;
        this.updated = updated;
    }
}
