/*
 * Stand-in for the ad SDK's reward item (no registry serves the SDK): the app reads nothing of it.
 */
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
