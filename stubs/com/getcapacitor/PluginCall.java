// Stand-in for Capacitor's Android runtime: one call from the page, with its options and its outcome.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
  private final JSObject data;
  final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getObject(String name) {
    JSONObject value = data.optJSONObject(name);
    try {
      return value == null ? null : new JSObject(value.toString());
    } catch (JSONException error) {
      return null;
    }
  }

  /**
   * optString turns a number into text here, where Capacitor's PluginCall returns the default for
   * any non-string value.
   */
  public String getString(String name, String defaultValue) {
    return data.optString(name, defaultValue);
  }

  public int getInt(String name, int defaultValue) {
    return data.optInt(name, defaultValue);
  }

  public void resolve(JSObject result) {
    outcome.complete(result);
  }

  public void reject(String message) {
    outcome.completeExceptionally(new Exception(message));
  }
}
