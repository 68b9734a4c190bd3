// Stand-in for the Unity Ads SDK, which is not served here.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState { COMPLETED }
}
