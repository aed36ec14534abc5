/*
 * Stand-in for Crashlytics (Fabric crash-reporting service, not available here): a kit object
 * that Fabric.with accepts. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
