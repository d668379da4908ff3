/*
 * Checks which store link is opened for this package. By default it opens the market scheme. It
 * opens the web URL when only that resolves, Amazon's scheme on Amazon devices, and the custom
 * template when one is set. Opened links are read from the shadow application's started
 * activities.
 */
package com.bramemex.laguminangandrarespatimp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String ID = "com.bramemex.laguminangandrarespatimp3";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The custom template is a static field, so it is reset to empty after each test to keep
        // it from reaching later ones.
        MarketLinks.customMarketUrl = "";
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started, as after the failed link in the Amazon test.
        return intent == null ? null : intent.getDataString();
    }

    /** Makes the URL's view intent resolve to an installed app. */
    private void install(String url) {
        // Registers an app for a view intent of exactly this URL, so that URL resolves once
        // activity checks are on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void opensTheStoreAppElseTheBrowser() {
        new Googleplay_1583223107_05e1e208bb().runIntent(app);
        assertEquals("market://details?id=" + ID, opened());

        // With activity checks on, an unresolvable intent cannot start. No handler is registered
        // for the market link, so the web URL, made resolvable here, must be opened instead.
        shadowOf(app).checkActivities(true);
        install("http://play.google.com/store/apps/details?id=" + ID);
        new Googleplay_1583223107_05e1e208bb().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, opened());
    }

    @Test
    public void opensAmazonsStoreOnAmazonDevices() {
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1583223107_05e1e208bb().runIntent(app);
        assertEquals("amzn://apps/" + ID, opened());

        // This context's resources return a developer sublink in place of the app id, and
        // getApplicationContext returns the context itself so the override is not bypassed. On an
        // Amazon device this must show the unable-to-open toast and start nothing.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources resources = app.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1583223107_05e1e208bb_sublink ? "developer?name=someone" : super.getString(id);
                    }
                };
            }
        };
        new Googleplay_1583223107_05e1e208bb().runIntent(noId);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertNull(opened());
    }

    @Test
    public void opensACustomStoreTemplate() {
        // The %s in the template is replaced with the package id.
        MarketLinks.customMarketUrl = "https://store.example/app/%s";
        new Googleplay_1583223107_05e1e208bb().runIntent(app);
        assertEquals("https://store.example/app/" + ID, opened());
    }
}
