/*
 * Binds the drawer screen, whose root is itself the drawer, and hands the included main layout to
 * ActivityMainBinding.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import androidx.drawerlayout.widget.DrawerLayout;
import com.evnotix.videoplayer.R;

public final class ActivityMainNavBinding {
  private final DrawerLayout rootView;
  public final DrawerLayout drawerLayout;
  public final ActivityMainBinding includedLayout;

  private ActivityMainNavBinding(DrawerLayout rootView) {
    this.rootView = rootView;
    drawerLayout = rootView;
    // The view with id included_layout must be the main layout's LinearLayout root, because bind
    // casts it.
    includedLayout = ActivityMainBinding.bind(rootView.findViewById(R.id.included_layout));
  }

  public DrawerLayout getRoot() {
    return rootView;
  }

  public static ActivityMainNavBinding inflate(LayoutInflater inflater) {
    return new ActivityMainNavBinding((DrawerLayout) inflater.inflate(R.layout.activity_main_nav, null, false));
  }
}
