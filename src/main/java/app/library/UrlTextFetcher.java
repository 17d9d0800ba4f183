/*
 * Runnable that reads the text at state.url as UTF-8 on the thread that runs it, setting
 * state.loading while it works. It posts the full text to state.activity.onReceiveJSON on the main
 * thread.
 */
package app.library;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public final class UrlTextFetcher implements Runnable {
    public final Handler handler;
    public final WebLoginState state;
    public String content;

    public UrlTextFetcher(WebLoginState state) {
        this.state = state;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        state.loading = true;

        StringBuilder stringBuilder = new StringBuilder();

        try (
                InputStream stream = new URL(state.url).openStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the delivered text is every line joined with
                // nothing between them.
                stringBuilder.append(line);
            }

        } catch (Exception e) {
            // On any error the partial text read so far is not delivered.
            e.printStackTrace();
            state.loading = false;
            return;
        }

        content = stringBuilder.toString();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                state.activity.onReceiveJSON(content);
            }
        };
        // The post is queued before loading is cleared, so loading may be true or false when the
        // activity gets the text.
        handler.post(r);

        state.loading = false;
    }
}
