package com.pritetix.aghanirrailjazs;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AirBop push service's Application base class, which is not to be had here:
 * it registers for no pushes and only passes the lifecycle on.
 */
public class AirBopApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
