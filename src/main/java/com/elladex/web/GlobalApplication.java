/*
 * Application subclass that enables MultiDex, starts Adjust in production mode with the app token,
 * and registers ActivityTracker for activity lifecycle callbacks.
 */
package com.elladex.web;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class GlobalApplication extends MultiDexApplication {

    @Override
    public void onCreate() {

        super.onCreate();

        // アプリケーションのトークンを指定してAdjust設定
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        AdjustConfig config =
                new AdjustConfig(this, appToken, "production");

        // 設定を登録
        Adjust.getDefaultInstance().onCreate(config);

        // ActivityLifecycleCallbacksを生成
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * attachBaseContext runs before onCreate, so MultiDex is installed before the Adjust or
     * ActivityTracker classes are loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {

        // The base context must be attached before MultiDex.install receives this.
        super.attachBaseContext(base);

        MultiDex.install(this);
    }
}
