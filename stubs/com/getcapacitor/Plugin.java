// Stand-in for Capacitor's Android runtime: the base class of the plugins that the bridge creates.
package com.getcapacitor;

public class Plugin {}
