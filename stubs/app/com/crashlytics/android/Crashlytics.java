// Stand-in for the Crashlytics crash reporter (com.crashlytics.android), not served here: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
