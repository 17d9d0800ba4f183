package com.draratro.drbd.mobile.reader.librarycode.reading2;

/**
 * Error codes reported when opening or rendering a document; None means success and Unknown means
 * no outcome was recorded.
 */
public class ReaderErrors {
    public static enum DocumentOpenErrors {
        None,
        NoLayout,               // view does not have a layout library to perform the rendering
        InvalidLayout,          // document does not work with the current layout plugin
        NoFilePathSpecified,    // null or empty file path was passed in
        BadPassword,            // invalid password for loading the document
        PasswordRequired,       // document requires password but none was supplied
        FileNotFound,           // file cannot be found or is not accessible for some reason
        UnsupportedFileType,    // document was of a type not supported by this solution
        DrmUnknownError,        // document DRM information does not work with the lib
        DrmExpired,             // document's DRM license has lapsed
        DrmBusy,                // document's DRM Slot Busy Error
        DrmCorrupted,           // document's DRM Corrupted
        CannotCreateNavigator,  // user opened document but document cannot be read
        BadStream,              // document packaging is good, but stream has internal errors
        NoMetadata,             // document does not have valid metadata
        DrmUserNotActivated,    // document requires user activation
        TryLegacyViewer,        // layout was specifically asked to call legacy viewer
        InternalError,          // a coding error was made
        /**
         * Keep Unknown last; it stands for a load that never ran, which differs from None.
         */
        Unknown                 // load was not attempted or error type not set
    }

    /**
     * Failures while drawing a page of an already opened document.
     */
    public static enum DocumentRenderErrors {
        None,
        PluginFailed,       // render failed for reasons not specifically covered
        InvalidDimensions,  // view is larger then buffer or some other dimension is broken
        NoMemory,           // general error when memory issues cause the engine to crash
        NoBuffer,           // buffer was not informed to render
        ViewNotPopulated    // unable to render engine, view not properly initialized
    }
}
