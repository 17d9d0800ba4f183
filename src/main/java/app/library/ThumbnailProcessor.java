/*
 * Callback contract for handing over one book thumbnail request for processing.
 */
package app.library;

public interface ThumbnailProcessor
{
    public abstract void processThumbnail(BookThumbnailRequest bookthumbnailrequest);
}
