/*
 * Scripts WebView behaviour under Robolectric. Each loadUrl records the view and, on a later
 * main-looper turn, reports either a finished page or a main-frame error carrying the static err
 * code. evaluateJavascript keeps a script sent without a callback, and answers a call that has a
 * callback with the static answer as a JSON string.
 */
package app.radioone.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the probe page, which Robolectric can't load: the load finishes, or fails in the main
 * frame with err; the injected script is kept; the poll gets answer, JSON-encoded.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    static int err;
    static String answer, script;
    static WebView last;
    @RealObject WebView v;

    @Implementation @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        last = v;
        // Posting instead of calling directly means the outcome arrives only when the test runs
        // the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (err == 0) { getWebViewClient().onPageFinished(v, url); return; }
            // Every method of this proxy returns true, so isForMainFrame() reports a main-frame
            // failure.
            WebResourceRequest main = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> true);
            getWebViewClient().onReceivedError(v, main, new WebResourceError() {
                @Override public int getErrorCode() { return err; }
                @Override public CharSequence getDescription() { return "down"; }
            });
        });
    }

    @Implementation @Override
    protected void evaluateJavascript(String js, ValueCallback<String> cb) {
        // Once the view is destroyed it neither keeps scripts nor answers, so no callback is
        // reached after that.
        if (wasDestroyCalled()) return;
        if (cb == null) script = js;
        else cb.onReceiveValue(JSONObject.quote(answer == null ? "" : answer));
    }
}
