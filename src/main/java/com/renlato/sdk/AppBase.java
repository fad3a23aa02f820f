/*
 * Holds compile-time constants describing this SDK build, including three boolean flags marking
 * debug, factory and beta builds.
 */
package com.renlato.sdk;

public class AppBase
{
    public static final String Product = "ACME Bluetooth SDK";
    public static final String Version = "3.3";
    public static final String Copyright = "Copyright © Acme 2015";
    public static final boolean IsDebug = false;
    public static final boolean IsFactory = false;
    public static final boolean IsBeta = true;
}
