/*
 * Holds the views of the activate screen, each looked up once by id so callers reach them as
 * fields. inflate creates the layout with no parent, so the caller sets getRoot() as the content
 * view.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import com.evnotix.videoplayer.R;

public final class ActivityActivateBinding {
    private final ScrollView rootView;
    public final Button btnBack;
    public final Button btnYearly;
    public final TextView tvHintActivate;
    public final TextView get;
    public final TextView tvPromotionl;
    public final Button btnThanks;
    public final TextView tvPromotion;
    public final TextView tvNotice;

    /**
     * findViewById returns null for an id absent from the layout, so every field depends on the
     * layout keeping these ids.
     */
    private ActivityActivateBinding(ScrollView rootView) {
        this.rootView = rootView;
        btnBack = rootView.findViewById(R.id.btn_back);
        btnYearly = rootView.findViewById(R.id.btn_yearly);
        tvHintActivate = rootView.findViewById(R.id.tv_hint_activate);
        get = rootView.findViewById(R.id.get);
        tvPromotionl = rootView.findViewById(R.id.tv_promotionl);
        btnThanks = rootView.findViewById(R.id.btn_thanks);
        tvPromotion = rootView.findViewById(R.id.tv_promotion);
        tvNotice = rootView.findViewById(R.id.tv_notice);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityActivateBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout's root to be a ScrollView; any other root throws
        // ClassCastException.
        return new ActivityActivateBinding((ScrollView) inflater.inflate(R.layout.activity_activate, null, false));
    }
}
