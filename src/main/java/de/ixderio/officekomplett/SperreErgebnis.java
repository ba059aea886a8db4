package de.ixderio.officekomplett;

/**
 * Reine Übersetzungstabelle von Biometrie-Fehlercodes in Gründe — ohne Android-Klassen.
 */
final class SperreErgebnis {

    private SperreErgebnis() {}

    /**
     * These values must match BiometricPrompt's error codes. Code 6 has no entry and falls through
     * to fehler.
     */
    static final int ERROR_HW_UNAVAILABLE = 1;
    static final int ERROR_UNABLE_TO_PROCESS = 2;
    static final int ERROR_TIMEOUT = 3;
    static final int ERROR_NO_SPACE = 4;
    static final int ERROR_CANCELED = 5;
    static final int ERROR_LOCKOUT = 7;
    static final int ERROR_VENDOR = 8;
    static final int ERROR_LOCKOUT_PERMANENT = 9;
    static final int ERROR_USER_CANCELED = 10;
    static final int ERROR_NO_BIOMETRICS = 11;
    static final int ERROR_HW_NOT_PRESENT = 12;
    // "Abbrechen"-Schaltfläche des Dialogs.
    static final int ERROR_NEGATIVE_BUTTON = 13;
    // Geräte-Zugang nicht eingerichtet.
    static final int ERROR_NO_DEVICE_CREDENTIAL = 14;

    /** Welcher Grund ist das? Der Aufrufer muss den Nutzertext nur bei "fehler" durchreichen. */
    static String grundFuer(int code) {
        // Codes without a case, such as hardware unavailable, unable to process, no space or
        // vendor, become fehler. Only fehler passes the system text on to the caller.
        switch (code) {
            case ERROR_CANCELED: // das System hat abgebrochen — nicht der Mensch
            case ERROR_USER_CANCELED:
            case ERROR_NEGATIVE_BUTTON:
                return "abgebrochen";
            case ERROR_TIMEOUT:
                return "zeit";
            case ERROR_LOCKOUT:
            case ERROR_LOCKOUT_PERMANENT:
                return "gesperrt";
            // These give the same reason as the keyguard check before the prompt is shown.
            case ERROR_NO_DEVICE_CREDENTIAL:
            case ERROR_NO_BIOMETRICS:
            case ERROR_HW_NOT_PRESENT:
                return "nicht-eingerichtet";
            default:
                return "fehler";
        }
    }
}
