/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: parseResult gives the
 * picked file's URI when the chooser returned RESULT_OK and null otherwise, as a device does.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.landerix.threepchart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        return picked == null ? null : new Uri[] {picked};
    }
}
