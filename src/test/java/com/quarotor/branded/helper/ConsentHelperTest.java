/*
 * Runs the consent flow end to end: LaunchActivity fetches the config from the local consent
 * server and shows the prompt, the answer is stored, and ConsentHelper then derives consent flags,
 * the US privacy string, Firebase consent and stream URL parameters. Later tests cover caching of
 * the fetched config, fallback colours when fetching fails or a colour is blank, and GDPR values
 * from cached mappings or from TCF preferences.
 */
package com.quarotor.branded.helper;

import static com.quarotor.branded.TestSupport.appPrefs;
import static com.quarotor.branded.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.ShadowFirebaseAnalytics;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.activity.LaunchActivity;
import com.quarotor.branded.activity.MainActivity;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;

/** Consent, through LaunchActivity, ConsentHelper and the consent manager BrandedApplication makes. */
@RunWith(RobolectricTestRunner.class)
public class ConsentHelperTest {
    /**
     * Expected ifa once consent is refused; it is also written back into cachedIfa after the
     * stream test.
     */
    private static final String ZEROES = "00000000-0000-0000-0000-000000000000";
    private BrandedApplication app;
    private MockWebServer consentServer;

    @Before
    public void setUp() throws Exception {
        app = BrandedApplication.getContext();
        ShadowFirebaseAnalytics.calls.clear();
        // Started per test so the base URL in prefs points at this server.
        consentServer = TestSupport.startConsentServer();
    }

    @After
    public void tearDown() throws Exception {
        consentServer.shutdown();
        // Tests change the default locale, so it is restored for whatever runs next.
        Locale.setDefault(Locale.US);
    }

    /**
     * The previous dialog is remembered so the wait only ends once a new prompt has appeared after
     * the config fetch.
     */
    private AlertDialog prompt() {
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the answer is saved under consentShownKey, since that write may finish after the
     * click returns.
     */
    private static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        waitFor(() -> appPrefs().contains(ConsentHelper.consentShownKey));
    }

    /**
     * Reads the colour painted on the positive button, which comes from the config palette or a
     * fallback.
     */
    private static int buttonColor(AlertDialog prompt) {
        return ((ColorDrawable) prompt.getButton(DialogInterface.BUTTON_POSITIVE).getBackground()).getColor();
    }

