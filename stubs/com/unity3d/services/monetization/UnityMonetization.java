// Stand-in for the Unity Ads SDK's monetization entry, which is not served here: nothing is
// contacted, and once initialized every placement is ready with an ad to show.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static boolean ready;

    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        ready = true;
    }

    public static boolean isReady(String placementId) {
        return ready;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return ready ? new ShowAdPlacementContent(placementId) : null;
    }
}
