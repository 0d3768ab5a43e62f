/*
 * Inflates the pre-roll ad layout through its generated binding, checks that each of the four
 * bound views hangs directly under the root, and checks that binding an empty layout fails on the
 * first missing view.
 */
package com.quarotor.branded.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreRollImaBindingTest {

    @Test
    public void bindsItsFourViewsAndNamesAMissingOne() {
        // A running MainActivity supplies the themed context the layout needs to inflate.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityPreRollImaBinding binding = ActivityPreRollImaBinding.inflate(LayoutInflater.from(activity));
        assertSame(binding.getRoot(), binding.audioAdLabel.getParent());
        assertSame(binding.getRoot(), binding.imageView2.getParent());
        assertSame(binding.getRoot(), binding.navBar.getParent());
        assertSame(binding.getRoot(), binding.playerView.getParent());

        // The empty RelativeLayout has none of the IDs, so bind fails at audio_ad_label, the first
        // view it looks up; the message names that ID in full.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> ActivityPreRollImaBinding.bind(new RelativeLayout(activity)));
        assertEquals("Missing required view with ID: com.quarotor.branded:id/audio_ad_label", missing.getMessage());
    }
}
