/*
 * Calls each Analytics tracking method against a shadowed Firebase Analytics, log tags and a
 * MockWebServer. The server's address is stored as base_url before Analytics.getInstance, so
 * screen views on that host are logged and also posted as JSON to the BigData path. Tests read
 * results from ShadowFirebaseAnalytics.calls, per-tag logs and the server's recorded requests.
 * Consent answers written with answerConsent decide which location and Welredor paths run.
 */
package com.quarotor.branded.helper;

import static com.quarotor.branded.TestSupport.answerConsent;
import static com.quarotor.branded.TestSupport.appPrefs;
import static com.quarotor.branded.TestSupport.clearRealm;
import static com.quarotor.branded.TestSupport.logs;
import static com.quarotor.branded.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.ShadowFirebaseAnalytics;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.UserLocation;

import io.realm.Realm;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Every tracking job of Analytics, through Analytics.getInstance as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private BrandedApplication app;
    private Analytics analytics;
    private MockWebServer site;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = BrandedApplication.getContext();
        // The recorded calls are static, so they are cleared to keep earlier tests' events out.
        ShadowFirebaseAnalytics.calls.clear();
        clearRealm();
        site = new MockWebServer();
        site.start();
        // The trailing slash is stripped so paths can be appended to base as "/news/...".
        base = site.url("/").toString().replaceAll("/$", "");
        appPrefs().edit().putString("base_url", base).commit();
        analytics = Analytics.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        site.shutdown();
    }

    /**
     * Fixture with an HTML entity in the title, one author without a slug, and categories and tags
     * nested in the ad settings JSON.
     */
    private static Article article() {
        Article article = new Article();
        article.setTitle("Big &amp; Loud News");
        // Month 0 is January, so the publish date reads 01/02/2026.
        article.setDateGMT(new GregorianCalendar(2026, 0, 2, 12, 0).getTimeInMillis());
        article.setAuthors("[{\"slug\":\"jane-doe\"},{\"name\":\"no slug\"},{\"slug\":\"joe\"}]");
        article.setDfpAdSettings("{\"adPageSettings\":{\"attrs\":{\"catid\":[\"news\",\"music\"],\"tags\":[\"rock\"]}}}");
        article.setId(42);
        article.setBlogId(7);
        article.setUrl("https://www.example.com/news/big");
        return article;
    }

    private JSONObject bigDataPost() throws Exception {
        // Waits up to ten seconds, since the post is sent off the test thread.
        RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/rest/high/api/cogitoergosum", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * Counts live Volley dispatcher threads, so the test can tell whether a new request queue was
     * started.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void screenViewsAreLoggedAndPostedToBigData() throws Exception {
        store(SiteInfo.class, s -> { s.setCallSign("WXYZ"); s.setGenre("rock"); s.setMarket("Springfield"); });
        // The 120-character referrer shows up cut to its first 97 characters. The query is dropped
        // from page_location and a trailing slash added, "&amp;" is decoded in screen_name, and
        // only authors with a slug are listed.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Article", base + "/news/big?x=1",
                Analytics.ArticleViewType.SCROLL_ARTICLE, article(), app, "r".repeat(120), null);
        String view = ShadowFirebaseAnalytics.call("screen_view ");
        for (String expected : new String[] {"hostname=" + site.getHostName(), "page_location=/news/big/", "publish_date=01/02/2026",
                "author=jane-doe,joe", "categories=news,music", "tags=rock", "screen_name=Big & Loud News", "postId=42",
                "blogId=7", "view_type=scroll_article", "item_referrer=" + "r".repeat(97) + ","}) {
            assertTrue(expected + " in " + view, view.contains(expected));
        }
        JSONObject post = bigDataPost();
        assertEquals("Article: " + base + "/news/big?x=1", post.getString("screenname"));
        assertEquals("mobileapp", post.getString("devicetype"));
        assertEquals("WXYZ", post.getString("callsign"));
        // No location is stored, so the post carries no lat.
        assertFalse(post.has("lat"));
        // Every post goes through the app's one request queue: no dispatcher threads are added.
        long dispatchers = volleyDispatchers();

        ShadowFirebaseAnalytics.calls.clear();
        Article single = article();
        // A single author object, not an array, still yields its slug.
        single.setAuthors("{\"slug\":\"solo\"}");
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Article", base + "/news/solo/", null, single, app);
        assertTrue(ShadowFirebaseAnalytics.call("screen_view ").contains("author=solo"));

        ShadowFirebaseAnalytics.calls.clear();
        // A URL on another host logs no screen_view, yet the BigData post is still sent.
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.ARTICLE, "Article", "https://elsewhere.example.org/a", null, article(), app);
        assertFalse(ShadowFirebaseAnalytics.logged("screen_view"));
        bigDataPost();
        assertEquals(dispatchers, volleyDispatchers());

        // A scavenger hunt view on a foreign URL still reports the site's own host and takes
        // parse_id from the stored settings version.
        store(ScavengerHuntSettings.class, s -> s.setVersion("v3"));
        analytics.trackFirebaseScreenViewEvent(Analytics.ScreenType.SCAVENGER_HUNT, "Hunt", "https://elsewhere.example.org/h", null, null, app);
        String hunt = ShadowFirebaseAnalytics.call("screen_view ");
        assertTrue(hunt, hunt.contains("hostname=" + site.getHostName()) && hunt.contains("parse_id=v3"));
    }

    @Test
    public void streamingPlayerEventsAreTimed() throws Exception {
        // Analytics consent is recorded first so Welredor starts and its events reach the log.
        answerConsent("Analytics");
        store(SiteInfo.class, s -> s.setCallSign("WXYZ"));
        analytics.trackFirebaseStreamingPlayerEvent("play", "home", app);
        // A play has no elapsed time, so it reports 0 ms and the Welredor start event has no play
        // duration.
        assertTrue(ShadowFirebaseAnalytics.call("radio_play ").contains("audio_play_ms=0"));
        assertTrue(logs("Welredor").stream().anyMatch(l -> l.startsWith("event=RadioStart") && l.contains("callsign=WXYZ")
                && !l.contains("audioPlayMilliseconds")));

        Thread.sleep(60);
        analytics.trackFirebaseStreamingPlayerEvent("pause", "home", app);
        // The millisecond count is pulled from the call text with a regex; it must cover at least
        // the 60 ms slept.
        long pauseMs = Long.parseLong(ShadowFirebaseAnalytics.call("radio_pause ").replaceAll(".*audio_play_ms=(\\d+).*", "$1"));
        assertTrue(pauseMs >= 60);
        assertTrue(logs("Welredor").stream().anyMatch(l -> l.startsWith("event=RadioPlay") && l.contains("audioPlayMilliseconds=")));

        Thread.sleep(30);
        analytics.trackFirebaseExtendSessionEvent("radio", "background", app);
        String use = ShadowFirebaseAnalytics.call("radio_use ");
        assertTrue(use, use.contains("foreground_origin=background") && use.contains("extend_session=1"));
        // The session extension reports at least the 30 ms slept since the pause.
        assertTrue(Long.parseLong(use.replaceAll(".*audio_play_ms=(\\d+).*", "$1")) >= 30);
    }

    @Test
    public void podcastClickWithoutShowUsesTheTitle() {
        // The show name is empty, so the click reports the episode title. The regex checks that
        // the title ends at a separator. Month 11 is December, giving 12/31/2025.
        GenericPodcast podcast = new GenericPodcast("Solo Episode", "", new GregorianCalendar(2025, 11, 31).getTime(), 95, "");
        analytics.trackFirebasePodcastEvent("play", podcast, "ep-9", app);
        String click = ShadowFirebaseAnalytics.call("user_click ");
        assertTrue(click, click.matches(".*title=Solo Episode[,}].*") && click.contains("id=ep-9") && click.contains("publish_date=12/31/2025"));
        assertTrue(logs("DebugLog").stream().anyMatch(l -> l.startsWith("PODCAST ANALYTICS EVENT:") && l.contains("duration=95")));
    }

    @Test
    public void radiopupFavoritesSetLikedStations() {
        Station station = new Station();
        station.setStationName("Rock 101");
        station.setStationTagline("Rocks");
        station.setMarket("Springfield");
        // Favourites are stored as a1 then b2, and the liked_stations property lists them in that
        // order, comma-joined.
        store(FavoriteStation.class, f -> f.setMountId("a1"));
        store(FavoriteStation.class, f -> f.setMountId("b2"));
        analytics.trackFirebaseRadiopupFavoriteEvent(true, station, "player", app);
        assertTrue(ShadowFirebaseAnalytics.call("like ").contains("item_name=Rock 101"));
        assertEquals("property liked_stations=a1,b2", ShadowFirebaseAnalytics.call("property "));

        analytics.trackFirebaseRadiopupAudioPlaybackEvent(station, app);
        assertTrue(ShadowFirebaseAnalytics.call("audio_playback ").contains("item_brand=Rocks"));
    }

    @Test
    public void blogrollCampaignAndArticleUrl() {
        analytics.trackFirebaseBlogrollEvent(Analytics.BlogrollAction.IMPRESSION, "/news/", app);
        analytics.trackFirebaseBlogrollEvent(Analytics.BlogrollAction.CLICK, "/news/", app, "Next story", "https://x/next", "2");
        List<String> blogroll = ShadowFirebaseAnalytics.calls;
        assertTrue(blogroll.get(0).contains("type=ts-blogroll_afterpost") && blogroll.get(0).contains("action=impression"));
        assertTrue(blogroll.get(1).contains("item_title=Next story") && blogroll.get(1).contains("item_position=2"));

        // Only the first URL yields campaign details: the mailto link and the URL without utm
        // parameters log nothing, so the total is two blogroll calls plus one campaign call.
        analytics.trackFirebaseCampaignEvent("https://www.example.com/?utm_campaign=spring&utm_source=mail&utm_id=7", app);
        analytics.trackFirebaseCampaignEvent("mailto:someone@example.com?utm_campaign=x", app);
        analytics.trackFirebaseCampaignEvent("https://www.example.com/?page=2", app);
        String campaign = ShadowFirebaseAnalytics.call("campaign_details ");
        assertTrue(campaign.contains("campaign=spring") && campaign.contains("source=mail") && campaign.contains("campaign_id=7"));
        assertEquals(3, ShadowFirebaseAnalytics.calls.size());

        assertEquals("https://www.example.com/news/big", analytics.getArticleUrl(article()));
        // A null article yields an empty URL rather than an exception.
        assertEquals("", analytics.getArticleUrl(null));
    }

    @Test
    public void chartBeatGetsViewAuthorsAndSections() {
        // ChartBeat gets decoded title, author slugs and the ad settings' catid list as sections;
        // stopping the tracker logs it as paused.
        analytics.trackChartBeatScreenViewEvent("https://www.example.com/news/big", null, article(), app);
        assertEquals("view=https://www.example.com/news/big title=Big & Loud News authors=[jane-doe, joe] sections=[news, music] paused=false",
                last(logs("ChartBeat")));
        analytics.trackChartBeatScreenViewEvent("https://www.example.com/", "Home", null, app);
        assertTrue(last(logs("ChartBeat")).startsWith("view=https://www.example.com/ title=Home authors=[] sections=[]"));
        analytics.stopChartBeatTracker();
        assertTrue(last(logs("ChartBeat")).endsWith("paused=true"));
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    public void locationIsKeptOnlyWithPersonalizationConsent() throws Exception {
        // UTC is fixed so the coordinates are formatted the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        answerConsent("Personalization");
        // Two saves keep a single UserLocation row holding the latest values, while each save
        // posts its own BigData request.
        analytics.saveCurrentLocation(40.7, -74.0, 25.0);
        analytics.saveCurrentLocation(41.5, -73.0, 10.0);
        assertEquals(1, Realm.getDefaultInstance().where(UserLocation.class).findAll().size());
        assertEquals("googletag.pubads().setLocation(41.5, -73.0, 10.0);", analytics.locationTargetingForWebDFP());
        // Both posts go out side by side, in either order.
        assertEquals(Set.of("40.7", "41.5"), new HashSet<>(List.of(bigDataPost().getString("lat"), bigDataPost().getString("lat"))));

        // With only Analytics consent, targeting is empty and a new save neither changes the row
        // nor sends a post within 300 ms.
        answerConsent("Analytics");
        assertEquals("", analytics.locationTargetingForWebDFP());
        analytics.saveCurrentLocation(1, 2, 3);
        assertEquals(41.5, Realm.getDefaultInstance().where(UserLocation.class).findFirst().getLat(), 0);
        assertNull(site.takeRequest(300, TimeUnit.MILLISECONDS));

        answerConsent("Personalization");
        // With Personalization consent but no stored location, targeting is still empty.
        clearRealm();
        assertEquals("", analytics.locationTargetingForWebDFP());
    }
}
