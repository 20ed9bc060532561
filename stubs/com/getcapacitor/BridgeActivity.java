// Stand-in for Capacitor's Android runtime: the activity that starts the bridge between the page and
// the registered plugins. call(...) stands for the page calling `pluginName.methodName(options)`.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), pluginClass.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /**
   * Capacitor's BridgeActivity has no such method, since page calls arrive through its bridge;
   * this stub instead invokes the annotated method directly by reflection and returns its future.
   */
  public Future<JSObject> call(String pluginName, String methodName, JSObject options) throws ReflectiveOperationException {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) {
      throw new NoSuchMethodException(methodName);
    }
    PluginCall call = new PluginCall(options);
    method.invoke(plugin, call);
    return call.outcome;
  }
}
