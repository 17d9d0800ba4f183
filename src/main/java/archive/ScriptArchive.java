package archive;

import android.content.Context;

import support.ScriptResource;

/**
 * The viewer's files: its two scripts held in memory, everything else read from the assets of
 * context.
 */
public class ScriptArchive extends ContentArchive {
    /**
     * The context whose assets supply every file except the two scripts.
     */
    public Context context;
    public ScriptResource epubReaderScript;
    public ScriptResource readiumScript;
}
