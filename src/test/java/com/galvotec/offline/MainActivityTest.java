/*
 * Runs the real MainActivity and the app manifest under Robolectric to check wiring that lives
 * outside Java code. It covers the Accounts plugin registered from config.xml, the software layer
 * forced only on one exact device and release, and the authenticator service with its metadata and
 * binder. Each test builds its own activity or service, and device values set on ShadowBuild apply
 * to activities started after them.
 */
package com.galvotec.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.view.View;

import com.welrofen.accounts.Accounts;
import com.welrofen.accounts.AuthenticatationService;

import java.util.List;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The intent action the account framework binds with, which is also the name of the service's
     * metadata entry read below.
     */
    private static final String AUTHENTICATOR = "android.accounts.AccountAuthenticator";

    /** The web view that CordovaActivity puts on screen under id 100. */
    private static View startWebView() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
    }

    @Test
    public void startsAndRegistersTheAccountsPluginFromConfigXml() {
        View webView = startWebView();
        // The on-screen view is the engine's view, so casting it reaches the CordovaWebView and
        // its plugin manager, which must hand back an Accounts instance under that service name.
        assertTrue(((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager().getPlugin("Accounts") instanceof Accounts);
        assertEquals(View.LAYER_TYPE_NONE, webView.getLayerType());
    }

    @Test
    public void softwareLayerOnlyOnTheListedBrokenDevice() {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setDevice("kinzie");
        ShadowBuild.setModel("XT1585");
        ShadowBuild.setVersionRelease("6.0");
        assertEquals(View.LAYER_TYPE_SOFTWARE, startWebView().getLayerType());

        // Changing only the release turns the software layer off, so the match covers the exact
        // version string and not just the device.
        ShadowBuild.setVersionRelease("6.0.1");
        assertEquals(View.LAYER_TYPE_NONE, startWebView().getLayerType());
    }

    @Test
    public void authenticatorServiceIsDeclaredForTheAppAccountType() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is needed for loadXmlMetaData below to find the authenticator XML, and the
        // package filter keeps other apps' services out of the count.
        List<ResolveInfo> found = pm.queryIntentServices(new Intent(AUTHENTICATOR).setPackage(BuildConfig.APPLICATION_ID), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(AuthenticatationService.class.getName(), found.get(0).serviceInfo.name);

        XmlResourceParser parser = found.get(0).serviceInfo.loadXmlMetaData(pm, AUTHENTICATOR);
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("account-authenticator", parser.getName());
        assertEquals("Security", parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
    }

    @Test
    public void bindingTheServiceReturnsTheAuthenticatorBinder() throws Exception {
        AuthenticatationService service = Robolectric.buildService(AuthenticatationService.class).create().get();
        IBinder binder = service.onBind(new Intent(AUTHENTICATOR));
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
