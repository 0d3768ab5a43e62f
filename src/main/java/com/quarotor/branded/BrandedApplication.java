/*
 * Sets up the whole process in onCreate, in order: Realm, image loader, channels, the stream row,
 * activity counting, the consent manager, then the consent-gated SDKs. Every consent gate reads
 * one fact, whether ConsentHelper.consentShownKey exists in the "com.quarotor.branded" prefs. On a
 * first run, the gated steps therefore do nothing until initializeMobileAdsSdk and
 * initializeWelredor are called again. The static instance, player fields and activity count are
 * plain fields with no locking, read and written through the getters and setters.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.media3.exoplayer.ExoPlayer;

import com.dorrotro.mobile_sdk.DorrotroConsentManager;
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.ConsentHelper;
import com.quarotor.branded.helper.DorrotroSdkFix;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.StreamingPlayer;
import com.welredor.android.Welredor;

import io.realm.Realm;

/**
 * The application: sets up storage, image loading, notification channels, consent and the ad and
 * tracking SDKs, and holds the player state shared by the stream and podcast services.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE,
        PODCAST
    }

    /**
     * Set at the start of onCreate, so getContext returns null before the Application has been
     * created.
     */
    private static BrandedApplication mInstance;
    private ExoPlayer mPlayer;
    private boolean podcastPlaying = false;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private String externalStreamURL;
    private GenericPodcast selectedPodcast;
    private DorrotroConsentManager dorrotroConsentManager;
    private Welredor welredor;
    private boolean mobileAdsInitialized = false;
    /**
     * The new activity's onStart runs before the old one's onStop. Going from A to B, the count
     * steps 1, 2, 1 and never passes through 0.
     */
    private int startedActivities = 0;

    public static BrandedApplication getContext() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so code reached from here that calls getContext
        // gets this instance.
        mInstance = this;

        // Realm must be initialized before getDefaultInstance, which storeStreamingPlayer calls
        // next.
        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        createNotificationChannels();
        storeStreamingPlayer();
        // Registered before any activity starts, so the count begins at zero and matches the
        // started activities.
        registerActivityLifecycleCallbacks(new ActivityCounter());

        // The consent server's APIs are made when the SDK first needs them, and config.json must
        // pass through the fix from their first request on.
        dorrotroConsentManager = new DorrotroConsentManager(this,
                getString(R.string.dorrotro_customer_id),
                getString(R.string.dorrotro_config_id),
                getString(R.string.dorrotro_consenting_domain),
                () -> {
                    // create replaces ServiceGenerator's stored instance before
                    // injectConfigInterceptor runs. Both run inside the lazy factory, so they
                    // happen once, on the first API use.
                    ServiceGenerator serviceGenerator = ServiceGenerator.create(
                            Utility.getServerSetting(this, "dorrotro_base_url", R.string.dorrotro_base_url));
                    DorrotroSdkFix.injectConfigInterceptor();
                    return serviceGenerator;
                });

        // Only on runs after the consent key was written. On a first run, these two calls are
        // skipped.
        if (consentShown()) {
            ConsentHelper.setGoogleConsentMode();
            ConsentHelper.fetchAdvertisingId(this);
        }
        // Each of these checks consentShown itself. On a first run, neither starts anything until
        // it is called again after the key exists.
        initializeMobileAdsSdk();
        initializeWelredor();
    }

    private boolean consentShown() {
        // Tests only that the key exists, so any stored value, even false, counts as shown.
        return getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).contains(ConsentHelper.consentShownKey);
    }

    /**
     * Starts the Mobile Ads SDK once the consent prompt has been answered.
     */
    public void initializeMobileAdsSdk() {
        if (consentShown() && !mobileAdsInitialized) {
            // The flag is set before initialize, so repeated calls start the SDK at most once per
            // process.
            mobileAdsInitialized = true;
            MobileAds.initialize(this);
        }
    }

    /**
     * Creates Welredor once the consent prompt has been answered, and only with the consent it
     * needs.
     */
    public void initializeWelredor() {
        // consentShown comes first and short-circuits, so Analytics is not consulted before
        // consent. The null check keeps it to one Welredor.
        if (consentShown() && welredor == null && Analytics.getInstance(this).shouldLoadWelredor()) {
            welredor = new Welredor(this);
        }
    }

    private void createNotificationChannels() {
        // NotificationChannel exists only from API 26; older versions post without channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        String general = getString(R.string.general_notification_channel_id);
        String generalSound = getString(R.string.general_sound_notification_channel_id);
        String timeSensitive = getString(R.string.time_sensitive_notification_channel_id);
        String stream = getString(R.string.stream_notification_channel_id);

        // Each channel's id doubles as its visible name. A channel's sound must be set before it
        // is created, because creating it again later does not change the sound.
        NotificationChannel soundChannel = new NotificationChannel(generalSound, generalSound, NotificationManager.IMPORTANCE_DEFAULT);
        soundChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

        // Creating a channel id that already exists does not reset the user's settings for it, so
        // these calls can repeat on every launch.
        notificationManager.createNotificationChannel(new NotificationChannel(general, general, NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(soundChannel);
        notificationManager.createNotificationChannel(new NotificationChannel(timeSensitive, timeSensitive, NotificationManager.IMPORTANCE_HIGH));
        notificationManager.createNotificationChannel(new NotificationChannel(stream, stream, NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * The live stream plays from the first StreamingPlayer row; the hls_url setting fills it when
     * there is none.
     */
    private void storeStreamingPlayer() {
        Realm realm = Realm.getDefaultInstance();
        // Fills the row only when the table is empty. A later change to the hls_url setting does
        // not alter a row that already exists.
        if (realm.where(StreamingPlayer.class).findFirst() == null) {
            realm.beginTransaction();
            realm.createObject(StreamingPlayer.class).setHlsUrl(Utility.getServerSetting(this, "hls_url", R.string.hls_url));
            realm.commitTransaction();
        }
        // Closes the instance opened above. StreamingPlayer objects read from it must not be used
        // after this.
        realm.close();
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(ExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * True while the shared player exists and plays or is about to.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    public GenericPodcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(GenericPodcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    /**
     * Ads are hidden only for a purchase, and no billing is configured in this build
     * (revenuecat_api_key is empty), so ads always show.
     */
    public boolean isAdsHidden() {
        return false;
    }

    /**
     * True while no activity of the app is started.
     */
    public boolean isInBackground() {
        // For example, with one screen open the count is 1. Pressing Home stops it, so the count
        // drops to 0 and this returns true.
        return startedActivities == 0;
    }

    /**
     * The chat screen is not part of this program.
     */
    public boolean isOnChatScreen() {
        return false;
    }

    public DorrotroConsentManager getDorrotroConsentManager() {
        return dorrotroConsentManager;
    }

    public Welredor getWelredor() {
        return welredor;
    }

    /**
     * Only onActivityStarted and onActivityStopped do anything; they keep startedActivities.
     */
    private class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
