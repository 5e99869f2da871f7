package com.eltator.gamesdk.net.status;

import android.content.Context;

/**
 * Stand-in for the game SDK's shared state: the context that initSDK sets and the login type.
 */
public class TwBaseInfo {
    public static Context gContext;
    public static int gTencentLoginType;
}
