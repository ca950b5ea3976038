package app.radioone.player;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** The dailymotion resolve: the in-page script and the answer's callback. */
public class Dm {

    public interface Cb { void done(String url, String note); }

    /** The asset dm.js with the video id and page URL filled in as JS strings. */
    static String script(Context ctx, String vid, String pageUrl) throws IOException {
        try (InputStream in = ctx.getAssets().open("dm.js")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("__VID__", JSONObject.quote(vid))
                .replace("__PAGE__", JSONObject.quote(pageUrl));
        }
    }
}
