/*
 * An Application subclass that adds nothing to BaseApplication's onCreate.
 */
package com.eltator.mobile.wzcq;

import my.alvinex.common.BaseApplication;

public class MYApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
