/*
 * Stand-in for the device's print service, which Robolectric lacks (its PrintManager.print returns
 * null). robolectric.properties registers it for every Robolectric run of the app. It records each
 * job with its name and attributes and hands back a PrintJob whose state it keeps: started until
 * the job's PrintJobInfo is set to completed, cancelled or failed.
 */
package de.ixderio.officekomplett.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    @RealObject private PrintManager realManager;
    private final List<PrintJobInfo> printJobs = new ArrayList<>();

    /**
     * The documentAdapter is never used here, so its layout and write callbacks never run, unlike
     * the platform, whose print service drives the adapter to produce the document.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_STARTED);
        printJobs.add(info);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    /** PrintJob reads its state from here. */
    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (PrintJobInfo info : printJobs) {
            if (info.getId().equals(printJobId)) return info;
        }
        return null;
    }

    /** The jobs opened so far; setState on one ends it. */
    public List<PrintJobInfo> getPrintJobs() {
        return printJobs;
    }
}
