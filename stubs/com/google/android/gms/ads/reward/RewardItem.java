// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads.reward;

/** The reward earned by watching a rewarded video; the app reads nothing of it. */
public class RewardItem {
}
