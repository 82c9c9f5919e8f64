/*
 * Starts the app as a Cordova activity; super.onCreate runs first so Cordova is set up before
 * loadUrl shows the start page.
 */
package com.dravania.jigapk;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From config.xml's <content src>; without one, Cordova's www/index.html
        loadUrl(launchUrl);
    }
}
