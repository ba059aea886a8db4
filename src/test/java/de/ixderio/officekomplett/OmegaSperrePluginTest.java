/*
 * Tests the OmegaSperre plugin: schutz switches FLAG_SECURE on the activity window, and entsperren
 * shows a BiometricPrompt only when the device has a screen lock, reporting the outcome as ok,
 * grund and sometimes text. The screen lock is set through the KeyguardManager shadow. Prompts are
 * answered through ShadowBiometricPrompt's static current session, so abfrage waits for the
 * plugin's new prompt to replace the previous one. The code-to-reason table of
 * SperreErgebnis.grundFuer is checked directly.
 */
package de.ixderio.officekomplett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class OmegaSperrePluginTest extends BridgeTest {

    private boolean sicher() {
        // Non-zero only when the FLAG_SECURE bit is set in the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void bildschirmsperre(boolean gesetzt) {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(gesetzt);
    }

    /** Waits for a prompt other than the one given. */
    private BiometricPrompt abfrage(BiometricPrompt vorige) throws Exception {
        // Comparing by identity with vorige lets a test wait for a second prompt while the first
        // is still reported as current.
        warten(() -> ShadowBiometricPrompt.getCurrentPrompt() != null && ShadowBiometricPrompt.getCurrentPrompt() != vorige);
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    @Test
    public void schutzSetztUndLoeschtFlagSecure() throws Exception {
        assertTrue(rufen("OmegaSperre", "schutz", "{\"an\":true}").getJSONObject("data").getBoolean("ok"));
        assertTrue(sicher());
        assertTrue(rufen("OmegaSperre", "schutz", "{\"an\":false}").getJSONObject("data").getBoolean("ok"));
        assertFalse(sicher());
        rufen("OmegaSperre", "schutz", "{\"an\":true}");
        // A call without "an" counts as false and clears the flag set just before.
        assertTrue(rufen("OmegaSperre", "schutz", "{}").getJSONObject("data").getBoolean("ok"));
        assertFalse(sicher());
    }

    @Test
    public void entsperrenMitBildschirmsperreZeigtDieAbfrageUndMeldetErfolg() throws Exception {
        bildschirmsperre(true);
        String id = senden("OmegaSperre", "entsperren", "{\"titel\":\"Tresor\",\"text\":\"Bitte entsperren.\"}");
        BiometricPrompt prompt = abfrage(null);
        assertEquals("Tresor", prompt.getTitle());
        // The text option is shown as the prompt's subtitle.
        assertEquals("Bitte entsperren.", prompt.getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("{\"ok\":true}", antwort(id).getJSONObject("data").toString());
    }

    @Test
    public void entsperrenOhneBildschirmsperreIstNichtEingerichtet() throws Exception {
        bildschirmsperre(false);
        // Without a screen lock the answer comes at once with ok false and grund
        // nicht-eingerichtet, and no prompt is shown.
        JSONObject daten = rufen("OmegaSperre", "entsperren", "{}").getJSONObject("data");
        assertFalse(daten.getBoolean("ok"));
        assertEquals("nicht-eingerichtet", daten.getString("grund"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void fehlerBeendenDieAbfrageUndNurFehlerReichtDenTextDurch() throws Exception {
        bildschirmsperre(true);
        String id = senden("OmegaSperre", "entsperren", "{}");
        BiometricPrompt prompt = abfrage(null);
        // Defaults used when titel and text are absent.
        assertEquals("OMEGA Office Komplett", prompt.getTitle());
        assertEquals("Bitte bestätigen.", prompt.getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(SperreErgebnis.ERROR_USER_CANCELED, "Abgebrochen");
        // A user cancel maps to abgebrochen and carries no text.
        assertEquals("{\"ok\":false,\"grund\":\"abgebrochen\"}", antwort(id).getJSONObject("data").toString());

        // After an answer a new request shows the prompt again; a second one meanwhile gets fehler.
        String erste = senden("OmegaSperre", "entsperren", "{}");
        abfrage(prompt);
        // A second request while a prompt is open is answered right away with fehler, while the
        // first keeps waiting.
        JSONObject zweite = rufen("OmegaSperre", "entsperren", "{}").getJSONObject("data");
        assertEquals("{\"ok\":false,\"grund\":\"fehler\",\"text\":\"Die Abfrage läuft schon.\"}", zweite.toString());
        // The vendor error maps to fehler and passes the error message through as text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(SperreErgebnis.ERROR_VENDOR, "Sensor defekt");
        assertEquals("{\"ok\":false,\"grund\":\"fehler\",\"text\":\"Sensor defekt\"}",
                antwort(erste).getJSONObject("data").toString());
    }

    @Test
    public void grundFuerUebersetztDieFehlercodes() {
        // Indexed by error code; index 0 is null and never checked. For example code 3 gives
        // "zeit", and codes 7 and 9 give "gesperrt".
        String[] gruende = {null, "fehler", "fehler", "zeit", "fehler", "abgebrochen", "fehler", "gesperrt", "fehler",
                "gesperrt", "abgebrochen", "nicht-eingerichtet", "nicht-eingerichtet", "abgebrochen", "nicht-eingerichtet"};
        // Codes 1 to 14 are checked; higher codes are not covered.
        for (int code = 1; code < gruende.length; code++) {
            assertEquals("Code " + code, gruende[code], SperreErgebnis.grundFuer(code));
        }
    }
}
