package edu.byu.scriptures.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Provides the means for scaling/converting values based on the device's screen density
 */
public class DensityHandler {
    private static DensityHandler sDensityHandler = null;

    private int mDensityDpi = 160;
    private int mDensityDefault = 160;

    /**
     * Private constructor; creates a new instance of the class with the given context.
     */
    private DensityHandler(Context context) {
        Field fldDensityDefault;
        Field fldDensityDpi;
        DisplayMetrics dm;
        WindowManager wm;

        // If this is an older device these values will change
        try {
            // Fields are found by reflection, so a platform lacking them falls back to defaults
            // instead of failing.
            fldDensityDefault = DisplayMetrics.class.getField("DENSITY_DEFAULT");
            fldDensityDpi = DisplayMetrics.class.getField("densityDpi");

            dm = new DisplayMetrics();
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getMetrics(dm);

            // A static field, so no instance is passed; if any lookup fails both values stay 160
            // and scaling returns metrics unchanged.
            mDensityDefault = fldDensityDefault.getInt(null);
            mDensityDpi = fldDensityDpi.getInt(dm);
        } catch (NoSuchFieldException nsfe) {
        } catch (SecurityException se) {
        } catch (IllegalAccessException iae) {
        } catch (IllegalArgumentException iae) {
        }
    }

    /**
     * Returns the shared instance of this class. Use this method, instead of creating the object itself.
     * 
     * @param context - Context of the parent activity
     */
    public static DensityHandler getDensityHandler(Context context) {
        // Not synchronized, and the first caller's context is the one used; later contexts are
        // ignored.
        if (sDensityHandler == null) {
            sDensityHandler = new DensityHandler(context);
        }

        return sDensityHandler;
    }

    public int scaleMetric(int metric) {
        // Integer math multiplies before dividing, so 10 at 240 dpi gives 10*240/160 = 15; large
        // metrics can overflow int.
        if (mDensityDpi != mDensityDefault) return (metric * mDensityDpi / mDensityDefault);

        else return (metric);
    }

    public float scaleMetric(float metric) {
        if (mDensityDpi != mDensityDefault) return (metric * mDensityDpi / mDensityDefault);

        else return (metric);
    }

}
