/*
 * Robolectric tests that run the SDK's tracking code and read back what it did from log lines
 * under the Welredor tag. The first test drives AdTrackerImpl directly, moving time forward by
 * hand through the now field. The other two go through Analytics and ConsentHelper after
 * answerConsent sets the consent. They check that trackers, aliases and stream parameters appear
 * with the needed consent and are absent with Storage-only consent or after an explicit opt-out.
 */
package com.welredor.android;

import static com.quarotor.branded.TestSupport.answerConsent;
import static com.quarotor.branded.TestSupport.appPrefs;
import static com.quarotor.branded.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.ConsentHelper;
import com.quarotor.branded.model.Article;
import com.parse.ParseInstallation;
import com.welredor.android.config.ConfigProvider;
import com.welredor.android.config.SdkConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Welredor: AdTrackerImpl on the SDK's trackers, and the app's calls through Analytics and ConsentHelper. */
@RunWith(RobolectricTestRunner.class)
public class WelredorTest {
    /**
     * Clock value in milliseconds that each tracker's time source reads; tests set it between
     * calls to simulate elapsed playback.
     */
    private long now;

    /**
     * Builds a tracker for one ad with the given duration and reads time from now. Its factory
     * returns a ScopedTracker subclass, so every percentage the tracker reports is appended to
     * percentages before normal handling continues.
     */
    private AdTrackerImpl adTracker(long durationMs, Welredor welredor, List<Float> percentages) {
        return new AdTrackerImpl(durationMs, new ViewId(), welredor.getClientContextProvider(),
                new AdTracker.AdProperties("ad-1", "creative-1", null, "Acme"),
                new ContextualEventTracker(welredor.eventTracker()), null,
                "AdView", "AdClicked", "AdEngagement", "AdCompletion",
                new ConfigProvider(new SdkConfiguration(true)), 1000, () -> now,
                (enabled, consent, aggregation, view, engagement, completion, client, tracker, viewId, properties, clock) ->
                        new ScopedTracker(enabled, consent, aggregation, view, engagement, completion, client, tracker, viewId, properties, clock) {
                            @Override
                            public void updateContentPercentageViewed(float percentage) {
                                percentages.add(percentage);
                                super.updateContentPercentageViewed(percentage);
                            }
                        });
    }

    /**
     * Only lines starting with event= are kept, since identity= lines share the tag; logs gathered
     * earlier in a test stay, so later calls also return earlier trackers' events.
     */
    private static List<String> events() {
        return logs("Welredor").stream().filter(line -> line.startsWith("event=")).collect(Collectors.toList());
    }

    @Test
    public void adTrackerReportsViewEngagementCompletionAndClicks() {
        Welredor welredor = new Welredor(BrandedApplication.getContext());
        List<Float> percentages = new ArrayList<>();
        AdTrackerImpl ad = adTracker(30_000, welredor, percentages);
        // Playback starts at 0, and the pause at 15000 gives 15000 of 30000 ms watched: the first
        // recorded percentage, 0.5.
        ad.play(0L);
        now = 15_000;
        ad.pause();
        now = 20_000;
        // The paused gap from 15000 to 20000 is not counted. Completion at 50000 adds 30000, so
        // engaged time is 15000 + 30000 = 45000, and the test expects 1.0 rather than 1.5.
        ad.play(null);
        now = 50_000;
        ad.completion();
        // Exactly three events are asserted, so this click after completion is expected to log
        // nothing.
        ad.clicked();

        assertEquals(List.of(0.5f, 1.0f), percentages);
        List<String> events = events();
        assertEquals(3, events.size());
        assertTrue(events.get(0).startsWith("event=AdView") && events.get(0).contains("adId=ad-1"));
        assertTrue(events.get(1), events.get(1).startsWith("event=AdEngagement")
                && events.get(1).contains("engagedTime=45000") && events.get(1).contains("percentageViewed=1.0"));
        assertTrue(events.get(2).startsWith("event=AdCompletion"));

        // This tracker shares the same Welredor and list, so its events follow the first three,
        // and index 4 is expected to be its click.
        AdTrackerImpl clicked = adTracker(0, welredor, percentages);
        clicked.play(0L);
        clicked.clicked();
        now = 60_000;
        clicked.completion();
        assertEquals("a zero duration reports no percentage", 2, percentages.size());
        assertTrue(events().get(4).startsWith("event=AdClicked") && events().get(4).contains("advertiser=Acme"));
    }

