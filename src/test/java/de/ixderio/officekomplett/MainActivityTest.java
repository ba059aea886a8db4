/*
 * Checks that starting the activity registers both plugins, loads the bridge's app URL into the
 * WebView and ships the start page.
 */
package de.ixderio.officekomplett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startRegistriertBeidePluginsUndLaedtDieStartseite() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("OmegaSperre"));
        assertNotNull(activity.getBridge().getPlugin("OmegaAusgabe"));
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView()).getLastLoadedUrl());
        // open throws if public/index.html is not among the assets, which fails the test.
        activity.getAssets().open("public/index.html").close();
    }
}
