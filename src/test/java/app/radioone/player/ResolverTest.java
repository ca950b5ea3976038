/*
 * Drives Resolver through PageShadow's scripted page and checks what reaches the callback: the
 * service's start path end to end, three failure notes, and cancellation. Static PageShadow fields
 * set the page's answer and load error before each fetch. The main looper is advanced by hand, so
 * timeouts pass in simulated time.
 */
package app.radioone.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ResolverTest {

    final List<String> got = new ArrayList<>();
    Resolver r;

    /** One fetch on the played page, the looper run for secs; what cb got. */
    String run(String answer, int err, int secs) {
        // One Resolver is reused across run calls within a test, so later fetches follow earlier
        // ones on the same instance.
        if (r == null) r = new Resolver(RuntimeEnvironment.getApplication());
        PageShadow.answer = answer; PageShadow.err = err; got.clear();
        r.fetch("x1", "https://p.test/", (u, n) -> got.add(u + " " + n));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(secs));
        return got.toString();
    }

    /** The app's start; -Dvid and -Dpage pick what it resolves. */
    @Test public void start() {
        ShadowLog.stream = System.out;
        String vid = System.getProperty("vid", "x8abc12");
        // The default page holds a quote, so the check below shows the value is JSON-escaped in
        // the script.
        String page = System.getProperty("page", "https://radio.test/a?b=\"1\"");
        String u = "https://cdn.test/" + vid + ".m3u8";
        PageShadow.answer = "{\"u\":\"" + u + "\",\"b\":512,\"log\":\"ok\"}";
        PlaybackService sv = Robolectric.buildService(PlaybackService.class,
            new Intent().putExtra("vid", vid).putExtra("page", page)).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        assertTrue(PageShadow.script.contains("(" + JSONObject.quote(vid) + ", " + JSONObject.quote(page) + ")"));
        assertEquals("web: ok url=" + u, ShadowLog.getLogsForTag("r1").get(0).msg);
        // The answer's "b" of 512 must have been added to the service's byte counter.
        assertEquals(512, sv.fx.total);
    }

    @Test public void failures() {
        assertEquals("[null web: oops]", run("oops", 0, 1));
        // With no answer, 30 simulated seconds are enough for the fetch to give up with this note.
        assertEquals("[null web: no answer from the page]", run(null, 0, 30));
        assertEquals("[null web: timeout (page error -2)]", run(null, -2, 30));
    }

    @Test public void cancel() {
        // This first fetch is left pending after one second and then cancelled, so the answer set
        // afterwards must never reach the callback.
        run(null, 0, 1);
        r.cancel();
        PageShadow.answer = "{\"u\":\"https://cdn.test/x1.m3u8\"}";
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(got.isEmpty());
        assertTrue(shadowOf(PageShadow.last).wasDestroyCalled());
        // A fetch overtaken before its setup runs makes no view.
        PageShadow.last = null;
        r.fetch("x0", "https://p.test/", (u, n) -> got.add("old"));
        r.fetch("x1", "https://p.test/", (u, n) -> got.add(u));
        shadowOf(getMainLooper()).runOneTask();
        assertNull(PageShadow.last);
        shadowOf(getMainLooper()).idle();
        // Only the second fetch's callback fires, with the answer still set from the cancelled
        // run.
        assertEquals("[https://cdn.test/x1.m3u8]", got.toString());
    }
}
