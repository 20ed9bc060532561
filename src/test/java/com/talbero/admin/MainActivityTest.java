package com.talbero.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private BridgeActivity app;
  private ServerSocket printer;
  private CompletableFuture<byte[]> job;

  @Before
  public void startAppAndPrinter() throws Exception {
    app = PrintExample.launch();
    printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    job = CompletableFuture.supplyAsync(() -> {
      try (Socket socket = printer.accept()) {
        return socket.getInputStream().readAllBytes();
      } catch (IOException error) {
        throw new UncheckedIOException(error);
      }
    });
  }

  @After
  public void stopPrinter() throws IOException {
    printer.close();
  }

  private JSObject print(String method, String options) throws Exception {
    return app.call("MposPrinter", method, new JSObject(options)).get(20, TimeUnit.SECONDS);
  }

  private String rejection(String method, String options) {
    return assertThrows(ExecutionException.class, () -> print(method, options)).getCause().getMessage();
  }

  private String received() throws Exception {
    return new String(job.get(20, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void launcherStartsMainActivityWithMposPrinterRegistered() {
    assertTrue(app instanceof MainActivity);
    assertEquals("Enter a LAN printer IP in Admin > Inventory > Print Bridge before printing from the mobile app.",
      rejection("printHtml", "{html: '<p>Hi</p>'}"));
  }

  @Test
  public void printRasterSendsTrimmedImageJob() throws Exception {
    // 2 bytes wide, 4 rows: blank, dark, dark, blank
    JSObject result = print("printRaster", "{host: '127.0.0.1', port: " + printer.getLocalPort()
      + ", raster: {widthBytes: 2, height: 4, dataBase64: 'AAD/AYAAAAA='}, feedLines: 3}");

    assertEquals("{\"ok\":true,\"printerHost\":\"127.0.0.1\",\"printerPort\":" + printer.getLocalPort()
      + ",\"printerSource\":\"mobile-native-lan\"}", result.toString());
    assertEquals("\u001B@\u001Dv0\u0000\u0002\u0000\u0002\u0000\u00FF\u0001\u0080\u0000\n\n\n\u001DVB\u0000", received());
  }

  @Test
  public void printRasterRules() throws Exception {
    assertEquals("The mobile print raster is invalid.", rejection("printRaster",
      "{host: '127.0.0.1', raster: {widthBytes: 1, height: 0, dataBase64: 'AA=='}}"));

    JSObject result = print("printRaster", "{host: 'printer.invalid', port: 1, cloudPrinter: {host: '127.0.0.1', port: "
      + printer.getLocalPort() + "}, raster: {widthBytes: 1, height: 1, dataBase64: 'AQ=='}, feedLines: 20}");
    assertEquals(printer.getLocalPort(), result.getInt("printerPort"));
    assertTrue(received().endsWith("\u0001\n\n\n\n\n\n\n\n\u001DVB\u0000"));

    printer.close();
    assertTrue(rejection("printRaster", "{host: '127.0.0.1', port: " + printer.getLocalPort()
      + ", raster: {widthBytes: 1, height: 1, dataBase64: 'AQ=='}}").startsWith("Could not print to 127.0.0.1:" + printer.getLocalPort() + ". "));
  }

  @Test
  public void printHtmlSendsPlainTextJob() throws Exception {
    JSObject result = print("printHtml", "{host: '127.0.0.1', port: " + printer.getLocalPort() + ", feedLines: 2, html: "
      + "'<style>p { color: red; }</style><script>alert(1)</script><p>Tea &amp; cake</p><p class=\"total\">1&nbsp;&lt;2&gt;<br/>Paid</p>'}");

    assertTrue(result.getBoolean("ok"));
    assertEquals("\u001B@Tea & cake\n1 <2>\nPaid\n\n\u001DVB\u0000", received());
  }
}
