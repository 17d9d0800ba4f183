package support;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One asset file read whole into memory, with its path in the assets.
 */
public class ScriptResource {
    public final String path;
    public final byte[] data;

    private ScriptResource(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public static ScriptResource load(Application application, String path) throws IOException {
        // Opened before try, so a missing asset throws before any buffer is made; finally closes
        // any stream that was opened.
        InputStream in = application.getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole asset is held in memory as one array.
            return new ScriptResource(path, out.toByteArray());
        } finally {
            in.close();
        }
    }
}
