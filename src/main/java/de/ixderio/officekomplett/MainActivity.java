/*
 * Registers both native plugins before super.onCreate starts the bridge, so the web layer can call
 * them.
 */
package de.ixderio.officekomplett;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(OmegaSperrePlugin.class);
    registerPlugin(OmegaAusgabePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
