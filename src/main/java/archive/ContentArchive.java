package archive;

/**
 * A set of files the reader serves to its web views.
 */
public class ContentArchive {
}
