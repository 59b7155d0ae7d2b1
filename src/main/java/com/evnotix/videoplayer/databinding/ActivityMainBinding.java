/*
 * Holds the main screen's views, found by id under a LinearLayout root. Besides inflate, bind
 * wraps a view that is already inflated, which is how ActivityMainNavBinding reuses this class for
 * its included layout.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.evnotix.videoplayer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding {
  private final LinearLayout rootView;
  public final FrameLayout adContainer;
  public final BottomNavigationView btmNav;
  public final ImageView btnToggle;
  public final FrameLayout mainContainer;
  public final Toolbar toolbar;

  private ActivityMainBinding(LinearLayout rootView) {
    this.rootView = rootView;
    adContainer = rootView.findViewById(R.id.ad_container);
    btmNav = rootView.findViewById(R.id.btm_nav);
    btnToggle = rootView.findViewById(R.id.btn_toggle);
    mainContainer = rootView.findViewById(R.id.main_container);
    toolbar = rootView.findViewById(R.id.toolbar);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent; the caller attaches getRoot().
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  public static ActivityMainBinding bind(View rootView) {
    // The view passed must be this layout's LinearLayout root; any other type throws
    // ClassCastException.
    return new ActivityMainBinding((LinearLayout) rootView);
  }
}
