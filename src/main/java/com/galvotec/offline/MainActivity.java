/*
 * Loads the configured launch page into Cordova's web view, then passes that view's Android view
 * to HAUtils, which the tests show giving one listed device a software layer.
 */
package com.galvotec.offline;

import android.os.Bundle;

import com.galvotec.offline.hardwareacceleration.HAUtils;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        HAUtils.disableHardwareAccelerationIfDeviceBroken(appView.getView());
    }
}
