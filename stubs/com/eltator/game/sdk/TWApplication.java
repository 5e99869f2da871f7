package com.eltator.game.sdk;

import android.app.Application;

/**
 * Stand-in for the game SDK's Application: a plain Application.
 */
public class TWApplication extends Application {
}
