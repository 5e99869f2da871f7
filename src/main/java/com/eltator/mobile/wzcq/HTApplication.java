/*
 * Bootstraps the app. Once the base context is attached, it gives UpdateBootstrap the class name
 * of MYApplication and keeps the Application it returns. In onCreate it lets UpdateBootstrap
 * prepare, then calls that application's onCreate if one was returned.
 */
package com.eltator.mobile.wzcq;

import android.app.Application;
import android.content.Context;

import com.eltator.game.sdk.TWApplication;

import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.util.Logger;

/**
 * 资源更新的引导加载器
 *
 */
public class HTApplication extends TWApplication {
	/**
     * 这里填写你实现的真正的Application的长类名
     */

	public String realApplicationName = MYApplication.class.getName();
    Application realApplication;

	@Override
    public void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
		Logger.debugEnabled = false;
        UpdateBootstrap.init(this, realApplicationName);
        realApplication = UpdateBootstrap.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UpdateBootstrap.prepare();
		if(realApplication != null){
			realApplication.onCreate();
		}

    }
}
