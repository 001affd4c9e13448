/*
 * Runs once per process before any component. It installs MultiDex, keeps static references to the
 * app resources and application context for code without a Context, and creates app-wide
 * singletons eagerly at startup.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private RefWatcher refWatcher;

    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Leak watching is off: refWatcher holds the no-op instance.
        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        // getAppContext returns null until this line has run in onCreate.
        appContext = getApplicationContext();

        // Reading Holder.INSTANCE triggers the holder class's initialization, so these singletons
        // are built during startup instead of on first use.
        AppSettings appSettings1 = AppSettings.Holder.INSTANCE;
        AppSettings appSettings2 = AppSettings.Holder.INSTANCE;
        AppSettings appSettings3 = AppSettings.Holder.INSTANCE;
        AppSettings appSettings4 = AppSettings.Holder.INSTANCE;

        AdBannerHelper.getInstance();

        UserSession userSession1 = UserSession.Holder.INSTANCE;
        UserSession userSession2 = UserSession.Holder.INSTANCE;
    }
}
