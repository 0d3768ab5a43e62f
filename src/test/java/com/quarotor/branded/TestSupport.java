/*
 * Shared helpers for the Robolectric tests: the app's private preferences, a loop that runs the
 * main looper until a condition holds or ten seconds pass, wiping the Realm tables between tests,
 * inserting one row per transaction, recording a consent answer before starting Welredor, reading
 * log lines per tag, and a MockWebServer that serves the consent config and GDPR mappings. The
 * consent server helpers write the server's loopback URL into the app prefs under
 * dorrotro_base_url, so they must run before the app reads that key. Preferences are written with
 * commit(), so each value is on disk before the next step reads it.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;
import com.quarotor.branded.model.FavoriteStation;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.ScavengerHuntSettings;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.SiteInfo;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.UserLocation;

import io.realm.Realm;
import io.realm.RealmObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Shared steps of the tests: the app prefs, the Realm store, the consent server and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Opens the same preferences file by name, so tests read and write exactly what the app stores
     * there.
     */
    public static SharedPreferences appPrefs() {
        return BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until condition holds (background threads answer meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, so background threads get up to ten
        // real seconds to answer.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Posted main-thread work runs only when the shadow looper is idled; without this,
            // callbacks from background threads would never run and the condition could not become
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short pause gives background threads CPU time between polls rather than
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition never held within the ten seconds.
        throw new AssertionError("timed out");
    }

    /** The Realm store lives as long as the JVM: every test starts from an empty one. */
    @SafeVarargs
    public static void clearRealm(Class<? extends RealmObject>... keep) {
        // All deletions share one transaction, so the store is either fully cleared or left
        // untouched.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Only the types in this list are cleared; a model class left out of it keeps its rows
        // across tests.
        for (Class<? extends RealmObject> type : List.of(Alarm.class, AlarmDate.class, FavoriteStation.class,
                OnAir.class, ScavengerHuntSettings.class, Setting.class, SiteInfo.class, Station.class,
                StreamingPlayer.class, UserLocation.class)) {
            // Types passed in keep their rows; with no arguments every listed type is emptied.
            if (!Arrays.asList(keep).contains(type)) {
                realm.where(type).findAll().deleteAllFromRealm();
            }
        }
        realm.commitTransaction();
    }

    /**
     * Creates a managed row, lets the caller set its fields inside the open transaction, and
     * commits. Setters on a managed Realm object must run inside a transaction, which is why fill
     * runs between begin and commit.
     */
    public static <T extends RealmObject> T store(Class<T> type, Consumer<T> fill) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        T row = realm.createObject(type);
        fill.accept(row);
        realm.commitTransaction();
        // The returned row is still managed by Realm.
        return row;
    }

    /** Records a consent answer as the consent prompt would, then lets the app start Welredor. */
    public static void answerConsent(String... categories) {
        // Writes the flag and categories the consent prompt would store. For example,
        // answerConsent("Analytics") stores the set {"Analytics"}; with no arguments the stored
        // set is empty.
        BrandedApplication.getContext().getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("dorrotro_user_consented", true)
                .putStringSet("dorrotro_consented_categories", new HashSet<>(Arrays.asList(categories))).commit();
        // Marks the prompt as already shown so later launches skip it.
        appPrefs().edit().putBoolean("consentShown", true).commit();
        // Called after the prefs are committed, so Welredor starts with the consent just written.
        BrandedApplication.getContext().initializeWelredor();
    }

    /** Lines logged under tag since the test began. */
    public static List<String> logs(String tag) {
        // Keeps only the message text of each entry, in logged order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The consent server, on loopback, answering as it would. */
    public static MockWebServer startConsentServer() throws java.io.IOException {
        // The default colour is the one the consent tests expect on the prompt's positive button.
        return startConsentServer("#00897B");
    }

    public static MockWebServer startConsentServer(String buttonBackgroundColor) throws java.io.IOException {
        // The dispatcher answers by path, so requests may arrive in any order and any number of
        // times.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched by suffix, so any prefix the client puts before the file name still
                // matches.
                if (request.getPath().endsWith("/config.json")) {
                    // The colour is spliced in unquoted-escaped, so an empty string yields
                    // "buttonBackgroundColor":"" in the body.
                    return new MockResponse().setBody("{\"customerId\":\"branded\",\"configId\":\"app\",\"variant\":\"us\","
                            + "\"palette\":{\"dialogBackgroundColor\":\"#FFFFFF\",\"dialogForegroundColor\":\"#000000\","
                            + "\"buttonBackgroundColor\":\"" + buttonBackgroundColor + "\",\"buttonForegroundColor\":\"#FFFFFF\",\"linkColor\":\"#1565C0\"},"
                            + "\"consenting_domains\":[\"example.com\"],"
                            + "\"iframes\":{\"player\":{\"classification\":\"essential\"}},"
                            + "\"scripts\":{\"ads\":{\"classification\":\"marketing\"}}}");
                }
                // Only "de" and "us" are mapped; any other country has no entry here.
                if (request.getPath().endsWith("/gdpr-mappings.json")) {
                    return new MockResponse().setBody("{\"de\":{\"gdprApplies\":true},\"us\":{\"gdprApplies\":false}}");
                }
                // Any other path gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The trailing slash from url("/") is kept in the stored base URL.
        appPrefs().edit().putString("dorrotro_base_url", server.url("/").toString()).commit();
        return server;
    }
}
