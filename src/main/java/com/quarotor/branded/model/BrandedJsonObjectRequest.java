/*
 * Passes method, URL, optional JSON body and listeners unchanged to Volley's JsonObjectRequest.
 * That class sends the body as JSON and hands the parsed JSONObject to listener, or errors to
 * errorListener when one is given.
 */
package com.quarotor.branded.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The app's Volley JSON request to its site.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {

    public BrandedJsonObjectRequest(Context context, int method, String url, @Nullable JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
