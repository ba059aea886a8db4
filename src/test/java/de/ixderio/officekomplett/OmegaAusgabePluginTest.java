/*
 * Tests the OmegaAusgabe plugin's speichern and drucken calls end to end. speichern answers the
 * document picker that the plugin starts with a result code and target Uri, then the test reads
 * the written file. drucken waits for the plugin's private printView WebView, fires onPageFinished
 * on it and inspects the print jobs recorded by ShadowPrintManager. Looper time is advanced to
 * check when the print view is destroyed: after its job ends or when the activity is destroyed.
 */
package de.ixderio.officekomplett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.ixderio.officekomplett.stubs.ShadowPrintManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class OmegaAusgabePluginTest extends BridgeTest {
    /**
     * Intent of the last picker started, kept so tests can check its action, type and title after
     * speichern returns.
     */
    private Intent auswahl;

    /** Calls speichern and answers the document picker that it starts. */
    private JSONObject speichern(String optionen, int ergebnis, Uri ziel) throws Exception {
        String id = senden("OmegaAusgabe", "speichern", optionen);
        ShadowActivity.IntentForResult[] gestartet = new ShadowActivity.IntentForResult[1];
        // The picker is started from the plugin's side asynchronously, so the test polls until it
        // shows up.
        warten(() -> (gestartet[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        auswahl = gestartet[0].intent;
        // A cancelled pick hands back no data; otherwise the result carries the chosen Uri as its
        // data.
        shadowOf(activity).receiveResult(auswahl, ergebnis, ziel == null ? null : new Intent().setData(ziel));
        return antwort(id);
    }

    private WebView druckansicht() {
        // Reads the plugin's private printView field by reflection; the tests show it is null
        // while no print job is running.
        return ReflectionHelpers.getField(activity.getBridge().getPlugin("OmegaAusgabe").getInstance(), "printView");
    }

    /** Calls drucken and finishes the page load as the renderer would. */
    private JSONObject drucken(String name) throws Exception {
        String id = senden("OmegaAusgabe", "drucken", "{\"html\":\"<p>Hallo</p>\",\"name\":\"" + name + "\"}");
        // printView is set asynchronously after the call is posted, so wait until it exists.
        warten(() -> druckansicht() != null);
        WebView ansicht = druckansicht();
        // Robolectric does not render, so the test reports the page as finished itself; the
        // plugin's answer is awaited only after this.
        shadowOf(ansicht).getWebViewClient().onPageFinished(ansicht, "https://appassets.androidplatform.net/");
        return antwort(id);
    }

    private List<PrintJobInfo> auftraege() {
        // Shadow.extract yields the ShadowPrintManager registered for PrintManager, whose job list
        // is the only record of print calls.
        return ((ShadowPrintManager) Shadow.extract(activity.getSystemService(PrintManager.class))).getPrintJobs();
    }

    @Test
    public void speichernSchreibtDenTextInDasGewaehlteDokument() throws Exception {
        File datei = File.createTempFile("brief", ".txt");
        JSONObject antwort = speichern("{\"name\":\"Brief.txt\",\"mime\":\"text/plain\",\"text\":\"Grüße\"}",
                Activity.RESULT_OK, Uri.fromFile(datei));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, auswahl.getAction());
        assertTrue(auswahl.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", auswahl.getType());
        assertEquals("Brief.txt", auswahl.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("{\"gespeichert\":true}", antwort.getJSONObject("data").toString());
        // The text is written as UTF-8, so the umlaut and ß come back unchanged.
        assertEquals("Grüße", new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void speichernNimmtBase64VorTextUndMeldetAbbruchUndFehler() throws Exception {
        File datei = File.createTempFile("daten", ".bin");
        // Both base64 and text are given, and the file ends up with the base64 content, so base64
        // takes precedence.
        speichern("{\"base64\":\"SGFsbG8=\",\"text\":\"Text\"}", Activity.RESULT_OK, Uri.fromFile(datei));
        assertEquals("Hallo", new String(Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8));
        // Without mime and name the picker falls back to application/octet-stream and the title
        // "OMEGA-Dokument".
        assertEquals("application/octet-stream", auswahl.getType());
        assertEquals("OMEGA-Dokument", auswahl.getStringExtra(Intent.EXTRA_TITLE));

        // RESULT_CANCELED is reported as data with abgebrochen, not as an error.
        JSONObject abbruch = speichern("{}", Activity.RESULT_CANCELED, null);
        assertEquals("{\"abgebrochen\":true}", abbruch.getJSONObject("data").toString());

        // A content Uri that no provider serves makes the write fail, giving success false and the
        // German error message.
        JSONObject fehler = speichern("{\"text\":\"x\"}", Activity.RESULT_OK, Uri.parse("content://nirgends/datei"));
        assertFalse(fehler.getBoolean("success"));
        assertEquals("Die Datei konnte nicht gespeichert werden.", fehler.getJSONObject("error").getString("message"));
    }

    @Test
    public void druckenOeffnetEinenA4AuftragUndGibtDieAnsichtDanachFrei() throws Exception {
        assertEquals("{\"druckdialog\":true}", drucken("Rechnung").getJSONObject("data").toString());
        WebView ansicht = druckansicht();
        WebSettings einstellungen = ansicht.getSettings();
        // The print view runs no JavaScript and may load nothing from network, files or content
        // providers.
        assertFalse(einstellungen.getJavaScriptEnabled());
        assertTrue(einstellungen.getBlockNetworkLoads());
        assertFalse(einstellungen.getAllowFileAccess());
        assertFalse(einstellungen.getAllowContentAccess());
        assertEquals("<p>Hallo</p>", shadowOf(ansicht).getLastLoadDataWithBaseURL().data);

        PrintJobInfo auftrag = auftraege().get(0);
        assertEquals("Rechnung", auftrag.getLabel());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, auftrag.getAttributes().getMediaSize());
        // Three seconds with the job still started leave the view alive, so release follows the
        // job's state rather than a fixed delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(ansicht).wasDestroyCalled());

        auftrag.setState(PrintJobInfo.STATE_COMPLETED);
        // Once the job is completed, 1.5 s of looper time are enough for the view to be destroyed
        // and printView cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(ansicht).wasDestroyCalled());
        assertNull(druckansicht());
    }

    @Test
    public void druckenLehntLeereUndZweiteAuftraegeAbUndGibtBeimBeendenFrei() throws Exception {
        // Empty html is rejected before any print view is created.
        JSONObject leer = rufen("OmegaAusgabe", "drucken", "{\"html\":\"\"}");
        assertEquals("Der Druckinhalt fehlt oder ist zu groß.", leer.getJSONObject("error").getString("message"));
        assertNull(druckansicht());

        drucken("Erster");
        WebView erste = druckansicht();
        // While the first job runs, a second drucken call is rejected.
        JSONObject zweiter = rufen("OmegaAusgabe", "drucken", "{\"html\":\"<p>Zwei</p>\"}");
        assertEquals("Es läuft bereits ein Druckauftrag.", zweiter.getJSONObject("error").getString("message"));

        // A cancelled job frees the view just like a completed one.
        auftraege().get(0).setState(PrintJobInfo.STATE_CANCELED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(erste).wasDestroyCalled());

        drucken("Dritter");
        WebView dritte = druckansicht();
        // Destroying the activity releases the print view even though its job is still started.
        start.destroy();
        assertTrue(shadowOf(dritte).wasDestroyCalled());
    }
}
