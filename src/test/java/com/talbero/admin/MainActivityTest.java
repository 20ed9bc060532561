package com.talbero.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherStartsMainActivityWithMposPrinterRegistered() throws Exception {
    BridgeActivity app = PrintExample.launch();
    assertTrue(app instanceof MainActivity);

    JSObject noHost = new JSObject("{html: '<p>Hi</p>'}");
    ExecutionException rejection = assertThrows(ExecutionException.class,
      () -> app.call("MposPrinter", "printHtml", noHost).get(20, TimeUnit.SECONDS));
    assertEquals("Enter a LAN printer IP in Admin > Inventory > Print Bridge before printing from the mobile app.",
      rejection.getCause().getMessage());
  }
}
