/*
 * Stand-in, not the ad SDK: the adapter settings AdController passes; this stand-in keeps none.
 */
package com.adwhirl.adapters;

public abstract class AdWhirlAdapter {

    public static void setGoogleAdSenseCompanyName(String name) {
    }

    public static void setGoogleAdSenseAppName(String name) {
    }

    public static void setGoogleAdSenseChannel(String channel) {
    }

    public static void setGoogleAdSenseExpandDirection(String direction) {
    }
}
