package com.galvotec.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** MainActivity whose web view keeps what plugins send back to the page. */
public class HostActivity extends MainActivity {
    private final List<PluginResult> results = new ArrayList<>();

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
    }

    /** Calls a plugin action as the JS bridge does and returns the result the page gets. */
    public PluginResult exec(String service, String action, Object... args) {
        appView.getPluginManager().exec(service, action, "callback" + results.size(), new JSONArray(Arrays.asList(args)).toString());
        return results.get(results.size() - 1);
    }
}
