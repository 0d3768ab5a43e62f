/*
 * Binds a pre-roll layout's views to typed fields. inflate builds the view tree from the layout
 * resource and passes its root to bind, which looks up four required child views by id and builds
 * the holder. bind throws NullPointerException naming the first id it cannot find. It also casts
 * the root to RelativeLayout, so the layout's root must be one. getRoot returns that root for the
 * caller to use as content.
 */
package com.quarotor.branded.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quarotor.branded.R;

public final class ActivityPreRollImaBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView audioAdLabel;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final RelativeLayout navBar;

  @NonNull
  public final PlayerView playerView;

  private ActivityPreRollImaBinding(@NonNull RelativeLayout rootView, @NonNull TextView audioAdLabel,
      @NonNull ImageView imageView2, @NonNull RelativeLayout navBar,
      @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.audioAdLabel = audioAdLabel;
    this.imageView2 = imageView2;
    this.navBar = navBar;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreRollImaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreRollImaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the returned view is the layout root rather than the
    // parent; when attaching is requested the root is added afterwards, which requires parent to
    // be non-null in that case.
    View root = inflater.inflate(R.layout.activity_pre_roll_ima, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreRollImaBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it holds the id that was not found;
    // lookups run in field order and stop at the first null.
    missingId: {
      id = R.id.audio_ad_label;
      TextView audioAdLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioAdLabel == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.nav_bar;
      RelativeLayout navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      return new ActivityPreRollImaBinding((RelativeLayout) rootView, audioAdLabel, imageView2,
          navBar, playerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
