/*
 * Runs the consent flow from one entry point. showConsentPrompt loads the config and GDPR mappings
 * on a background thread, then shows a two-button dialog on the UI thread. The pressed button's
 * categories are written by record into SharedPreferences before they reach the caller's callback.
 * hasUserConsented and getConsentedCategories read those same keys back, so they report the last
 * answer across launches. The server APIs come from the factory through a lazy property, so no
 * network client is built until a config or mapping fetch needs one.
 */
package com.dorrotro.mobile_sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.widget.TextView

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.Palette
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.util.createFallbackConfig
import com.dorrotro.mobile_sdk.util.isConfigUsable
import com.google.gson.Gson

/** Called with the categories the user chose in the consent prompt. */
fun interface ConsentCallback {
    fun onConsentGiven(categories: Set<Category>)
}

/**
 * Loads the customer's consent config, shows the consent prompt and keeps the user's choice in the
 * "DorrotroPreferences" preferences. serviceGeneratorFactory makes the server's APIs the first time
 * the SDK needs them.
 */
class DorrotroConsentManager(
    context: Context,
    private val customerId: String,
    private val configId: String,
    private val consentingDomain: String,
    serviceGeneratorFactory: () -> ServiceGenerator
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Kotlin's lazy is synchronized by default, so the factory runs at most once even if two
     * prompt threads reach it together. Its first use is always on a prompt's background thread.
     */
    private val serviceGenerator by lazy(serviceGeneratorFactory)

    /**
     * Stays false until record has run once. A reject also sets it, because it records that an
     * answer was given, not what the answer was.
     */
    fun hasUserConsented(): Boolean = prefs.getBoolean(KEY_CONSENTED, false)

    /**
     * record stores each Category by its name, so valueOf maps the names back. After "Reject
     * non-essential" this returns {OptOut}; before any answer it returns an empty set.
     */
    fun getConsentedCategories(): Set<Category> =
        prefs.getStringSet(KEY_CATEGORIES, null).orEmpty().map { Category.valueOf(it) }.toSet()

    /**
     * Loads the config and the GDPR mappings off the main thread, then shows the prompt in the
     * config's palette. The choice is recorded before callback hears of it.
     */
    fun showConsentPrompt(activity: Activity, callback: ConsentCallback) {
        // Both fetches block on execute(), and Android does not allow network calls on the main
        // thread, so they run here.
        Thread {
            val config = loadConfig()
            // Runs after the config and before the dialog. Its failures are caught inside it, so
            // the dialog still shows.
            fetchGdprMappings()
            activity.runOnUiThread {
                // A dialog cannot be attached to an activity that is finishing, so a prompt that
                // arrives late is dropped and the callback never runs.
                if (!activity.isFinishing) {
                    showDialog(activity, config.palette, callback)
                }
            }
        }.start()
    }

    /** The cached config when usable today, else one fetched now and cached if usable, else the fallback. */
    private fun loadConfig(): Config {
        val cached = prefs.getString(KEY_CONFIG_CACHE, null)?.let { gson.fromJson(it, Config::class.java) }
        if (cached != null && cached.isConfigUsable(customerId, configId)) {
            return cached
        }
        return try {
            val fetched = serviceGenerator.dorrotroApi.getConfig(customerId, configId).execute().body()
                ?.copy(lastTimeSync = System.currentTimeMillis())
            if (fetched == null || !fetched.isConfigUsable(customerId, configId)) {
                // Sends a null body and an unusable config down the same catch path as a network
                // error. The cache is left as it was.
                throw IllegalStateException("no usable config.json")
            }
            fetched.also {
                // Only a config that passed the check is cached.
                prefs.edit().putString(KEY_CONFIG_CACHE, gson.toJson(it)).apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Using the fallback config: ${e.message}")
            createFallbackConfig(customerId, configId, consentingDomain)
        }
    }

    /** Caches the country GDPR mappings' JSON; a failure keeps the cache as it was. */
    private fun fetchGdprMappings() {
        try {
            val mappings = serviceGenerator.gdprMappingsApiService.getGdprMappings().execute().body()?.string()
            // Retrofit gives a null body for an unsuccessful response, and that also leaves the
            // old mappings in place.
            if (mappings != null) {
                prefs.edit().putString(KEY_GDPR_MAPPINGS, mappings).apply()
            }
        } catch (e: Exception) {
            Log.w(TAG, "GDPR mappings not loaded: ${e.message}")
        }
    }

    private fun showDialog(activity: Activity, palette: Palette, callback: ConsentCallback) {
        val dialog = AlertDialog.Builder(activity)
            .setMessage("We use cookies and similar technologies to measure use, personalise content and show ads.")
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> record(ACCEPT_ALL, callback) }
            .setNegativeButton("Reject non-essential") { _, _ -> record(setOf(Category.OptOut), callback) }
            .create()
        // AlertDialog builds its window views and buttons during show(), so getButton and
        // findViewById return nothing until after this call.
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(palette.dialogBackgroundColor)))
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.parseColor(palette.dialogForegroundColor))
        for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            dialog.getButton(which).setBackgroundColor(Color.parseColor(palette.buttonBackgroundColor))
            dialog.getButton(which).setTextColor(Color.parseColor(palette.buttonForegroundColor))
        }
    }

    private fun record(categories: Set<Category>, callback: ConsentCallback) {
        // apply() changes the in-memory prefs at once and writes to disk later, so a callback that
        // reads these keys already sees the answer.
        prefs.edit()
            .putBoolean(KEY_CONSENTED, true)
            .putStringSet(KEY_CATEGORIES, categories.map { it.name }.toSet())
            .apply()
        callback.onConsentGiven(categories)
    }

    private companion object {
        const val TAG = "DorrotroConsentManager"
        const val PREFS_NAME = "DorrotroPreferences"
        const val KEY_CONSENTED = "dorrotro_user_consented"
        const val KEY_CATEGORIES = "dorrotro_consented_categories"
        const val KEY_CONFIG_CACHE = "dorrotro_config_cache"
        const val KEY_GDPR_MAPPINGS = "dorrotro_gdpr_mappings_cache"
        /**
         * Holds every category except OptOut.
         */
        val ACCEPT_ALL = setOf(Category.Analytics, Category.Marketing, Category.Personalization, Category.Storage)
    }
}
