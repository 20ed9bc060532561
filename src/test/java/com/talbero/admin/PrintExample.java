/*
 * Gives MainActivityTest its launched app, and lets one plugin call be run by hand, printing the
 * resolved JSON or the rejection message.
 */
package com.talbero.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The start: launches the app as Android's launcher does, then calls MposPrinter's -Dmethod with -Doptions as the page would. */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
  static BridgeActivity launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Takes the activity class from the manifest's launcher intent rather than naming it in code.
    Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs onCreate, so plugins are registered before any call; the cast needs a
    // BridgeActivity.
    return (BridgeActivity) Robolectric.buildActivity(activity, intent).setup().get();
  }

  @Test
  public void print() throws Exception {
    JSObject options = new JSObject(System.getProperty("options"));
    try {
      // Waits up to 20 seconds; a timeout fails the test instead of being printed.
      System.out.println(launch().call("MposPrinter", System.getProperty("method"), options).get(20, TimeUnit.SECONDS));
    } catch (ExecutionException rejection) {
      System.out.println(rejection.getCause().getMessage());
    }
  }
}
