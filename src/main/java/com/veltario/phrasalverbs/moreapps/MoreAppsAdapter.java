/*
 * Feeds the promoted-app cards to a RecyclerView, one card per entry of MoreApps.getApps, binding
 * each card's icon, texts, image, a fixed rating and the open button. When ads are enabled, some
 * cards also request a native ad asynchronously into their placeholder. The placeholder's tag
 * holds the bound position, so an ad that arrives late can tell whether the card was recycled in
 * the meantime.
 */
package com.veltario.phrasalverbs.moreapps;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.AppViewHolder> {

    private ArrayList<MoreApp> apps;
    private Activity activity;
    private FirebaseAnalytics analytics;
    /**
     * Fixed at construction; when it is false, no ad request is ever made.
     */
    private boolean showAds;

    public MoreAppsAdapter(Activity activity, boolean showAds, FirebaseAnalytics analytics) {
        this.apps = MoreApps.getApps();
        this.activity = activity;
        this.showAds = showAds;
        this.analytics = analytics;
    }

    private void loadNativeAd(final FrameLayout adPlaceholder) {
        // Captures the placeholder's tag at request time. onBindViewHolder always sets the tag
        // before calling here, so card is non-null.
        final Object card = adPlaceholder.getTag();
        AdLoader.Builder builder = new AdLoader.Builder(activity, "YOUR_NATIVE_AD_UNIT_ID");
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // A placeholder rebound to another card in the meantime gets no ad.
                if (!card.equals(adPlaceholder.getTag())) {
                    return;
                }
                try {
                    // Inflated without a parent, so its layout params come from the placeholder
                    // when it is added below. Old content is removed first so that only one ad
                    // view remains.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                            .inflate(R.layout.ad_unified_400, null);
                    NativeAdHelper.populateAdView(activity, unifiedNativeAd, adView,
                            R.layout.ad_unified_400, 0);
                    adPlaceholder.removeAllViews();
                    adPlaceholder.addView(adView);
                } catch (Exception e) {
                    // If building the view fails, the placeholder is left empty, as bind cleared
                    // it.
                    e.printStackTrace();
                }
            }

        });
        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        // Video creatives in the ad start muted.
        videoOptionsBuilder.setStartMuted(true);
        VideoOptions videoOptions = videoOptionsBuilder.build();
        NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);
        builder.withNativeAdOptions(adOptionsBuilder.build());
        // A failed load is ignored, so the card simply shows no ad.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {}
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {
        holder.icon.setImageResource(apps.get(position).getIconRes());
        holder.title.setText(activity.getResources().getString(apps.get(position).getNameRes()));
        holder.image.setImageResource(apps.get(position).getImageRes());

        // No dialog is passed, so a tap never closes anything, and Activity becomes the analytics
        // link value.
        MoreApps.bindOpenButton(activity, holder.button, apps.get(position), analytics, "Activity", null);

        holder.description.setText(activity.getResources().getString(apps.get(position).getDescriptionRes()));
        // Every card shows the same 4.8 rating; it is not read from the app entry.
        holder.ratingBar.setRating(4.8f);

        // A recycled card may still hold the ad of its earlier position.
        holder.adPlaceholder.removeAllViews();
        // Marks the card the placeholder now shows, for an ad that arrives late.
        holder.adPlaceholder.setTag(position);
        // Every third card gets a native ad
        if (showAds) {
            // With the six listed apps, positions 0 and 3 request an ad. Each rebind of either
            // position sends a new request.
            if (position % 3 == 0) {
                loadNativeAd(holder.adPlaceholder);
            }
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view_more_apps,
                viewGroup, false);
        return new AppViewHolder(v);
    }

    /**
     * Caches each card's child views so that binding does not have to look them up again.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView icon;
        TextView title;
        TextView description;
        ImageView image;
        Button button;
        RatingBar ratingBar;
        FrameLayout adPlaceholder;


        AppViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
            button = itemView.findViewById(R.id.button);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            description = itemView.findViewById(R.id.description);
            adPlaceholder = itemView.findViewById(R.id.fl_adplaceholder_more_apps);
        }
    }
}
