package com.quarotor.branded.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrotro.mobile_sdk.data.model.Category;
import com.welredor.android.Welredor;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.activity.LaunchActivity;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Reads consent state from the Dorrotro consent manager and shared preferences. Turns it into Google
 * consent mode settings and into privacy query parameters for stream URLs.
 */
public class ConsentHelper {
    public static final String privacyStringKey = "IABUSPrivacy_String";
    public static final String consentShownKey = "consentShown";
    public static final String explicitOptOutKey = "userExplicitOptOut";
    public static final String privacyStringDefaultValue = "1---";
    public static final String privacyStringOptedInValue = "1YNN";
    public static final String privacyStringOptedOutValue = "1YYN";

    private static final String ZEROED_IFA = "00000000-0000-0000-0000-000000000000";
    private static volatile String cachedIfa = ZEROED_IFA;

    public static void fetchAdvertisingId(Context context) {
        // getAdvertisingIdInfo blocks and is rejected on the main thread, so the lookup runs on
        // its own thread. cachedIfa changes only when an ID is returned and limited ad tracking is
        // off. On any error it keeps its previous value.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info =
                    AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                    cachedIfa = info.getId();
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    public static void continueToHomeScreen(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        System.out.println("DORROTRO CONSENT SHOWN: "+BrandedApplication.getContext().getDorrotroConsentManager().hasUserConsented());
        System.out.println("DORROTRO CONSENTED ANALYTICS: "+consentedAnalytics());
        System.out.println("DORROTRO CONSENTED MARKETING: "+consentedMarketing());
        System.out.println("DORROTRO CONSENTED PERSONALIZATION: "+consentedPersonalization());

        // Written before the consent and privacy calls below, since generateUsPrivacyString only
        // checks whether this key exists.
        editor.putBoolean(consentShownKey, true);
        editor.apply();

        ConsentHelper.setGoogleConsentMode();

        //Call our in-app initialization methods again as this variable has been changed now...
        BrandedApplication.getContext().initializeMobileAdsSdk();
        fetchAdvertisingId(activity);
        BrandedApplication.getContext().initializeWelredor();
        Analytics.getInstance(activity).setWelredorAliases();

        if (!prefs.contains("appInstalled")) {
            editor.putString("appInstalled", "1");
            editor.apply();
        }

        Intent i = new Intent(activity, LaunchActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Until the user has made a choice in the consent manager, this method and the two below
     * return true.
     */
    public static Boolean consentedAnalytics() {
        if (BrandedApplication.getContext().getDorrotroConsentManager().hasUserConsented()) {
            return BrandedApplication.getContext().getDorrotroConsentManager().getConsentedCategories().contains(Category.Analytics);
        }
        return true;
    }

    public static Boolean consentedPersonalization() {
        if (BrandedApplication.getContext().getDorrotroConsentManager().hasUserConsented()) {
            return BrandedApplication.getContext().getDorrotroConsentManager().getConsentedCategories().contains(Category.Personalization);
        }
        return true;
    }

    public static Boolean consentedMarketing() {
        if (BrandedApplication.getContext().getDorrotroConsentManager().hasUserConsented()) {
            Set<Category> consentedCategories = BrandedApplication.getContext().getDorrotroConsentManager().getConsentedCategories();
            // Marketing counts only when it is granted and OptOut is not among the categories.
            return consentedCategories.contains(Category.Marketing) && !consentedCategories.contains(Category.OptOut);
        }
        return true;
    }

    // Passes the user's analytics and ad consent choices to Google consent mode
    public static void setGoogleConsentMode() {
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

        consentSettings.put(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
            consentedAnalytics() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED
        );

        FirebaseAnalytics.ConsentStatus adStatus = consentedMarketing() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
        // All three ad consent types follow the single marketing answer.
        for (FirebaseAnalytics.ConsentType type : new FirebaseAnalytics.ConsentType[] {
                FirebaseAnalytics.ConsentType.AD_STORAGE,
                FirebaseAnalytics.ConsentType.AD_USER_DATA,
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION
        }) {
            consentSettings.put(type, adStatus);
        }

        System.out.println("GOOGLE CONSENT MODE: "+consentSettings);

        FirebaseAnalytics.getInstance(BrandedApplication.getContext()).setConsent(consentSettings);
    }

    public static String generateUsPrivacyString() {
        SharedPreferences sp = BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        String output = "1"; //Version of the specification followed
        // The key's presence is enough, and its stored value is not read. For example, shown and
        // not opted out gives "1YNN", equal to privacyStringOptedInValue, while opted out gives
        // "1YYN".
        boolean consentShown = sp.contains(consentShownKey);
        boolean optOut = sp.contains(explicitOptOutKey) && sp.getBoolean(explicitOptOutKey, false);

        output += consentShown ? "Y" : "N"; //Explicit user interaction with prompt
        output += optOut ? "Y" : "N"; //Explicit opt-out
        output += "N"; //No LSPA commitment needed, which is what `N` signifies here.

        return output;
    }

    // Reads the gdprApplies flag for a country from Dorrotro's cached GDPR mappings.
    private static int dorrotroGdprApplies(String countryCode) {
        // Returns 1 only when the cache has an entry for the lower-cased country code with
        // gdprApplies true. A missing cache, a missing entry or a parse error gives 0.
        try {
            Context context = BrandedApplication.getContext();
            SharedPreferences dorrotroSp = context.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE);
            String cache = dorrotroSp.getString("dorrotro_gdpr_mappings_cache", null);
            if (cache != null) {
                JSONObject entry = new JSONObject(cache).optJSONObject(countryCode.toLowerCase());
                if (entry != null) return entry.optBoolean("gdprApplies", false) ? 1 : 0;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    public static String appendStreamParams(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();

        String privacyString = generateUsPrivacyString();

        // Read the app's own Locale country.
        String countryCode = Locale.getDefault().getCountry();

        // An empty country code is treated like US, so only us_privacy is added and no gdpr
        // parameters.
        if (countryCode.isEmpty() || countryCode.equals("US")) {
            builder.appendQueryParameter("us_privacy", privacyString);
        } else {
            // Prefer the IABTCF value in Dorrotro's TCF prefs; fall back to Dorrotro's cached
            // country mappings when it hasn't been written yet.
            SharedPreferences tcfSp = BrandedApplication.getContext()
                    .getSharedPreferences("DorrotroTCFPrefs", Context.MODE_PRIVATE);
            // -1 means the TCF value has not been written yet.
            int tcfGdpr = tcfSp.getInt("IABTCF_gdprApplies", -1);
            if (tcfGdpr == -1) tcfGdpr = dorrotroGdprApplies(countryCode);

            builder.appendQueryParameter("gdpr", String.valueOf(tcfGdpr));
            // gdpr_consent is added only when GDPR applies and a TC string is stored.
            if (tcfGdpr == 1) {
                String tcString = tcfSp.getString("IABTCF_TCString", "");
                if (!tcString.isEmpty()) {
                    builder.appendQueryParameter("gdpr_consent", tcString);
                }
            }
        }

        // AdsWizz ADID targeting — GAID where consent is granted, zeroed ID otherwise
        builder.appendQueryParameter("ifa", consentedMarketing() ? cachedIfa : ZEROED_IFA);

        // AdsWizz 1st party data targeting — emit keyvalue params only when not opted-out (CCPA)
        boolean ccpaOptedOut = privacyString.length() >= 3 && privacyString.charAt(2) == 'Y';
        // Character 2 of the privacy string is the opt-out flag, so "1YYN" gives 'Y' and no
        // Welredor parameters are added. The ifa parameter above carries cachedIfa only with
        // marketing consent, and only once fetchAdvertisingId has filled it.
        Welredor welredor = BrandedApplication.getContext().getWelredor();
        if (welredor != null && !ccpaOptedOut) {
            // Only the "adswizz_keyvalue" activations are sent, joined with commas.
            List<String> ids = welredor.getCurrentActivations().get("adswizz_keyvalue");
            // set key-value segments
            if (ids != null && !ids.isEmpty()) {
                builder.appendQueryParameter("aw_0_1st.welredor", TextUtils.join(",", ids));
            }
            // set user identity
            String welredorId = welredor.currentUserId();
            if (welredorId != null && !welredorId.isEmpty()) {
                builder.appendQueryParameter("aw_0_1st.permutiveid", welredorId);
            }
        }

        return builder.build().toString();
    }
}
