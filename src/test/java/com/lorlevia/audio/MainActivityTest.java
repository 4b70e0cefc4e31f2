package com.lorlevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, run through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    WebView webView;

    @Before
    public void launch() {
        PackageInfo provider = new PackageInfo(); // stands in for the phone's WebView provider
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    @Test
    public void startsWithWebAuthInTheBridgeAndLoadsTheStartPage() {
        assertTrue(bridge.getPlugin("WebAuth").getInstance() instanceof WebAuthPlugin);
        assertTrue(webView instanceof CapacitorWebView);
        assertSame(webView, activity.findViewById(com.getcapacitor.android.R.id.webview));
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
    }
}
