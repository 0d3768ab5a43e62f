package com.quarotor.branded.helper;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Injects an OkHttp interceptor into the Dorrotro SDK's Retrofit instances that
 * rewrites the config.json response, converting each iframe/script entry from a
 * nested JSON object to a plain string holding its {@code classification} value.
 *
 * <p>Call {@link #injectConfigInterceptor()} after the {@code ServiceGenerator}
 * singleton has been initialised.
 */
public class DorrotroSdkFix {

    private static final String TAG = "DorrotroSdkFix";

    /**
     * Field names looked up reflectively on ServiceGenerator. A name the class lacks throws
     * NoSuchFieldException, which the per-field catch only logs, so the remaining APIs are still
     * patched.
     */
    private static final String[] API_FIELDS = {
            "dorrotroApi",
            "dorrotroConsentApi",
            "dorrotroLocaleApi",
            "dorrotroLookupsApi",
            "gdprMappingsApiService",
            "disclosuresApi"
    };

    /**
     * Finds the SDK's internal Retrofit instances via reflection and replaces their
     * OkHttp client with one that carries {@link ConfigFixInterceptor}. A single
     * patched client is built from the first client found and shared by all APIs.
     */
    public static void injectConfigInterceptor() {
        try {
            Class<?> generatorClass = Class.forName(
                    "com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator");

            Field instanceField = generatorClass.getDeclaredField("instance");
            instanceField.setAccessible(true);
            // Built lazily from the first OkHttpClient found. Every patched API then shares this
            // one client and interceptor, and its settings come from that first client alone.
            OkHttpClient patched = null;
            Object generator = instanceField.get(null);

            // A null static instance means the singleton does not exist yet. Nothing is patched,
            // so the call must be repeated once it does.
            if (generator == null) {
                Log.w(TAG, "ServiceGenerator not yet initialized");
                return;
            }

            for (String apiFieldName : API_FIELDS) {
                try {
                    Field apiField = generatorClass.getDeclaredField(apiFieldName);
                    apiField.setAccessible(true);
                    Object api = apiField.get(generator);
                    if (api == null) continue;

                    // getInvocationHandler throws IllegalArgumentException if the API object is
                    // not a java.lang.reflect.Proxy; the per-field catch handles that. this$0 is
                    // the enclosing-instance field of an inner-class handler and is expected to
                    // reference the owning Retrofit.
                    InvocationHandler handler = Proxy.getInvocationHandler(api);
                    Field retrofitField = findField(handler.getClass(), "this$0");
                    if (retrofitField == null) {
                        Log.w(TAG, "Could not find Retrofit reference in handler for " + apiFieldName);
                        continue;
                    }
                    retrofitField.setAccessible(true);
                    Object retrofit = retrofitField.get(handler);
                    if (retrofit == null) continue;

                    Field callFactoryField = findField(retrofit.getClass(), "callFactory");
                    if (callFactoryField == null) continue;
                    callFactoryField.setAccessible(true);
                    Object callFactory = callFactoryField.get(retrofit);
                    if (callFactory instanceof OkHttpClient) {
                        OkHttpClient original = (OkHttpClient) callFactory;
                        if (patched == null) {
                            patched = original.newBuilder()
                                    .addInterceptor(new ConfigFixInterceptor())
                                    .build();
                        }
                        // Replaces the call factory in place, so requests already created keep the
                        // old client and only later calls pass through the interceptor.
                        callFactoryField.set(retrofit, patched);
                        Log.d(TAG, "Injected config fix interceptor into: " + apiFieldName);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Skipping " + apiFieldName + ": " + e.getMessage());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to inject Dorrotro config fix: " + e.getMessage());
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField sees only fields declared on that
     * exact class. Returns null instead of throwing when no class in the chain declares the name.
     */
    private static Field findField(Class<?> clazz, String name) {
        while (clazz != null) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * OkHttp interceptor that rewrites config.json responses so that the
     * {@code iframes} and {@code scripts} sections map names to plain strings.
     */
    static class ConfigFixInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            // Matches anywhere in the full URL string, so a path or query that merely contains
            // config.json is rewritten too.
            if (!request.url().toString().contains("config.json")) {
                return response;
            }

            // Reads the whole body into memory as one string.
            String body = response.body().string();
            try {
                JSONObject json = new JSONObject(body);

                // Fix iframes and scripts: convert nested objects to their classification string
                for (String section : new String[]{"iframes", "scripts"}) {
                    JSONObject sectionObj = json.optJSONObject(section);
                    if (sectionObj != null) {
                        JSONObject fixed = new JSONObject();
                        Iterator<String> keys = sectionObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject entry = sectionObj.optJSONObject(key);
                            if (entry != null) {
                                // Example: {"x":{"classification":"ads"}} becomes {"x":"ads"}. An
                                // entry object without classification becomes an empty string.
                                fixed.put(key, entry.optString("classification", ""));
                            } else {
                                fixed.put(key, sectionObj.getString(key));
                            }
                        }
                        // Replaces only this section; other top-level keys pass through unchanged,
                        // and absent or non-object sections are left as they were.
                        json.put(section, fixed);
                        Log.d(TAG, "Fixed " + section + " field in config.json");
                    }
                }

                // Keeps the original content type, while the body and its length are rebuilt from
                // the rewritten JSON.
                ResponseBody fixedBody = ResponseBody.create(response.body().contentType(), json.toString());
                return response.newBuilder().body(fixedBody).build();
            } catch (Exception e) {
                Log.e(TAG, "Failed to fix config.json response: " + e.getMessage());
            }
            // The body was read above, so the original text goes on in a new one.
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
        }
    }
}
