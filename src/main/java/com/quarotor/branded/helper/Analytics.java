/*
 * Collects the app's analytics in one singleton. getInstance also stores the latest caller's
 * Context in a static field, which the background device-ID lookup and the site POST both read. A
 * screen view first posts Realm-stored site and location data to the site's own endpoint, then
 * builds a Firebase screen_view from the article's authors and ad-settings JSON. Radio and
 * extend-session events share one Date clock, so each reports the milliseconds since the previous
 * audio event to both Firebase and Welredor. Welredor work runs only with analytics or
 * personalization consent and catches any exception. saveCurrentLocation keeps the single location
 * record that the POST and the WebDFP snippet later read.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.chartbeat.androidsdk.Tracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.welredor.android.Alias;
import com.welredor.android.EventProperties;
import com.welredor.android.EventTracker;
import com.welredor.android.PageTracker;
import com.welredor.android.Welredor;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.UserLocation;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton that sends screen, audio, podcast and campaign events to Firebase Analytics,
 * ChartBeat, Welredor and a POST endpoint on the site's own base URL.
 */
public class Analytics {
    /**
     * Created by the first getInstance call and returned by every later one, so the per-instance
     * clock in lastAudioPlayEventSent is shared by all callers.
     */
    private static Analytics mInstance;
    /**
     * Replaced on every getInstance call, so it holds whichever Context the most recent caller
     * passed, not the one that created the singleton. sendToTSMBigData and the background
     * advertising-ID task both read it at the moment they run.
     */
    private static Context activityContext;
    /**
     * A path only; sendToTSMBigData appends it to Utility.buildBaseUrl, so the POST always goes to
     * the current site's host.
     */
    private static final String BIG_DATA_URL = "/rest/high/api/cogitoergosum";
    /**
     * Starts empty and is overwritten once, on the main thread, by the advertising-ID task. That
     * result can be null when the lookup fails. Every later POST sends whatever value is present
     * at that moment.
     */
    public static String deviceID = "";
    /**
     * Null means the audio clock is not running, and audioPlayMs then reports 0. A play event
     * clears it; every tracked audio event ends by setting it to the current time.
     */
    private Date lastAudioPlayEventSent = null;

    /**
     * Reached only through getInstance. Because the singleton is built once, the advertising-ID
     * lookup below runs at most once per instance.
     */
    private Analytics() {
        getDeviceID();
    }

    /**
     * Always refreshes the stored Context, even when the instance already exists. Example: if a
     * screen calls getInstance(activityA) and later a service calls getInstance(serviceB), the
     * next POST is built with serviceB.
     */
    public static Analytics getInstance(Context currentContext) {
        if (mInstance == null) {
            mInstance = new Analytics();
        }
        // This assignment comes after the constructor has started the device-ID task, so that task
        // reads the field only when its background work actually runs.
        activityContext = currentContext;
        return mInstance;
    }

