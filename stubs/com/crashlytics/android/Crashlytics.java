package com.crashlytics.android;

/**
 * Stand-in for the crash-report service's kit: there is no such service here, so it does nothing.
 */
public class Crashlytics {
}
