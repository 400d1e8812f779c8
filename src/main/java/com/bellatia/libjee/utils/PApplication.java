package com.bellatia.libjee.utils;

import android.app.Application;
import android.content.Context;
import android.util.TypedValue;

/**
 * Base application class. appContext holds the application object itself from onCreate on, so
 * code without a context of its own can reach it (and cast it back to PApplication).
 */
public class PApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static Context context() {
        return appContext;
    }

    /**
     * Resolves a theme attribute (e.g. R.attr.colorAccent) of the context's theme to the resource
     * it refers to. Gives 0 when the attribute holds a plain value instead of a reference.
     */
    public static int getRefAttrId(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }
}