    /**
     * Consent is checked once, at construction. Without analytics consent at that moment, deviceID
     * keeps its initial empty value for this instance.
     */
    private static void getDeviceID() {
        if (ConsentHelper.consentedAnalytics()) {
            // Workaround: we can't do this on the main thread, so we have to do this
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // adInfo stays null when no Context is stored yet or when any of the three
                    // lookup exceptions is caught below.
                    AdvertisingIdClient.Info adInfo = null;
                    String deviceId = null;
                    try {
                        if(activityContext != null) {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityContext.getApplicationContext());
                        }
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A null adInfo makes getId throw NullPointerException, and this catch turns
                    // that case into a null return value.
                    try {
                        deviceId = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    return deviceId;
                }

                @Override
                protected void onPostExecute(String deviceIDVal) {
                    // AsyncTask runs onPostExecute on the main thread, so the static field is
                    // written there rather than from the worker thread.
                    deviceID = deviceIDVal;
                }
            }.execute();
        }
    }

    /**
     * Does nothing at all when no Context has been stored. Example of the screen name rule:
     * screenName "Article" with pageUrl "p" is sent as "Article: p", while a null pageUrl leaves
     * the name unchanged.
     */
    private void sendToTSMBigData(String screenName, String pageUrl) {
        // The local copy is only used for the null check; the request below still reads the static
        // field.
        Context appContext = activityContext;
        if(appContext != null) {
            String deviceType = "mobileapp";
            // figure out screen name
            if (pageUrl != null) {
                // Example: this turns ("Home", "x") into "Home: x"; saveCurrentLocation passes
                // null here, so its name is sent without a suffix.
                screenName = screenName + ": " + pageUrl;
            }
            // Build the POST request
            Map<String, String> params = new HashMap<>();
            // All values go into a String map, so the latitude, longitude and accuracy below are
            // converted with String.valueOf before the map becomes the JSON body.
            params.put("screenname", screenName);
            params.put("devicetype", deviceType);
            params.put("os", "android");
            params.put("deviceID", deviceID);
            // Site Info
            Realm realm = Realm.getDefaultInstance();
            // Only the first SiteInfo row is read. With no rows, the callsign, genre, market,
            // state and sitetype keys are left out of the body instead of being sent empty.
            RealmResults<SiteInfo> siteInfo = realm.where(SiteInfo.class).findAll();
            if(siteInfo.size() > 0) {
                params.put("callsign", siteInfo.first().getCallSign());
                params.put("genre", siteInfo.first().getGenre());
                params.put("market", siteInfo.first().getMarket());
                params.put("state", siteInfo.first().getOracleCoreTag_state());
                params.put("sitetype", siteInfo.first().getOracleCoreTag_sitetype());
            }
            // User Location (only stored with consent)
            RealmResults<UserLocation> location = realm.where(UserLocation.class).findAll();
            // saveCurrentLocation deletes old rows before writing, so this first row is the only
            // stored location. With none, lat, lon and accuracy are omitted.
            if (location.size() > 0) {
                params.put("lat", String.valueOf(location.first().getLat()));
                params.put("lon", String.valueOf(location.first().getLon()));
                params.put("accuracy", String.valueOf(location.first().getAccuracy()));
            }
            // Every Realm value has already been copied into strings in params, so closing here
            // leaves nothing that still reads the managed objects.
            realm.close();
            // The String map becomes the JSON body. The success listener ignores the reply, and a
            // failure is only written to the Volley debug log, so nothing is retried.
            BrandedJsonObjectRequest jsonRequest = new BrandedJsonObjectRequest(activityContext,
                    Request.Method.POST, Utility.buildBaseUrl(activityContext) + BIG_DATA_URL,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // do nothing
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("DataMap", "Error: " + error.getMessage());
                }
            }) {
                // Overrides the headers for this request alone, sending only the JSON Content-Type
                // header.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // Uncached, so the shared queue sends each post at once, never held behind another to the same URL.
            jsonRequest.setShouldCache(false);
            // Queued on the shared Volley queue obtained from the stored Context, so the send
            // happens asynchronously after this method returns.
            VolleySingleton.getInstance(activityContext).addToRequestQueue(jsonRequest);
        }
    }

    /**
     * Times the listening between consecutive radio events. "play" clears the clock and sends a
     * Welredor RadioStart. Every other action reports the milliseconds since the previous event
     * and sends a Welredor RadioPlay with that figure. Example: "play", then "pause" 90 s later,
     * logs "radio_pause" with audio_play_ms 90000. action must not be null.
     */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        // Because the clock is cleared before audioPlayMs is read below, a play event always
        // reports audio_play_ms 0 to Firebase.
        if(action.equals("play")) {
            // Clearing the clock here also makes the RadioStart call below carry no play time,
            // since trackWelredorRadioEvent omits a zero figure.
            lastAudioPlayEventSent = null;
            Analytics.getInstance(context).trackWelredorRadioEvent(WelredorRadioEvent.RADIO_START, 0);
        }
        Bundle params = new Bundle();
        // Sent as the string "true" or "false", not as a Bundle boolean.
        params.putString("is_auto", Utility.isCarUiMode(context) ? "true" : "false");
        if(source != null && !source.isEmpty()) {
            params.putString("source", Utility.truncate(source, 97));
        }
        // For non-play actions, audioPlayMs() is called a second time for Welredor, so the
        // Firebase and Welredor figures can differ by a few milliseconds.
        params.putLong("audio_play_ms", audioPlayMs());
        // The source, when present and non-empty, has passed through Utility.truncate with a limit
        // of 97; a null or empty source leaves the key out.
        DebugLog.log(context, "STREAMING PLAYER ANALYTICS EVENT: " + params);
        FirebaseAnalytics.getInstance(context).logEvent("radio_" + action, params);
        if(!action.equals("play")) {
            Analytics.getInstance(context).trackWelredorRadioEvent(WelredorRadioEvent.RADIO_PLAY, audioPlayMs());
        }
        // The clock restarts only after both the Firebase and the Welredor sends, so the next
        // event measures from this one.
        lastAudioPlayEventSent = new Date();
    }

    /**
     * Every call is logged under the single event name user_click, with the caller's action as a
     * parameter. A null podcast drops publish_date, duration and title; a null id drops id.
     */
    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String id, Context context) {
        Bundle params = new Bundle();
        params.putString("source", "aod_playlist");
        params.putString("action", action);
        if(podcast != null) {
            // Locale.US keeps the digits and slashes fixed whatever the device locale, so a
            // podcast dated March 5 gives "03/05/yyyy" with its year.
            params.putString("publish_date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(podcast.getDate()));
            params.putInt("duration", podcast.getDuration());
            params.putString("title", Utility.truncate(PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()), 97));
        }
        if(id != null) {
            params.putString("id", id);
        }
        DebugLog.log(context, "PODCAST ANALYTICS EVENT: " + params);
        FirebaseAnalytics.getInstance(context).logEvent("user_click", params);
    }

    /**
     * The enum value chooses the event name: AUDIO_PLAYBACK becomes "audio_playback" and
     * AUDIO_PAUSE becomes "audio_pause". origin is stored even when it is null.
     */
    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent action, String origin, GenericPodcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("source", "aod");
        params.putString("origin", origin);
        if(podcast != null) {
            params.putString("publish_date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(podcast.getDate()));
            params.putInt("duration", podcast.getDuration());
            params.putString("title", Utility.truncate(PodcastService.getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()), 97));
        }
        DebugLog.log(context, "PODCAST PLAYER ANALYTICS EVENT: " + params);
        FirebaseAnalytics.getInstance(context).logEvent(action.toString().toLowerCase(), params);
    }

    /**
     * The event name is sessionClass plus "_use", so "radio" gives "radio_use". Like a non-play
     * streaming event, it reports the time since the last audio event, sends the same value as a
     * Welredor RadioPlay, and restarts the clock.
     */
    public void trackFirebaseExtendSessionEvent(String sessionClass, String foregroundOrigin, Context context) {
        Bundle params = new Bundle();
        params.putString("foreground_origin", foregroundOrigin);
        boolean isAuto = Utility.isCarUiMode(context);
        // Read once and reused for both the Firebase parameter and the Welredor call, so here the
        // two figures are identical, unlike in the streaming-player event.
        long audioPlayMs = audioPlayMs();
        params.putString("is_auto", isAuto ? "true" : "false");
        params.putLong("audio_play_ms", audioPlayMs);
        // Always 1; the parameter marks the event as a session extension rather than carrying a
        // count.
        params.putLong("extend_session", 1);
        DebugLog.log(context, "EXTEND SESSION ANALYTICS EVENT: " + params);
        FirebaseAnalytics.getInstance(context).logEvent(sessionClass + "_use", params);
        Analytics.getInstance(context).trackWelredorRadioEvent(WelredorRadioEvent.RADIO_PLAY, audioPlayMs);
        lastAudioPlayEventSent = new Date();
    }

    /**
     * Uses wall-clock Date values. It returns 0 when the clock is not running. Otherwise it
     * returns the difference: a last event at time T and a call at T plus 90000 ms gives 90000.
     */
    private long audioPlayMs() {
        if(lastAudioPlayEventSent != null) {
            // Reads the clock without resetting it; each caller sets lastAudioPlayEventSent itself
            // after sending.
            long millisRelative = new Date().getTime() - lastAudioPlayEventSent.getTime();
            System.out.println("ANALYTICS EVENT - AUDIO PLAY MS SINCE LAST EVENT: " + millisRelative);
            return millisRelative;
        } else {
            System.out.println("ANALYTICS EVENT - AUDIO PLAY MS SINCE LAST EVENT: " + 0);
            return 0;
        }
    }

    /**
     * favorite true logs "like", false logs "unlike". station is dereferenced with no null check.
     * location is stored as item_location unchanged.
     */
    public void trackFirebaseRadiopupFavoriteEvent(boolean favorite, Station station, String location, Context context) {
        String action = favorite ? "like" : "unlike";
        Bundle params = new Bundle();
        params.putString("item_type", "station");
        params.putString("item_location", location);
        params.putString("item_brand", station.getStationTagline());
        params.putString("item_name", station.getStationName());
        params.putString("item_market", station.getMarket());
        DebugLog.log(context,"RADIOPUP FAVORITE EVENT: " + favorite + " " + params);
        FirebaseAnalytics.getInstance(context).logEvent(action, params);
        // Update the user property for likes/unlikes
        Realm realm = Realm.getDefaultInstance();
        ArrayList<String> likedStations = new ArrayList<>();
        for(FavoriteStation favoriteStation : realm.where(FavoriteStation.class).findAll()) {
            likedStations.add(favoriteStation.getMountId());
        }
        // Mount IDs are comma-joined in query order: rows "a" and "b" give "a,b", and an empty
        // table gives "".
        FirebaseAnalytics.getInstance(context).setUserProperty("liked_stations", TextUtils.join(",", likedStations));
        realm.close();
    }

    /**
     * Logged as audio_playback with the station's tagline, name and market. station must not be
     * null.
     */
    public void trackFirebaseRadiopupAudioPlaybackEvent(Station station, Context context) {
        Bundle params = new Bundle();
        params.putString("item_brand", station.getStationTagline());
        params.putString("item_name", station.getStationName());
        params.putString("item_market", station.getMarket());
        DebugLog.log(context,"RADIOPUP AUDIO PLAYBACK EVENT:  " + params);
        FirebaseAnalytics.getInstance(context).logEvent("audio_playback", params);
    }

    /**
     * Returns "" instead of null, both for a null article and for an article without a URL.
     */
    public String getArticleUrl(Article article) {
        if(article != null && article.getUrl() != null) {
            return article.getUrl();
        } else return "";
    }

    /**
     * Every call logs the event name "blogroll", with action lowercased ("impression" or "click").
     * Impressions add the fixed type value. Clicks add only the item fields that are non-null.
     */
    public void trackFirebaseBlogrollEvent(BlogrollAction action, String pageUrl, Context context, String itemTitle, String itemUrl, String itemPosition) {
        // send a Firebase Analytics blogroll event
        Bundle params = new Bundle();
        params.putString("action", action.toString().toLowerCase());
        params.putString("page_path", Utility.truncate(pageUrl, 97));
        // The item arguments are ignored for impressions, even when they are passed.
        if(action == BlogrollAction.IMPRESSION) {
            params.putString("type", "ts-blogroll_afterpost");
        } else if(action == BlogrollAction.CLICK) {
            // item clicked
            if(itemTitle != null)
                params.putString("item_title", Utility.truncate(itemTitle, 97));
            if(itemUrl != null)
                params.putString("item_url", Utility.truncate(itemUrl, 97));
            if(itemPosition != null)
                params.putString("item_position", itemPosition);
        }
        System.out.println("BLOGROLL ANALYTICS EVENT: " + params.toString());
        DebugLog.log(context, "BLOGROLL ANALYTICS EVENT: " + params.toString());
        FirebaseAnalytics.getInstance(context).logEvent("blogroll", params);
    }

    /**
     * Supplies null for all three item fields. For a CLICK this means a click event with no item
     * details.
     */
    public void trackFirebaseBlogrollEvent(BlogrollAction action, String pageUrl, Context context) {
        trackFirebaseBlogrollEvent(action, pageUrl, context, null, null, null);
    }

    /**
     * The lowercased name becomes the blogroll action parameter.
     */
    public enum BlogrollAction {
        IMPRESSION,
        CLICK
    }

    /**
     * The lowercased name becomes screen_type, so SCAVENGER_HUNT is sent as "scavenger_hunt".
     * ARTICLE also stops off-site views, and SCAVENGER_HUNT adds parse_id.
     */
    public enum ScreenType {
        ARCHIVE,
        ARTICLE,
        AUTH,
        COMMERCE,
        COMMUNICATION,
        HOME,
        LISTEN,
        RADIOPUP,
        SCAVENGER_HUNT,
        SETTINGS,
        USER,
        UTILITIES,
        VIDEO,
        WEB_SCREEN
    }

    /**
     * Lowercased into view_type, for example SCROLL_NEW gives "scroll_new". It is sent only for
     * pages judged to be on the site.
     */
    public enum ArticleViewType {
        STANDARD,
        SCROLL_ARTICLE,
        SCROLL_NEW
    }

    /**
     * Each value, lowercased, is used directly as the Firebase event name in
     * trackFirebasePodcastPlayerEvent.
     */
    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    /**
     * The site POST is sent first and unconditionally, then the Firebase parameters are built. A
     * page counts as internal when its host appears anywhere in the base URL string. Internal
     * pages get hostname, path, article and view-type details. Other pages get the home hostname
     * instead, and ARTICLE screens off the site stop before any Firebase event.
     */
    public void trackFirebaseScreenViewEvent(final ScreenType screenType, final String screenClass, final String pageUrl, final ArticleViewType articleViewType, Article article, final Context context, String itemReferrer, String referrerSource) {
        try {
            // Runs before any filtering, so an off-site article that returns early below has still
            // been posted to the site endpoint.
            sendToTSMBigData(screenClass, pageUrl);
            Bundle params = new Bundle();
            params.putString("screen_class", screenClass);
            // Starts as the screen class and is replaced by the decoded article title when an
            // internal article has a non-empty title.
            params.putString("screen_name", screenClass);
            params.putString("screen_type", screenType.toString().toLowerCase());
            boolean isInternalPage = false;
            if (pageUrl != null) {
                Uri myUri = Uri.parse(pageUrl);
                if (myUri.getHost() != null) {
                    String pageUrlDomain = myUri.getHost();
                    // A substring test on the whole base URL string, not an exact host comparison.
                    if (Utility.buildBaseUrl(context).contains(pageUrlDomain)) {
                        isInternalPage = true;
                        params.putString("hostname", pageUrlDomain);
                        if (myUri.getPath() != null) {
                            String pagePath = myUri.getPath();
                            // Paths are normalized to end in a slash: "/news/story" becomes
                            // "/news/story/", and "/" is left as it is.
                            if(!pagePath.endsWith("/")) {
                                pagePath += "/";
                            }
                            params.putString("page_location", Utility.truncate(pagePath, 97));
                        }
                        if (article != null) {
                            // getDateGMT() is read as epoch milliseconds here and in the Welredor
                            // article tracker.
                            params.putString("publish_date", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(article.getDateGMT())));
                            // Authors may be a JSON array of objects or a single object; a slug is
                            // taken from each one that has it. Example:
                            // [{"slug":"a"},{"slug":"b"}] gives author "a,b". A value of any other
                            // JSON kind leaves the list empty, so author is sent as "".
                            if (article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                                List<String> authorPieces = new ArrayList<>();
                                // The first value is tokenized only to learn its kind; the text is
                                // then parsed again as that kind.
                                Object jsonAuthors = new JSONTokener(article.getAuthors()).nextValue();
                                if (jsonAuthors instanceof JSONArray) {
                                    // There is a JSON array.
                                    JSONArray authorsArray = new JSONArray(article.getAuthors());
                                    if (authorsArray.length() > 0) {
                                        for (int i = 0; i < authorsArray.length(); i++) {
                                            // An array element that is not an object throws
                                            // JSONException, and the outer catch then drops the
                                            // whole screen_view event.
                                            JSONObject myObject = authorsArray.getJSONObject(i);
                                            if(myObject.has("slug")) {
                                                authorPieces.add(myObject.getString("slug"));
                                            }
                                        }
                                    }
                                } else if (jsonAuthors instanceof JSONObject) {
                                    // There is an object.
                                    JSONObject myObject = new JSONObject(article.getAuthors());
                                    if(myObject.has("slug")) {
                                        authorPieces.add(myObject.getString("slug"));
                                    }
                                }
                                // Joined before truncation, so with many authors the list can be
                                // cut off partway through a slug.
                                params.putString("author", Utility.truncate(TextUtils.join(",", authorPieces), 97));
                            }
                            // The ad settings are walked as adPageSettings, then attrs, then catid
                            // and tags arrays. Example: catid ["news","music"] gives categories
                            // "news,music". Malformed text throws JSONException, and no event is
                            // logged.
                            JSONObject jsonObject = new JSONObject(article.getDfpAdSettings());
                            if(jsonObject.has("adPageSettings")) {
                                jsonObject = jsonObject.getJSONObject("adPageSettings");
                                if(jsonObject.has("attrs")) {
                                    jsonObject = jsonObject.getJSONObject("attrs");
                                    // The instanceof test skips a catid that is present but not an
                                    // array, instead of letting getJSONArray throw.
                                    if(jsonObject.has("catid") && jsonObject.get("catid") instanceof JSONArray) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("catid");
                                        if(jsonArray != null) {
                                            List<String> categoryPieces = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                categoryPieces.add(jsonArray.getString(i));
                                            }
                                            params.putString("categories", Utility.truncate(TextUtils.join(",", categoryPieces), 97));
                                        }
                                    }
                                    if(jsonObject.has("tags") && jsonObject.get("tags") instanceof JSONArray) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("tags");
                                        if(jsonArray != null) {
                                            List<String> tagPieces = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                tagPieces.add(jsonArray.getString(i));
                                            }
                                            params.putString("tags", Utility.truncate(TextUtils.join(",", tagPieces), 97));
                                        }
                                    }
                                }
                            }
                            // Html.fromHtml turns entities and tags into plain text before the
                            // title is truncated, so a title such as "A &amp; B" is sent as "A &
                            // B".
                            if(!article.getTitle().isEmpty()) {
                                params.putString("screen_name", Utility.truncate(String.valueOf(Html.fromHtml(article.getTitle())), 97));
                            }
                            // Sent as int parameters, unlike the string parameters above.
                            params.putInt("postId", article.getId());
                            params.putInt("blogId", article.getBlogId());
                        }
                        if(articleViewType != null) {
                            params.putString("view_type", articleViewType.toString().toLowerCase());
                        }
                    }
                }
            }
            // Reached both for a null pageUrl and for a URL whose host is missing or not part of
            // the base URL.
            if(pageUrl == null || !isInternalPage) {
                // Articles that are not on this site are not tracked
                if(screenType == ScreenType.ARTICLE) {
                    // Leaves without a Firebase event, although the site POST has already been
                    // sent.
                    return;
                }
                // External page (add home hostname and page path)
                Uri myUri = Uri.parse(Utility.buildBaseUrl(context));
                // Off-site pages report the home site's hostname, not the external host.
                if (myUri.getHost() != null) {
                    params.putString("hostname", myUri.getHost());
                }
                // Only the in-app YouTube URL form contributes a page_location here; other
                // external pages send none.
                if(pageUrl != null && pageUrl.contains("app://youtube")) {
                    Uri homeUri = Uri.parse(pageUrl);
                    if(homeUri.getPath() != null)
                        params.putString("page_location", Utility.truncate(homeUri.getPath(), 97));
                }
            }
            // Adds the version of the first ScavengerHuntSettings row as parse_id; with no row the
            // key is simply absent.
            if(screenType == ScreenType.SCAVENGER_HUNT) {
                Realm realm = Realm.getDefaultInstance();
                ScavengerHuntSettings settings = realm.where(ScavengerHuntSettings.class).findFirst();
                if(settings != null) {
                    // The value is read before the Realm closes two lines later.
                    params.putString("parse_id", settings.getVersion());
                }
                realm.close();
            }
            // Both referrer values are optional; null leaves each key out rather than sending it
            // empty.
            if(itemReferrer != null) {
                params.putString("item_referrer", Utility.truncate(itemReferrer, 97));
            }
            if(referrerSource != null) {
                params.putString("referrer_source", Utility.truncate(referrerSource, 97));
            }
            System.out.println("SCREEN VIEWED ANALYTICS EVENT: " + params.toString());
            DebugLog.log(context,"SCREEN VIEWED ANALYTICS EVENT: " + params.toString());
            // Every path that reaches this line logs the single event name screen_view, whatever
            // the screen type.
            FirebaseAnalytics.getInstance(context).logEvent("screen_view", params);
        } catch (JSONException e) {
            // Only JSONException is caught here, so a JSON failure anywhere above stops the
            // Firebase event while the POST has already gone out.
            e.printStackTrace();
        }
    }

    /**
     * Supplies null for both referrer fields, so neither key is sent.
     */
    public void trackFirebaseScreenViewEvent(final ScreenType screenType, final String screenClass, final String pageUrl, final ArticleViewType articleViewType, Article article, final Context context) {
        trackFirebaseScreenViewEvent(screenType, screenClass, pageUrl, articleViewType, article, context, null, null);
    }

    /**
     * A null URL does nothing. An event is logged only when at least one of utm_campaign,
     * utm_source or utm_medium is present. The other utm keys are copied only alongside one of
     * those.
     */
    public void trackFirebaseCampaignEvent(String pageUrl, Context context) {
        if(pageUrl != null) {
            try {
                // Uri.getQueryParameter throws for non-hierarchical URIs, and the broad catch
                // below drops such URLs silently.
                Uri myUri = Uri.parse(pageUrl);
                // Example: "?utm_source=a&utm_term=b" logs source "a" and term "b", while
                // "?utm_term=b" alone logs nothing.
                if (myUri.getQueryParameter("utm_campaign") != null || myUri.getQueryParameter("utm_source") != null || myUri.getQueryParameter("utm_medium") != null) {
                    Bundle params = new Bundle();
                    if (myUri.getQueryParameter("utm_campaign") != null) {
                        params.putString("campaign", myUri.getQueryParameter("utm_campaign"));
                    }
                    if (myUri.getQueryParameter("utm_source") != null) {
                        params.putString("source", myUri.getQueryParameter("utm_source"));
                    }
                    if (myUri.getQueryParameter("utm_medium") != null) {
                        params.putString("medium", myUri.getQueryParameter("utm_medium"));
                    }
                    // Each optional key is renamed when copied, for example utm_id becomes
                    // campaign_id and utm_source_platform becomes source_platform.
                    if (myUri.getQueryParameter("utm_content") != null) {
                        params.putString("content", myUri.getQueryParameter("utm_content"));
                    }
                    if (myUri.getQueryParameter("utm_id") != null) {
                        params.putString("campaign_id", myUri.getQueryParameter("utm_id"));
                    }
                    if (myUri.getQueryParameter("utm_term") != null) {
                        params.putString("term", myUri.getQueryParameter("utm_term"));
                    }
                    if (myUri.getQueryParameter("utm_source_platform") != null) {
                        params.putString("source_platform", myUri.getQueryParameter("utm_source_platform"));
                    }
                    System.out.println("CAMPAIGN ANALYTICS EVENT: " + params.toString());
                    DebugLog.log(context, "CAMPAIGN ANALYTICS EVENT: " + params.toString());
                    FirebaseAnalytics.getInstance(context).logEvent("campaign_details", params);
                }
            } catch(Exception e) {
                // Any failure, including from the Firebase call, is printed and swallowed, so
                // callers never see an exception.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills any missing title from the decoded article title, or "" without an article. It
     * collects author slugs and catid sections, then hands everything to the ChartBeat Tracker.
     * Tags are not used here, unlike the Firebase and Welredor paths.
     */
    public void trackChartBeatScreenViewEvent(final String pageUrl, String pageTitle, Article article, final Context context) {
        try {
            // If the calling method can provide a page title, use that. Otherwise, try and use the article's title.
            if (pageTitle == null) {
                // A non-null pageTitle from the caller always wins, even when it is empty.
                if (article != null) {
                    pageTitle = String.valueOf(Html.fromHtml(article.getTitle()));
                } else {
                    pageTitle = "";
                }
            }

            // Both lists are handed to the Tracker even when they are empty.
            List<String> authors = new ArrayList<>();
            List<String> sections = new ArrayList<>();
            // If the article includes authors, convert them into a string array for ChartBeat.
            if (article != null && article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                // The same array-or-object slug rule as the Firebase screen view; any other JSON
                // kind leaves the list empty.
                Object jsonAuthors = new JSONTokener(article.getAuthors()).nextValue();
                if (jsonAuthors instanceof JSONArray) {
                    // There is a JSON array.
                    JSONArray authorsArray = new JSONArray(article.getAuthors());
                    if (authorsArray.length() > 0) {
                        for (int i = 0; i < authorsArray.length(); i++) {
                            JSONObject myObject = authorsArray.getJSONObject(i);
                            if (myObject.has("slug")) {
                                authors.add(myObject.getString("slug"));
                            }
                        }
                    }
                } else if (jsonAuthors instanceof JSONObject) {
                    // There is an object.
                    JSONObject myObject = new JSONObject(article.getAuthors());
                    if (myObject.has("slug")) {
                        authors.add(myObject.getString("slug"));
                    }
                }
            }

            // If the article includes sections, convert them into a string array for ChartBeat.
            if (article != null) {
                // Unlike the Welredor tracker, there is no null check on the ad settings, and a
                // parse failure is caught below.
                JSONObject jsonObject = new JSONObject(article.getDfpAdSettings());
                if (jsonObject.has("adPageSettings")) {
                    jsonObject = jsonObject.getJSONObject("adPageSettings");
                    if (jsonObject.has("attrs")) {
                        jsonObject = jsonObject.getJSONObject("attrs");
                        if (jsonObject.has("catid") && jsonObject.get("catid") instanceof JSONArray) {
                            JSONArray jsonArray = jsonObject.getJSONArray("catid");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    sections.add(jsonArray.getString(i));
                                }
                            }
                        }
                    }
                }
            }

            // Send the ChartBeat tracker the data.
            Tracker.trackView(context, pageUrl, pageTitle);
            // Authors and sections are set after trackView has been called with the URL and title.
            Tracker.setAuthors(authors);
            Tracker.setSections(sections);

        } catch (Exception e) {
            // An exception thrown before trackView means this view is not reported to ChartBeat at
            // all.
            e.printStackTrace();
        }

    }

    /**
     * Pauses the ChartBeat Tracker; any exception is printed and not passed on.
     */
    public void stopChartBeatTracker() {
        try {
            Tracker.pauseTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Welredor is used with either analytics or personalization consent.
     */
    public boolean shouldLoadWelredor() {
        return ConsentHelper.consentedAnalytics() || ConsentHelper.consentedPersonalization();
    }

    /**
     * Returns null without consent, when the Welredor instance isn't available, or when anything
     * throws. Authors are comma-joined into one string, while categories and tags are sent as
     * string lists.
     */
    public PageTracker createWelredorArticleTracker(@NonNull String pageUrl, Article article) {
        // Reads the authors, ad-settings categories and tags, the ISO publish date and the first
        // SiteInfo row into nested EventProperties. It then starts a page tracker through the
        // Welredor instance.
        Welredor welredor;
        PageTracker welredorTracker = null;
        if (shouldLoadWelredor()) {
            // Stays "" when there is no article, and the same value is used both in the properties
            // and as the trackPage title.
            String welredorTrackerPageTitle = "";
            try {
                if (article != null) {
                    welredorTrackerPageTitle = String.valueOf(Html.fromHtml(article.getTitle()));
                }

                List<String> welredorTrackerAuthors = new ArrayList<>();
                List<String> welredorTrackerCategories = new ArrayList<>();
                List<String> welredorTrackerTags = new ArrayList<>();
                String welredorTrackerPublishDate = "";

                // If the article includes authors, convert them into a string array.
                if (article != null && article.getAuthors() != null && !article.getAuthors().isEmpty()) {
                    Object jsonAuthors = new JSONTokener(article.getAuthors()).nextValue();
                    if (jsonAuthors instanceof JSONArray) {
                        // There is a JSON array.
                        JSONArray authorsArray = new JSONArray(article.getAuthors());
                        for (int i = 0; i < authorsArray.length(); i++) {
                            JSONObject myObject = authorsArray.getJSONObject(i);
                            if (myObject.has("slug")) {
                                welredorTrackerAuthors.add(myObject.getString("slug"));
                            }
                        }
                    } else if (jsonAuthors instanceof JSONObject) {
                        // There is an object.
                        JSONObject myObject = new JSONObject(article.getAuthors());
                        if (myObject.has("slug")) {
                            welredorTrackerAuthors.add(myObject.getString("slug"));
                        }
                    }
                }

                // If the article includes categories and tags, convert them into string arrays.
                if (article != null && article.getDfpAdSettings() != null) {

                    // Guarded for null here, so a missing ad-settings value only leaves categories
                    // and tags empty.
                    JSONObject jsonObject = new JSONObject(article.getDfpAdSettings());
                    if (jsonObject.has("adPageSettings")) {
                        jsonObject = jsonObject.getJSONObject("adPageSettings");
                        if (jsonObject.has("attrs")) {
                            jsonObject = jsonObject.getJSONObject("attrs");
                            if (jsonObject.has("catid") && jsonObject.get("catid") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObject.getJSONArray("catid");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    welredorTrackerCategories.add(jsonArray.getString(i));
                                }
                            }

                            if (jsonObject.has("tags") && jsonObject.get("tags") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObject.getJSONArray("tags");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    welredorTrackerTags.add(jsonArray.getString(i));
                                }
                            }
                        }
                    }
                }

                // Get a readable day of the week (Monday, Tuesday, etc)
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                // The day name follows the device locale: "Monday" in English, but a translated
                // name elsewhere.
                String welredorTrackerToday = dateFormat.format(new Date());

                // Get the Welredor core instance
                welredor = BrandedApplication.getContext().getWelredor();
                // Returned before Realm is opened, so this early exit leaves no Realm instance to
                // close.
                if (welredor == null) {
                    return null;
                }

                // Convert the article published date to an ISO-8601 string.
                if (article != null && article.getDateGMT() != 0) {
                    // Epoch milliseconds become an ISO-8601 instant in UTC: 86400000 gives
                    // "1970-01-02T00:00:00Z". A value of 0 is treated as no date, and publishDate
                    // stays "".
                    Instant instant = Instant.ofEpochMilli(article.getDateGMT());
                    welredorTrackerPublishDate = DateTimeFormatter.ISO_INSTANT.format(instant);
                }

                // Defaults to "" so the property is always present, even without an article or
                // post type.
                String postType = "";
                if(article != null && article.getPostType() != null)
                    postType = article.getPostType();

                // Create an articleProperties object for tracking with Welredor.
                EventProperties articleProperties = new EventProperties.Builder()
                        .with("author", (TextUtils.join(",", welredorTrackerAuthors)))
                        .withStrings("categories", welredorTrackerCategories)
                        .with("postType", postType)
                        .withStrings("tags", welredorTrackerTags)
                        .with("publishDate", welredorTrackerPublishDate)
                        .with("title", welredorTrackerPageTitle)
                        .build();

                // Create a properties object for tracking with Welredor
                EventProperties.Builder propertiesBuilder = new EventProperties.Builder()
                        .with("article", articleProperties)
                        .with("dayOfWeek", welredorTrackerToday)
                        .with("appDomain", "com.quarotor.loudwire");

                // If we have siteInfo from Realm, include its values in our properties object.
                Realm realm = Realm.getDefaultInstance();
                RealmResults<SiteInfo> siteInfo = realm.where(SiteInfo.class).findAll();
                if(!siteInfo.isEmpty()) {
                    SiteInfo site = siteInfo.first();
                    if(site != null) {
                        propertiesBuilder.with("callsign", site.getCallSign());
                        propertiesBuilder.with("genre", site.getGenre());
                        propertiesBuilder.with("market", site.getMarket());
                        propertiesBuilder.with("siteType", site.getSiteType());
                    }
                }
                realm.close();

                // Finally, build the properties object and initialize the welredorTracker with it.
                EventProperties properties = propertiesBuilder.build();

                // The returned tracker is handed to the caller; on any exception above, the method
                // returns null instead.
                welredorTracker = welredor.trackPage(properties, welredorTrackerPageTitle, Uri.parse(pageUrl), null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Still null here when consent is missing, when the Welredor instance is null, or when any
        // step threw.
        return welredorTracker;
    }

    /**
     * A lighter tracker for non-article screens: the article properties hold only a one-item
     * category list and the title. No site data or day name is added.
     */
    public PageTracker createWelredorScreenTracker(@NonNull String pageUrl, @NonNull String pageTitle, @NonNull String firstYouTubeCategory) {
        Welredor welredor;
        PageTracker welredorTracker = null;
        if (shouldLoadWelredor()) {
            try {
                // Get the Welredor core instance
                welredor = BrandedApplication.getContext().getWelredor();
                if (welredor == null) {
                    return null;
                }

                // Add values to our properties object.
                List<String> welredorTrackerCategories = new ArrayList<>();
                // The category list always holds exactly this one value.
                welredorTrackerCategories.add(firstYouTubeCategory);
                EventProperties articleProperties = new EventProperties.Builder()
                        .withStrings("categories", welredorTrackerCategories)
                        .with("title", pageTitle).build();
                // The same nesting as the article tracker, with the article properties under
                // "article" and a fixed appDomain.
                EventProperties properties = new EventProperties.Builder()
                        .with("article", articleProperties)
                        .with("appDomain", "com.quarotor.loudwire")
                        .build();

                // Finally, initialize the welredorTracker with our properties object.
                welredorTracker = welredor.trackPage(properties, pageTitle, Uri.parse(pageUrl), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return welredorTracker;
    }

    /**
     * Sends an AppNotification event with the id, site domain, message text and link, together
     * with the day name and app domain.
     */
    public void trackWelredorAppNotificationEvent(String messageId, String messageBody, String messageLink) {
        if (shouldLoadWelredor()) {
            // A null Welredor instance throws inside this try, and the catch drops the event.
            try {
                // Get the Welredor EventTracker
                EventTracker eventTracker = BrandedApplication.getContext().getWelredor().eventTracker();

                // Create a readable string for today's day of week.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                String welredorTrackerToday = dateFormat.format(new Date());

                // Create a notificationProperties object for tracking with Welredor.
                String welredorTrackerDomain = Utility.buildBaseUrl(BrandedApplication.getContext());
                // A null messageId is sent as "", while messageBody and messageLink are passed
                // unchanged.
                EventProperties notificationProperties = new EventProperties.Builder()
                        .with("id", messageId != null ? messageId : "")
                        .with("domain", welredorTrackerDomain)
                        .with("message", messageBody)
                        .with("url", messageLink)
                        .build();

                // Create a properties object for tracking with Welredor
                EventProperties properties = new EventProperties.Builder()
                        .with("notification", notificationProperties)
                        .with("dayOfWeek", welredorTrackerToday)
                        .with("appDomain", "com.quarotor.loudwire")
                        .build();

                // Sent only once every property has been built; any earlier exception skips the
                // event.
                eventTracker.track("AppNotification", properties);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends RadioStart for RADIO_START and RadioPlay for anything else. The event carries the
     * domain, a fixed type, the app domain and, when a SiteInfo row exists, its callsign, genre
     * and market.
     */
    public void trackWelredorRadioEvent(WelredorRadioEvent radioAction, long playMs) {
        if (shouldLoadWelredor()) {
            try {
                // Get the Welredor EventTracker
                EventTracker eventTracker = BrandedApplication.getContext().getWelredor().eventTracker();

                // Get the site domain.
                String welredorTrackerDomain = Utility.buildBaseUrl(BrandedApplication.getContext());

                // Create a properties object for tracking with Welredor.
                EventProperties.Builder eventPropertiesBuilder = new EventProperties.Builder()
                        .with("domain", welredorTrackerDomain)
                        .with("type", "app")
                        .with("appDomain", "com.quarotor.loudwire");

                // If we have siteInfo from Realm, include its values in our properties object.
                Realm realm = Realm.getDefaultInstance();
                RealmResults<SiteInfo> siteInfo = realm.where(SiteInfo.class).findAll();
                if(!siteInfo.isEmpty()) {
                    SiteInfo site = siteInfo.first();
                    if(site != null) {
                        eventPropertiesBuilder.with("callsign", site.getCallSign());
                        eventPropertiesBuilder.with("genre", site.getGenre());
                        eventPropertiesBuilder.with("market", site.getMarket());
                    }
                }
                realm.close();

                // If we have playMs, include it.
                if(playMs != 0) {
                    // Included only when non-zero. A RadioStart from a play event, which always
                    // passes 0, never carries it, and neither does a RadioPlay measured at 0.
                    eventPropertiesBuilder.with("audioPlayMilliseconds", playMs);
                }

                // Finally, build the properties
                EventProperties properties = eventPropertiesBuilder.build();

                // Track the event
                eventTracker.track(radioAction == WelredorRadioEvent.RADIO_START ? "RadioStart" : "RadioPlay", properties);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public enum WelredorRadioEvent {
        RADIO_START, RADIO_PLAY
    }

    /**
     * Sets Welredor identity aliases from the Parse user's email hash and the installation's
     * object ID. When neither is present, setIdentity receives an empty list.
     */
    public void setWelredorAliases() {
        // The aliases list is built fresh on each call and passed whole to setIdentity.
        if (shouldLoadWelredor()) {
            try {
                // Get the Welredor core instance
                Welredor welredor = BrandedApplication.getContext().getWelredor();

                // Create an array to hold our aliases
                List<Alias> aliases = new ArrayList<>();

                // If we have an emailAddress for this Parse user, add a SHA-256 hashed "email_sha256" alias.
                if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().get("emailAddress") != null) {
                    String parseUserEmailAddress = Objects.requireNonNull(ParseUser.getCurrentUser().get("emailAddress")).toString().trim().toLowerCase();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    byte[] hash = digest.digest(parseUserEmailAddress.getBytes());
                    StringBuilder hexString = new StringBuilder();
                    for (byte b : hash) {
                        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256
                        // digest yields a 64-character string.
                        hexString.append(String.format("%02x", b));
                    }
                    aliases.add(Alias.create("email_sha256", hexString.toString(), 0));
                }

                // Add the Parse installation's ObjectID as an internal_id, expiring in one year.
                if (ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null) {
                    // The expiry date is one calendar year after the current time.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, 1);
                    aliases.add(Alias.create("internal_id", ParseInstallation.getCurrentInstallation().getObjectId(), 1, calendar.getTime()));
                }

                // Last step, call setIdentity and pass in our aliases.
                welredor.setIdentity(aliases);

            } catch (Exception e) {
                // Any failure is printed and swallowed, including a null Welredor instance or a
                // missing SHA-256 provider, and no identity is set.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only with personalization consent. It replaces any stored location with the new one and
     * then posts to the site endpoint. Without consent, nothing is stored or sent.
     */
    public void saveCurrentLocation(double lat, double lon, double accuracy) {
        if(ConsentHelper.consentedPersonalization()) {
            Realm realm = Realm.getDefaultInstance();
            // Wipe previous location
            realm.beginTransaction();
            // The delete is committed on its own before the create, so the table holds at most one
            // location afterward.
            realm.where(UserLocation.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
            // Save new location
            realm.beginTransaction();
            // Values are set inside the open transaction; writing a managed object outside one
            // throws.
            UserLocation newLocation = realm.createObject(UserLocation.class);
            newLocation.setLat(lat);
            newLocation.setLon(lon);
            newLocation.setAccuracy(accuracy);
            realm.commitTransaction();
            realm.close();

            // tell big data
            sendToTSMBigData("Received user location", null);
        }
    }

    /**
     * Returns a JavaScript statement for the WebDFP page head. Example: lat 40.5, lon -74.0 and
     * accuracy 10.0 give "googletag.pubads().setLocation(40.5, -74.0, 10.0);". It returns ""
     * without consent or with no stored location.
     */
    public String locationTargetingForWebDFP() {
        // We have to return setLocation code to inject into the WebDFP page's head script
        if(ConsentHelper.consentedPersonalization()) {
            Realm myRealm = Realm.getDefaultInstance();
            RealmResults<UserLocation> results = myRealm.where(UserLocation.class).findAll();
            // Grab the first and only one we should have
            if (results.size() > 0) {
                // The first row is the only one, since saveCurrentLocation clears the table before
                // each write.
                UserLocation myLocation = results.first();
                // Read before close: a managed object can't be read once its Realm is closed.
                String setLocation = "googletag.pubads().setLocation(" + myLocation.getLat() + ", " + myLocation.getLon() + ", " + myLocation.getAccuracy() + ");";
                // Each branch closes the Realm it opened before returning.
                myRealm.close();
                return setLocation;
            }
            else {
                myRealm.close();
            }
        }
        // return empty
        return "";
    }

}
