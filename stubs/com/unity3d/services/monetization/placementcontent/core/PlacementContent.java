// Stand-in for the Unity Ads SDK's placement content, which is not served here.
package com.unity3d.services.monetization.placementcontent.core;

public abstract class PlacementContent {
    public abstract String getType();
}
