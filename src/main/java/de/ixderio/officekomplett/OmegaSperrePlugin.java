/*
 * Gives the web layer an app lock prompt and a screenshot shield. entsperren switches to the UI
 * thread, where starten refuses a second prompt, requires a secured device, and shows a
 * BiometricPrompt that accepts strong biometrics or the device PIN, pattern or password.
 * SperreErgebnis.grundFuer maps error codes to a reason. Every path resolves the call with an ok
 * flag and none rejects it, so callers branch on ok and grund.
 */
package de.ixderio.officekomplett;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Biometrie-Sperre: Sie fragt nur die Freigabe ab.
 *
 * Ergebnisform:
 *   { ok: true }
 *   { ok: false, grund: 'abgebrochen' | 'zeit' | 'gesperrt' | 'nicht-eingerichtet' | 'fehler', text?: string }
 */
@CapacitorPlugin(name = "OmegaSperre")
public class OmegaSperrePlugin extends Plugin {

    /** Schutz gegen versehentlichen Doppelstart — ein Dialog zur Zeit. */
    private boolean laeuft = false;

    /**
     * Builds the result object and leaves out null fields; antwort(false, "zeit", null) gives {ok:
     * false, grund: "zeit"}.
     */
    private static JSObject antwort(boolean ok, String grund, String text) {
        JSObject antwort = new JSObject();
        antwort.put("ok", ok);
        if (grund != null) antwort.put("grund", grund);
        if (text != null) antwort.put("text", text);
        return antwort;
    }

    /**
     * Biometrie-Prüfung. Erlaubt starke Biometrie, dazu den Gerätezugang (PIN/Muster) als
     * Ausweg, falls die Biometrie einmal nicht greift.
     */
    @PluginMethod
    public void entsperren(PluginCall call) {
        final String titel = call.getString("titel", "OMEGA Office Komplett");
        final String text = call.getString("text", "Bitte bestätigen.");

        final FragmentActivity activity = getActivity();
        // Without an activity no prompt can be shown, and this is reported as a failed result, not
        // a rejection.
        if (activity == null) {
            call.resolve(antwort(false, "fehler", "Die App ist gerade nicht im Vordergrund."));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // starten runs on the UI thread, so laeuft is only read and written there and
                // cannot interleave with callbacks on the main executor.
                starten(activity, call, titel, text);
            }
        });
    }

    private void starten(final FragmentActivity activity, final PluginCall call,
                         String titel, String text) {
        // A second request while a prompt is open is answered at once, and the first call stays
        // pending until its prompt ends.
        if (laeuft) {
            call.resolve(antwort(false, "fehler", "Die Abfrage läuft schon."));
            return;
        }

        // Ohne gesetzten Gerätezugang lässt sich nicht sicher prüfen.
        KeyguardManager keyguard =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The device credential fallback needs a PIN, pattern or password to be set.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            call.resolve(antwort(false, "nicht-eingerichtet", null));
            return;
        }

        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titel)
                .setSubtitle(text);

        // From API 30 the allowed authenticators are given as flags; older versions use the
        // boolean switch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }

        // Set before the prompt is built so the catch below can reset it.
        laeuft = true;
        try {
            BiometricPrompt prompt = new BiometricPrompt(activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            // Cleared before resolving so that a new entsperren started from the
                            // result is not refused.
                            laeuft = false;
                            call.resolve(antwort(true, null, null));
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            laeuft = false;
                            // For example, code 13, the dialog's cancel button, gives abgebrochen
                            // with no text, while code 1 falls to fehler and passes errString on,
                            // or "null" if errString is null.
                            String grund = SperreErgebnis.grundFuer(errorCode);
                            // Der Nutzertext wird nur bei "fehler" durchgereicht.
                            String meldung = "fehler".equals(grund) ? String.valueOf(errString) : null;
                            call.resolve(antwort(false, grund, meldung));
                        }
                    });
            prompt.authenticate(builder.build());
        } catch (RuntimeException fehler) {
            laeuft = false;
            call.resolve(antwort(false, "fehler", String.valueOf(fehler.getMessage())));
        }
    }

    /**
     * FLAG_SECURE: schließt Vorschau und Bildschirmfoto schwarz. Das Gerät lehnt Aufnahmen
     * dann selbst ab.
     */
    @PluginMethod
    public void schutz(final PluginCall call) {
        // A missing or null value for an counts as false and clears the flag.
        final boolean an = Boolean.TRUE.equals(call.getBoolean("an", false));
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            call.resolve(antwort(false, "fehler", null));
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after the change.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window fenster = activity.getWindow();
                if (an) {
                    fenster.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    fenster.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                }
                call.resolve(antwort(true, null, null));
            }
        });
    }
}
