/*
 * A Robolectric test that launches the app through its manifest launcher intent and accepts the
 * consent dialog. It then checks the effects on the consent manager, the app preferences, the
 * recorded Firebase consent call and the Welredor instance. Next it follows the chain of started
 * activities, the launcher again and then MainActivity. It checks that the home screen shows the
 * app name and a Play label, and saves a PNG of it. start builds each activity from its intent,
 * and texts gathers visible text depth-first.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotro.mobile_sdk.data.model.Category;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.ConsentHelper;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The start, as Android runs it: the manifest's application and launcher, the consent prompt on
 * first run ("Accept all"), then the home screen. Prints what the screen shows and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsConsentPromptThenHomeScreen() throws Exception {
        MockWebServer consentServer = TestSupport.startConsentServer();
        BrandedApplication app = BrandedApplication.getContext();
        // The list is static, so entries left by earlier tests in the same JVM are cleared before
        // this run.
        ShadowFirebaseAnalytics.calls.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity launcher = start(launch);
        // The prompt may not be shown yet when start returns, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("CONSENT PROMPT: " + texts(prompt.getWindow().getDecorView()));
        // The positive button is the accept-all choice, so every category checked below must be
        // consented.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(launcher::isFinishing);
        assertEquals(EnumSet.of(Category.Analytics, Category.Marketing, Category.Personalization, Category.Storage),
                app.getDorrotroConsentManager().getConsentedCategories());
        // The default is true, so passing proves the opt-out key was written as false.
        assertFalse(TestSupport.appPrefs().getBoolean(ConsentHelper.explicitOptOutKey, true));
        // Compared as the shadow's exact string, so the order and names of the consent map's
        // entries matter.
        assertEquals("consent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}",
                ShadowFirebaseAnalytics.call("consent "));
        assertNotNull(app.getWelredor());

        // ConsentHelper hands back to the launcher, which now goes on to the home screen.
        Activity relaunched = start(shadowOf(app).getNextStartedActivity());
        // The relaunched launcher finishes during setup and starts the next activity, which is
        // MainActivity.
        assertTrue(relaunched.isFinishing());
        Activity home = start(shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class, home.getClass());

        View screen = home.getWindow().getDecorView();
        List<String> shown = texts(screen);
        System.out.println("HOME SCREEN: " + shown);
        assertTrue(shown.contains(app.getString(R.string.app_name)));
        // Buttons are TextViews, so a button labelled Play counts.
        assertTrue(shown.contains("Play"));

        // Needs a laid-out decor view, since a zero width or height makes createBitmap throw.
        // NATIVE graphics mode lets draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist, or
        // the stream cannot be opened.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: " + png.getAbsolutePath());
        consentServer.shutdown();
    }

    private static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component. Its class name is loaded and checked to be
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count. Children are walked in order, so the texts come
        // out depth-first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
