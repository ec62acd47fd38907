package com.elladex.web;

import android.content.Context;

import com.adjust.sdk.AdjustConfig;

public class GlobalApplication extends a.g.c_2 {

    @Override
    public void onCreate() {

        // super.onCreate runs first; then Adjust is set for the "production" environment before
        // the activity tracker is registered.
        super.onCreate();

        // アプリケーションのトークンを指定してAdjust設定
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        AdjustConfig config =
                new AdjustConfig(this, appToken, "production");

        // 設定を登録
        com.adjust.sdk.K.b().a(config);

        // ActivityLifecycleCallbacksを生成
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    protected void attachBaseContext(Context base) {

        // The base context must be attached before a.g.b_2.b receives this.
        super.attachBaseContext(base);

        a.g.b_2.b(this);
    }
}
