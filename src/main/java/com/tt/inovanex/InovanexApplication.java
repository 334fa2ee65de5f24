package com.tt.inovanex;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;

/**
 * Keeps the application context for classes that have none of their own and starts Sugar ORM.
 */
public class InovanexApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        SugarContext.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
