/*
 * Saves app data to a file the user picks and prints HTML through the system print dialog.
 * speichern opens the document picker, and speicherZiel runs with the same call on return to write
 * decoded base64 or UTF-8 text to the chosen URI. drucken renders the HTML in an offscreen
 * WebView, starts a print job once the page has loaded, and then polls the job until it ends. The
 * printView field allows one print at a time; releaseView destroys that view and stops polling,
 * including when the plugin is destroyed.
 */
package de.ixderio.officekomplett;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "OmegaAusgabe")
public final class OmegaAusgabePlugin extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView printView;

    @PluginMethod
    public void speichern(PluginCall call) {
        String name = call.getString("name", "OMEGA-Dokument");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The last argument must name the @ActivityCallback method, and the call with its base64
        // or text is kept until that method runs.
        startActivityForResult(call, intent, "speicherZiel");
    }

    @ActivityCallback
    private void speicherZiel(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        // A cancelled picker resolves with abgebrochen true instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.resolve(new JSObject().put("abgebrochen", true));
            return;
        }
        // Try-with-resources closes the stream before the resolve below, so success is reported
        // only after the write is closed.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(data.getData(), "w")) {
            if (out == null) throw new IllegalStateException("Speicherziel nicht verfügbar.");
            String base64 = call.getString("base64");
            // base64 takes precedence over text, and with neither the file is written empty;
            // invalid base64 throws and ends in the reject below.
            out.write(base64 != null ? Base64.decode(base64, Base64.DEFAULT)
                    : call.getString("text", "").getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            call.reject("Die Datei konnte nicht gespeichert werden.", error);
            return;
        }
        call.resolve(new JSObject().put("gespeichert", true));
    }

    @PluginMethod
    public void drucken(PluginCall call) {
        String html = call.getString("html", "");
        String title = call.getString("name", "OMEGA-Dokument");
        // Empty HTML or more than 12,000,000 characters is rejected before any view is created.
        if (html.isEmpty() || html.length() > 12_000_000) {
            call.reject("Der Druckinhalt fehlt oder ist zu groß.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // This is checked on the UI thread, where printView is also set and cleared, so two
            // quick calls cannot both pass.
            if (printView != null) {
                call.reject("Es läuft bereits ein Druckauftrag.");
                return;
            }
            WebView view = new WebView(getActivity());
            printView = view;
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setBlockNetworkLoads(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            view.setWebViewClient(new WebViewClient() {
                private boolean started;

                @Override
                public void onPageFinished(WebView loadedView, String url) {
                    // onPageFinished can fire more than once for one load, and the flag starts
                    // only one print job.
                    if (started) return;
                    started = true;
                    try {
                        PrintManager manager = getActivity().getSystemService(PrintManager.class);
                        PrintJob job = manager.print(title, loadedView.createPrintDocumentAdapter(title),
                            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                        observe(job);
                        // Resolves once the dialog opens, not when printing ends; the view stays
                        // alive until observe sees the job finish.
                        call.resolve(new JSObject().put("druckdialog", true));
                    } catch (Exception error) {
                        // Frees printView so a later drucken call is not blocked.
                        releaseView();
                        call.reject("Der Druckdialog konnte nicht geöffnet werden.", error);
                    }
                }
            });
            view.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "UTF-8", null);
        });
    }

    /**
     * Checks the job state every 1500 ms on the main looper; for example, a job cancelled in the
     * dialog is noticed at the next check and the view is destroyed.
     */
    private void observe(PrintJob job) {
        if (job.isCompleted() || job.isCancelled() || job.isFailed()) {
            releaseView();
            return;
        }
        handler.postDelayed(() -> observe(job), 1500);
    }

    private void releaseView() {
        // Drops any pending poll so observe cannot run again after the view is gone.
        handler.removeCallbacksAndMessages(null);
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        releaseView();
        super.handleOnDestroy();
    }
}
