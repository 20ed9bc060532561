package com.talbero.admin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 Main Capacitor activity.

 Registering the custom native plugin here, before the bridge starts, makes it available to the
 web view so the app can print to LAN receipt printers directly from the device.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MposPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
