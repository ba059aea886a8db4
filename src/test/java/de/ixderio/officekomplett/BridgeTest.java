/*
 * Base for Robolectric tests that boot MainActivity and drive its Capacitor plugins through the
 * WebView's "androidBridge" JavaScript interface, as the web app would. starten runs before each
 * test and sets up a fresh activity. senden posts a JSON call message with a new callbackId,
 * antwort waits until the bridge has evaluated JavaScript naming that id and parses the JSON
 * argument out of it, and rufen chains the two. warten steps the main looper while polling.
 */
package de.ixderio.officekomplett;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts the app as Android does and calls its plugins as the web app's native-bridge.js does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    ActivityController<MainActivity> start;
    MainActivity activity;
    /**
     * Counter behind the callbackIds, so each call in one test gets its own id: ruf1, ruf2 and so
     * on.
     */
    private int rufNummer;

    @Before
    public void starten() {
        // The device's WebView, whose version the bridge checks at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist once this returns.
        start = Robolectric.buildActivity(MainActivity.class).setup();
        activity = start.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a plugin call to the bridge and returns its callbackId. */
    String senden(String plugin, String methode, String optionen) {
        // Pre-increment, so the first id is "ruf1".
        String id = "ruf" + ++rufNummer;
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + methode
                        + "\",\"options\":" + optionen + "}");
        return id;
    }

    /** The answer that the bridge hands back to the web app for the call id. */
    JSONObject antwort(String id) throws Exception {
        String[] js = new String[1];
        // Only the most recent evaluated script is checked, so the answer for this id must still
        // be the last one when the condition runs.
        warten(() -> (js[0] = shadowOf(webView()).getLastEvaluatedJavascript()) != null
                && js[0].contains("\"callbackId\":\"" + id + "\""));
        // Keeps the text between the first '(' and the last character, so a script of the form
        // f({...}) yields just the {...} object.
        return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].length() - 1));
    }

    JSONObject rufen(String plugin, String methode, String optionen) throws Exception {
        return antwort(senden(plugin, methode, optionen));
    }

    /** Plugin methods run on the bridge's own thread: runs the main looper until the condition holds. */
    void warten(BooleanSupplier bedingung) throws InterruptedException {
        for (int i = 0; !bedingung.getAsBoolean(); i++) {
            // 500 tries with 10 ms sleeps give the bridge about five seconds before the test
            // fails.
            if (i == 500) throw new AssertionError("Keine Antwort der Bridge.");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
