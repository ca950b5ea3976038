/*
 * Resolves a video id and page URL to a URL by loading a fixed probe page in an off-screen
 * WebView, injecting the script that Dm.script returns, then polling window.__r1 every 300 ms for
 * a JSON answer. Each fetch or cancel bumps gen, and every pending runnable or callback checks its
 * captured generation or view against the current one, so work from a replaced fetch stops
 * quietly. A shared one-element done flag lets only the first of script failure, poll limit,
 * answer or 25-second timeout call cb.
 */
package app.radioone.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the dailymotion path inside an off-screen WebView. One at a time, at most
 * ~25 seconds.
 */
public class Resolver {

    private final Context ctx;
    /**
     * All WebView creation, destruction and polling is posted here, to the main looper, since a
     * WebView must be used on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private WebView wv;
    /**
     * Generation counter: any pending work holding an older value does nothing.
     */
    private int gen = 0;
    /**
     * Main-frame load error text used in the timeout message. When it stays null the message says
     * "page loaded".
     */
    private String pageNote = null;

    public Resolver(Context c) { ctx = c.getApplicationContext(); }

    /** Abort whatever is running and free the view. */
    public void cancel() {
        // Clearing wv first makes any in-flight poll see view != wv and stop. The old view is only
        // stopped and destroyed later, on the main thread.
        final WebView old = wv; wv = null;
        gen++;
        if (old != null) h.post(() -> {
            try { old.stopLoading(); old.destroy(); } catch (Throwable ignored) {}
        });
    }

    /** Run one resolve. Calls cb at most once, on the main thread. */
    public void fetch(final String vid, final String pageUrl,
                      final Dm.Cb cb) {
        cancel();
        // Captured after cancel's increment, so my equals gen only until the next fetch or cancel.
        final int my = gen;
        // An array so the lambdas and anonymous classes can share and flip one flag.
        final boolean[] done = {false};
        pageNote = null;
        // The timeout path reports failure once, then cancel drops the view so outstanding polls
        // stop.
        Runnable killer = () -> {
            if (done[0] || my != gen) return;
            done[0] = true;
            cb.done(null, "web: timeout (page " + (pageNote == null ? "loaded" : pageNote) + ")");
            cancel();
        };
        h.post(() -> {
            if (my != gen) return; // a later fetch or cancel came first
            try {
                WebView v = new WebView(ctx);
                wv = v;
                WebSettings s = v.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setDatabaseEnabled(true);
                s.setBlockNetworkImage(true);
                s.setLoadsImagesAutomatically(false);
                s.setMediaPlaybackRequiresUserGesture(false);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                s.setUserAgentString(
                    "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36");
                v.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view,
                            WebResourceRequest req) { return false; }
                    @Override public void onPageFinished(WebView view, String url) {
                        if (my != gen || done[0]) return;
                        // The probe page is loaded; now inject the resolve script.
                        start(view, vid, pageUrl,
                            "https://geo.dailymotion.com/robots.txt", cb, done);
                    }
                    @Override public void onReceivedError(WebView view, WebResourceRequest req,
                            WebResourceError err) {
                        if (req == null || !req.isForMainFrame()) return;
                        pageNote = "error " + (err == null ? "?" : err.getErrorCode());
                    }
                });
                v.setWebChromeClient(new WebChromeClient());
                v.setBackgroundColor(0);
                // Lay it out at 2x2 so it stays invisible.
                v.measure(android.view.View.MeasureSpec.makeMeasureSpec(2, android.view.View.MeasureSpec.EXACTLY),
                          android.view.View.MeasureSpec.makeMeasureSpec(2, android.view.View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 2, 2);
                v.loadUrl("https://geo.dailymotion.com/robots.txt");
                // The timer starts when the view is built, but polling starts only after the page
                // finishes and gives up once n passes 80 (81 waits of 300 ms, about 24.3 s).
                // Whichever limit fires first reports, and the other finds done set.
                h.postDelayed(killer, 25000);
            } catch (Throwable t) {
                // Any failure while building the view reports at once through the timeout path,
                // with pageNote still null.
                killer.run();
            }
        });
    }

    private void start(final WebView view, final String vid, final String pageUrl, String probeUrl,
                       final Dm.Cb cb, final boolean[] done) {
        String js = null;
        try { js = Dm.script(ctx, vid, pageUrl); }
        catch (Throwable t) { done[0] = true; cb.done(null, "web: script " + t.getClass().getSimpleName()); return; }
        // The script's own result is ignored. poll reads the answer from window.__r1 instead.
        view.evaluateJavascript(js, null);
        poll(view, cb, done, 0);
    }

    private void poll(final WebView view, final Dm.Cb cb,
                      final boolean[] done, final int n) {
        // view != wv after cancel or a newer fetch has replaced the view.
        if (done[0] || view != wv) return;
        if (n > 80) { done[0] = true; cb.done(null, "web: no answer from the page"); return; }
        view.evaluateJavascript("window.__r1||''", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                if (done[0] || view != wv) return; // cancelled or overtaken
                String s = null;
                try {
                    // evaluateJavascript returns the value JSON-encoded, so a JS string arrives
                    // quoted and JSONTokener unwraps it. A null becomes the empty string. For
                    // example, the default '' arrives as "\"\"", decodes to "", and polling
                    // continues.
                    Object res = new org.json.JSONTokener(v == null ? "''" : v).nextValue();
                    if (res instanceof String) s = (String) res;
                } catch (Throwable ignored) {}
                if (s != null && !s.isEmpty()) {
                    done[0] = true;
                    String url = null, note;
                    try {
                        // The answer is parsed as a JSON object. A missing or empty u leaves url
                        // null, so cb gets a failure carrying the log note.
                        org.json.JSONObject o = new org.json.JSONObject(s);
                        note = "web: " + o.optString("log", "");
                        // Credit the bytes the page reports to the playback service.
                        long b = o.optLong("b", 0);
                        PlaybackService sv = PlaybackService.instance;
                        if (sv != null && sv.fx != null && b > 0) sv.fx.addBytes(b);
                        String u = o.optString("u", "");
                        if (!u.isEmpty()) url = u;
                    } catch (Throwable e) { note = "web: " + s; }
                    cb.done(url, note);
                } else {
                    // An empty answer schedules the next poll 300 ms later with n + 1.
                    h.postDelayed(() -> poll(view, cb, done, n + 1), 300);
                }
            }
        });
    }
}
