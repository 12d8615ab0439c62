/*
 * Catalogues the other apps that can be promoted, each constant holding drawable and string
 * resource ids for its image, icon, name and description, plus a package id suffix. Every constant
 * gets the same store and market URL prefixes, which MoreApps joins with a details query built
 * from the package id to open the listing. recordChoice stores a per-app flag in AdsSettings when
 * the user picks one.
 */
package com.veltario.phrasalverbs.moreapps;

import android.content.Context;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AdsSettings;

public enum MoreApp {
    IELTS(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ),
    TOEFL(
            R.drawable.image_toefl,
            R.drawable.ic_more_apps_toefl,
            R.string.more_apps_toefl_name,
            R.string.more_apps_toefl_description,
            "toefl"
    ),
    ENGLISH_3000(
            R.drawable.image_oxford3000,
            R.drawable.ic_more_apps_oxford3000,
            R.string.more_apps_english3000_name,
            R.string.more_apps_english3000_description,
            "englishvocabulary"
    ),
    IDIOMS(
            R.drawable.image_idioms,
            R.drawable.ic_more_apps_idioms,
            R.string.more_apps_idioms_name,
            R.string.more_apps_idioms_description,
            "idioms"
    ),
    /**
     * The FOR_KIDS_* entries, like SLANG below, reuse the IELTS image, icon, texts and package id,
     * so anything keyed on packageId treats them as IELTS.
     */
    FOR_KIDS_ENGLISH(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ),
    FOR_KIDS_RUSSIAN(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ), FOR_KIDS_UKRAINIAN(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ), FOR_KIDS_SPANISH(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ), FOR_KIDS_PORTUGUESE(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ), FOR_KIDS_GERMAN(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ), FOR_KIDS_FRENCH(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ),
    FOR_KIDS_ARABIC(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ),
    IRR(
            R.drawable.image_irregular_verbs,
            R.drawable.ic_irregular_verbs,
            R.string.more_apps_irr_name,
            R.string.more_apps_irr_description,
            "irregularverbs"
    ),
    SLANG(
            R.drawable.image_ielts,
            R.drawable.ic_more_apps_ielts,
            R.string.more_apps_ielts_name,
            R.string.more_apps_ielts_description,
            "ielts"
    ),
    /**
     * BUSINESS is the one entry for which MoreApps uses a different package prefix when it builds
     * the store link.
     */
    BUSINESS(
            R.drawable.image_tls,
            R.drawable.ic_more_apps_tls,
            R.string.more_apps_business_name,
            R.string.more_apps_business_description,
            "tls"
    );

    private int imageRes;
    private int iconRes;
    private int nameRes;
    private int descriptionRes;
    /**
     * Holds only the suffix that follows the publisher prefix, for example ielts; MoreApps
     * assembles the full id.
     */
    private String packageId;
    private String storeUrl;
    private String marketUrl;

    MoreApp(int imageRes, int iconRes, int nameRes, int descriptionRes, String packageId) {
        this.imageRes = imageRes;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.descriptionRes = descriptionRes;
        this.packageId = packageId;
        // Both URLs are prefixes without a query. They are the same for every constant and only
        // become a full link once a details query is appended.
        this.storeUrl = "http://play.google.com/store/apps/";
        this.marketUrl = "market://";
    }

    /**
     * Loads the settings from the context on every call, then sets the flag named by appName to
     * true and saves. The flag is therefore written against freshly loaded state, and repeated
     * calls for the same name simply set true again.
     */
    public static void recordChoice(Context context, String appName) {
        AdsSettings.load(context);
        AdsSettings.instance.putUserFlag(appName, true);
        AdsSettings.save(context);
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    /**
     * Used in the store link and also as the analytics and AdsSettings key when a user opens the
     * app.
     */
    public String getPackageId() {
        return packageId;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public int getNameRes() {
        return nameRes;
    }
}
