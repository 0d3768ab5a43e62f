package com.quarotor.branded.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrotro.mobile_sdk.data.model.Category;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.ConsentHelper;

/**
 * The launcher: on first run it asks for consent and hands over to ConsentHelper, which comes back
 * here; from then on it goes straight to the home screen.
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

        if (!prefs.contains(ConsentHelper.consentShownKey)) {
            BrandedApplication.getContext().getDorrotroConsentManager().showConsentPrompt(this, categories -> {
                prefs.edit().putBoolean(ConsentHelper.explicitOptOutKey, categories.contains(Category.OptOut)).apply();
                ConsentHelper.continueToHomeScreen(this);
            });
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