    @Test
    public void analyticsTracksPagesEventsAndAliasesOnlyWithConsent() {
        BrandedApplication app = BrandedApplication.getContext();
        // With only Storage consent, no Welredor instance exists and tracker creation gives null.
        answerConsent("Storage");
        Analytics analytics = Analytics.getInstance(app);
        assertNull(app.getWelredor());
        assertNull(analytics.createWelredorScreenTracker("https://www.example.com/v", "Video", "Music"));

        answerConsent("Analytics");
        Article article = new Article();
        // The escaped ampersand is expected to appear decoded in the logged titles, and the
        // authors JSON's slug is expected to appear as the author.
        article.setTitle("Big &amp; Loud");
        article.setAuthors("{\"slug\":\"jane\"}");
        // The expected publishDate is this epoch-millisecond value written as an ISO-8601 UTC
        // instant.
        article.setDateGMT(1767355200000L);
        article.setDfpAdSettings("{}");
        assertNotNull(analytics.createWelredorArticleTracker("https://www.example.com/big", article));
        assertNotNull(analytics.createWelredorScreenTracker("https://www.example.com/v", "Video", "Music"));
        // A null notification id is expected to be logged as an empty id.
        analytics.trackWelredorAppNotificationEvent(null, "Hello", "app://chat");
        analytics.setWelredorAliases();

        List<String> events = events();
        assertTrue(events.get(0), events.get(0).startsWith("event=Pageview")
                && events.get(0).contains("ClientInfo(url=https://www.example.com/big, title=Big & Loud, referrer=null)")
                && events.get(0).contains("article={author=jane, categories=[], postType=, tags=[], publishDate=2026-01-02T12:00:00Z, title=Big & Loud}")
                && events.get(0).contains("appDomain=com.quarotor.loudwire"));
        assertTrue(events.get(1).contains("article={categories=[Music], title=Video}"));
        assertTrue(events.get(2), events.get(2).startsWith("event=AppNotification")
                && events.get(2).contains("notification={id=, domain=https://www.example.com, message=Hello, url=app://chat}"));
        // Aliases are logged on their own identity= line rather than as an event.
        String identity = logs("Welredor").stream().filter(line -> line.startsWith("identity=")).findFirst().get();
        // The expected expiry year is computed as the current year plus one rather than fixed, so
        // the check holds in any year it runs.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        assertTrue(identity, identity.startsWith("identity=[Alias(tag=internal_id, identity="
                + ParseInstallation.getCurrentInstallation().getObjectId() + ", priority=1, expiry=")
                && identity.contains(String.valueOf(nextYear.get(Calendar.YEAR))));
    }

    @Test
    public void streamParamsCarryActivationsAndUserIdUnlessOptedOut() {
        BrandedApplication app = BrandedApplication.getContext();
        // Activations are put straight into the current map, so appendStreamParams has segments to
        // join.
        answerConsent("Analytics", "Marketing");
        app.getWelredor().getCurrentActivations().put("adswizz_keyvalue", List.of("seg1", "seg2"));
        Uri url = Uri.parse(ConsentHelper.appendStreamParams("https://stream.example.com/live.m3u8"));
        // List values are expected to be joined with commas into one query parameter.
        assertEquals("seg1,seg2", url.getQueryParameter("aw_0_1st.welredor"));
        assertEquals(app.getWelredor().currentUserId(), url.getQueryParameter("aw_0_1st.permutiveid"));
        assertEquals(36, app.getWelredor().currentUserId().length());

        // commit writes synchronously, so the next appendStreamParams call already sees the
        // opt-out.
        appPrefs().edit().putBoolean(ConsentHelper.explicitOptOutKey, true).commit();
        Uri optedOut = Uri.parse(ConsentHelper.appendStreamParams("https://stream.example.com/live.m3u8"));
        assertNull(optedOut.getQueryParameter("aw_0_1st.welredor"));
        assertNull(optedOut.getQueryParameter("aw_0_1st.permutiveid"));
    }
}
