/*
 * Application subclass that runs BaseApplication's setup only when SDKHelper reports a
 * non-background process.
 */
package com.velrizo.sdk;

import cn.uc.gamesdk.SDKHelper;

import com.velrizo.sdk.common.BaseApplication;

public class GHomeApplication extends BaseApplication {
    /**
     * 仅在非后台进程中执行父类的初始化
     */
    @Override
    public void onCreate() {
        if(!SDKHelper.isBackground(this)){
            super.onCreate();
        }
    }

}