    @Test
    public void answeredPromptIsNotShownAgain() {
        answer(prompt(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).clearNextStartedActivities();

        // With an answer stored, launching goes straight to MainActivity and the launcher
        // finishes.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void rejectNonEssentialOptsOut() {
        // Before any answer every category counts as consented and the US string is "1NNN".
        assertTrue(ConsentHelper.consentedAnalytics() && ConsentHelper.consentedPersonalization() && ConsentHelper.consentedMarketing());
        assertEquals("1NNN", ConsentHelper.generateUsPrivacyString());

        // Rejecting turns off all three categories, sets the opted-out string, denies every
        // Firebase consent type and leaves Welredor unstarted.
        answer(prompt(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ConsentHelper.consentedAnalytics());
        assertFalse(ConsentHelper.consentedPersonalization());
        assertFalse(ConsentHelper.consentedMarketing());
        assertEquals(ConsentHelper.privacyStringOptedOutValue, ConsentHelper.generateUsPrivacyString());
        assertEquals("consent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}",
                ShadowFirebaseAnalytics.call("consent "));
        assertNull(app.getWelredor());
    }

    @Test
    public void streamParamsFollowCountryAndConsent() throws Exception {
        // The cached advertising ID is private static, so reflection sets it to control the ifa
        // parameter.
        Field ifa = ConsentHelper.class.getDeclaredField("cachedIfa");
        ifa.setAccessible(true);
        ifa.set(null, "ad-id-1");
        String base = "https://stream.example.com/live.m3u8?source=TS-brandedApp";

        Uri us = Uri.parse(ConsentHelper.appendStreamParams(base));
        assertEquals("1NNN", us.getQueryParameter("us_privacy"));
        assertNull(us.getQueryParameter("gdpr"));
        assertEquals("ad-id-1", us.getQueryParameter("ifa"));
        // A locale without a country still gets the US string.
        Locale.setDefault(new Locale("en", ""));
        assertEquals("1NNN", Uri.parse(ConsentHelper.appendStreamParams(base)).getQueryParameter("us_privacy"));

        // Elsewhere GDPR comes from the cached mappings until the TCF value is written.
        Locale.setDefault(Locale.GERMANY);
        // In Germany, after a refusal, gdpr is 1 from the "de" mapping, us_privacy is absent and
        // ifa becomes the zeroed value.
        answer(prompt(), DialogInterface.BUTTON_NEGATIVE);
        Uri germany = Uri.parse(ConsentHelper.appendStreamParams(base));
        assertEquals("1", germany.getQueryParameter("gdpr"));
        assertNull(germany.getQueryParameter("gdpr_consent"));
        assertNull(germany.getQueryParameter("us_privacy"));
        assertEquals(ZEROES, germany.getQueryParameter("ifa"));
        Locale.setDefault(Locale.FRANCE);
        // France has no entry in the mappings, so gdpr reads 0.
        assertEquals("0", Uri.parse(ConsentHelper.appendStreamParams(base)).getQueryParameter("gdpr"));

        SharedPreferences tcf = app.getSharedPreferences("DorrotroTCFPrefs", Context.MODE_PRIVATE);
        // Once the TCF preferences hold a value they override the mappings, and gdpr_consent
        // carries the TC string; setting gdprApplies to 0 drops gdpr_consent again.
        tcf.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtcf").commit();
        Uri tcfApplies = Uri.parse(ConsentHelper.appendStreamParams(base));
        assertEquals("1", tcfApplies.getQueryParameter("gdpr"));
        assertEquals("CPtcf", tcfApplies.getQueryParameter("gdpr_consent"));
        tcf.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertNull(Uri.parse(ConsentHelper.appendStreamParams(base)).getQueryParameter("gdpr_consent"));
        ifa.set(null, ZEROES);
    }

    @Test
    public void configIsFetchedThroughTheFixCachedAndFallenBackOn() throws Exception {
        // config.json's nested iframes / scripts only parse once the fix has made them strings.
        AlertDialog first = prompt();
        // The button takes buttonBackgroundColor from the served config.
        assertEquals(0xFF00897B, buttonColor(first));
        // At this point the server has answered two requests: the config and the mappings.
        assertEquals(1, consentServer.getRequestCount() - 1);
        String cache = app.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE).getString("dorrotro_config_cache", "");
        // The cached config holds iframes and scripts flattened to plain classification strings,
        // and the mappings are cached too.
        assertTrue(cache, cache.contains("\"iframes\":{\"player\":\"essential\"}") && cache.contains("\"scripts\":{\"ads\":\"marketing\"}"));
        assertTrue(app.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE)
                .getString("dorrotro_gdpr_mappings_cache", "").contains("\"de\""));

        first.dismiss();
        assertEquals(0xFF00897B, buttonColor(prompt()));
        // The second prompt adds only one request, bringing the total to three.
        assertEquals("the same day's config is reused", 3, consentServer.getRequestCount());

        consentServer.shutdown();
        // With the server down and lastTimeSync reset to 0, the cache counts as stale; the failed
        // refetch yields a new prompt with the fallback colour.
        app.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE).edit()
                .putString("dorrotro_config_cache", cache.replaceAll("\"lastTimeSync\":\\d+", "\"lastTimeSync\":0")).commit();
        AlertDialog fallback = prompt();
        assertNotSame(first, fallback);
        assertEquals(0xFF1565C0, buttonColor(fallback));
    }

    @Test
    public void configWithBlankColourFallsBackUncached() throws Exception {
        consentServer.shutdown();
        // A blank button colour is served, so the prompt uses the fallback colour and the config
        // is not cached.
        consentServer = TestSupport.startConsentServer("");
        AlertDialog fallback = prompt();
        assertEquals(0xFF1565C0, buttonColor(fallback));
        assertFalse(app.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE).contains("dorrotro_config_cache"));
        // Answering still completes the flow: the next launch goes straight to MainActivity.
        answer(fallback, DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
