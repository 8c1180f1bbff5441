/*
 * Stand-in for Unity Ads' placement content; the stand-in API never hands one out.
 */
package com.unity3d.services.monetization.placementcontent.core;

public abstract class PlacementContent {
    public abstract String getType();
}
