/*
 * Placed in com.parse so it can clear ParseFacebookUtils.isInitialized after Parse.destroy().
 */
package com.parse;

/**
 * Robolectric makes a new Application for every test, but Parse keeps its set-up in static fields:
 * this clears them so that StarterApplication can set Parse up again.
 */
public class ParseTestReset {
    public static void reset() {
        Parse.destroy();
        ParseFacebookUtils.isInitialized = false;
    }
}
