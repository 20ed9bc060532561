/*
 * Sends print jobs from the web view to a LAN receipt printer as raw ESC/POS bytes over a TCP
 * socket. Both exposed methods take the same path: resolve host and port from the call, build the
 * payload on the calling thread, then connect and write on a separate thread that resolves or
 * rejects the call. A payload is either a base64 monochrome raster, trimmed of blank rows at top
 * and bottom, or plain text taken from HTML. Each payload starts with an ESC @ reset and ends with
 * line feeds and a GS V cut command.
 */
package com.talbero.admin;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "MposPrinter")
public class MposPrinterPlugin extends Plugin {
  /**
   * Used when no port is given or the given port is outside 1 to 65535.
   */
  private static final int DEFAULT_PRINTER_PORT = 9100;
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int WRITE_TIMEOUT_MS = 8000;

  @PluginMethod
  public void printRaster(PluginCall call) {
    printEscPos(call);
  }

  @PluginMethod
  public void printHtml(PluginCall call) {
    printEscPos(call);
  }

  /**
   * The host is checked and the payload built before any thread starts, so bad input is rejected
   * at once without opening a socket.
   */
  private void printEscPos(PluginCall call) {
    String host = resolvePrinterHost(call);
    int port = resolvePrinterPort(call);

    if (host.length() == 0) {
      call.reject("Enter a LAN printer IP in Admin > Inventory > Print Bridge before printing from the mobile app.");
      return;
    }

    final byte[] payload;
    try {
      payload = buildPrintPayload(call);
    } catch (Exception payloadError) {
      // Falls back to a generic message because some exceptions carry no message.
      call.reject(payloadError.getMessage() != null ? payloadError.getMessage() : "Could not build the print job.");
      return;
    }

    // The blocking connect and write run off the caller's thread, and Android forbids network I/O
    // on the main thread; the call is settled from this thread.
    new Thread(() -> {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(WRITE_TIMEOUT_MS);
        OutputStream output = socket.getOutputStream();
        output.write(payload);
        output.flush();

        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("printerHost", host);
        result.put("printerPort", port);
        result.put("printerSource", "mobile-native-lan");
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Could not print to " + host + ":" + port + ". " + error.getMessage());
      }
    }, "mpos-printer").start();
  }

  /**
   * When a cloudPrinter object is present, its host wins even if it is empty, and the top-level
   * host is then ignored.
   */
  private String resolvePrinterHost(PluginCall call) {
    JSObject cloudPrinter = call.getObject("cloudPrinter");
    if (cloudPrinter != null) {
      return cloudPrinter.optString("host", "").trim();
    }

    String host = call.getString("host", "");
    return host == null ? "" : host.trim();
  }

  private int resolvePrinterPort(PluginCall call) {
    JSObject cloudPrinter = call.getObject("cloudPrinter");
    // The port is clamped so that, for example, 0 or 70000 both become 9100.
    int port = cloudPrinter != null ? cloudPrinter.optInt("port", DEFAULT_PRINTER_PORT) : call.getInt("port", DEFAULT_PRINTER_PORT);
    return port > 0 && port <= 65535 ? port : DEFAULT_PRINTER_PORT;
  }

  private byte[] buildPrintPayload(PluginCall call) throws Exception {
    JSObject raster = call.getObject("raster");
    // Feed lines are clamped to 0 through 8, so 12 becomes 8 and -3 becomes 0.
    int feedLines = Math.max(0, Math.min(8, call.getInt("feedLines", 1)));

    // The raster path is taken only when dataBase64 is present; otherwise the html field,
    // defaulting to "Print job", is printed as text.
    if (raster != null && raster.has("dataBase64")) {
      int widthBytes = raster.optInt("widthBytes", 0);
      int height = raster.optInt("height", 0);
      String dataBase64 = raster.optString("dataBase64", "");
      if (widthBytes <= 0 || height <= 0 || dataBase64.length() == 0) {
        throw new Exception("The mobile print raster is invalid.");
      }

      return buildEscPosRasterPayload(widthBytes, height, Base64.decode(dataBase64, Base64.DEFAULT), feedLines);
    }

    String text = htmlToText(call.getString("html", "Print job"));
    return buildEscPosTextPayload(text, feedLines);
  }

  private byte[] buildEscPosRasterPayload(int widthBytes, int height, byte[] raster, int feedLines) throws Exception {
    TrimmedRaster trimmed = trimRasterVerticalWhitespace(widthBytes, height, raster);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { 0x1B, 0x40 });
    // GS v 0 in normal mode with width in bytes and height in rows, each low byte then high byte;
    // widthBytes 72 and height 300 give 0x48 0x00 0x2C 0x01.
    out.write(new byte[] { 0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) trimmed.height, (byte) (trimmed.height >> 8) });
    out.write(trimmed.raster);
    out.write(buildFeedBytes(feedLines));
    out.write(new byte[] { 0x1D, 0x56, 0x42, 0x00 });
    return out.toByteArray();
  }

  private byte[] buildEscPosTextPayload(String text, int feedLines) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { 0x1B, 0x40 });
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.write(buildFeedBytes(feedLines));
    out.write(new byte[] { 0x1D, 0x56, 0x42, 0x00 });
    return out.toByteArray();
  }

  private byte[] buildFeedBytes(int feedLines) {
    byte[] bytes = new byte[feedLines];
    for (int index = 0; index < feedLines; index += 1) {
      bytes[index] = 0x0A;
    }
    return bytes;
  }

  /**
   * A row counts as dark if any of its bytes is nonzero; rows running past the end of the data are
   * scanned only as far as the data goes.
   */
  private TrimmedRaster trimRasterVerticalWhitespace(int widthBytes, int height, byte[] raster) {
    int firstDarkRow = -1;
    int lastDarkRow = -1;

    for (int y = 0; y < height; y += 1) {
      int start = y * widthBytes;
      int end = Math.min(start + widthBytes, raster.length);
      boolean rowHasDarkPixel = false;

      for (int offset = start; offset < end; offset += 1) {
        if (raster[offset] != 0) {
          rowHasDarkPixel = true;
          break;
        }
      }

      if (rowHasDarkPixel) {
        if (firstDarkRow == -1) {
          firstDarkRow = y;
        }
        lastDarkRow = y;
      }
    }

    // An all-blank image is returned unchanged rather than trimmed to zero rows.
    if (firstDarkRow == -1 || lastDarkRow == -1) {
      return new TrimmedRaster(height, raster);
    }

    // With height 100 and dark rows 10 to 59, the result has 50 rows copied from offset 10 times
    // widthBytes.
    int trimmedHeight = lastDarkRow - firstDarkRow + 1;
    byte[] trimmedRaster = new byte[Math.max(0, trimmedHeight * widthBytes)];
    System.arraycopy(raster, firstDarkRow * widthBytes, trimmedRaster, 0, trimmedRaster.length);
    return new TrimmedRaster(trimmedHeight, trimmedRaster);
  }

  /**
   * Style and script blocks are dropped, br and closing block tags become newlines, other tags are
   * stripped, and a few entities are decoded, with pound entities removed.
   */
  private String htmlToText(String html) {
    return String.valueOf(html)
      .replaceAll("(?is)<style[\\s\\S]*?</style>", "")
      .replaceAll("(?is)<script[\\s\\S]*?</script>", "")
      .replaceAll("(?i)<br\\s*/?>", "\n")
      .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
      .replaceAll("<[^>]+>", "")
      .replace("&nbsp;", " ")
      .replace("&amp;", "&")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&#163;", "")
      .replace("&pound;", "")
      .trim();
  }

  /**
   * Keeps the trimmed height with its bytes so the raster header always matches the data written
   * after it.
   */
  private static class TrimmedRaster {
    final int height;
    final byte[] raster;

    TrimmedRaster(int height, byte[] raster) {
      this.height = height;
      this.raster = raster;
    }
  }
}
