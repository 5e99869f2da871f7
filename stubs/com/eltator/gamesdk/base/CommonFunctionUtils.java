package com.eltator.gamesdk.base;

import android.content.Context;

/**
 * Stand-in for the game SDK's channel ids: this build belongs to no agent and site 0.
 */
public class CommonFunctionUtils {
    public static String getAgentId(Context context) {
        return "";
    }

    public static int getSiteId(Context context) {
        return 0;
    }
}
