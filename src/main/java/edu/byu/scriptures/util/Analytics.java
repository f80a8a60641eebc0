/*
 * Reports page views and link clicks for usage analytics. report sends device details and the page
 * name to a usage endpoint through HttpHandler, then records a page view with a newly built
 * AppMeasurement tracker. reportLink uses only the tracker, recording a link event. Neither method
 * keeps state between calls, and each swallows every exception so reporting never fails the
 * caller.
 */
package edu.byu.scriptures.util;

import android.os.Build;

import com.omniture.android.AppMeasurement;

import edu.byu.scriptures.app.SciApplication;

import java.net.URLEncoder;

public class Analytics 
{
    /**
     * Sends a usage record of kind "d", keyed by the device id hash, before the page-view tracking
     * call.
     */
    public static void report( final SciApplication app, final String pageName, final String pageUrl )
    {
        try
        {
            // Each value is URL-encoded so spaces or ampersands in device strings cannot break the
            // query. SDK_INT is an int, so it is joined to "" to make the String that encode
            // needs.
            HttpHandler.reportUsage(
                    "d",
                    app.deviceIdentity.getDeviceIdHash(),
                    "&m=" + URLEncoder.encode( Build.MANUFACTURER, HttpHandler.DEFAULT_ENCODING ) +
                    "&o=" + URLEncoder.encode( Build.MODEL, HttpHandler.DEFAULT_ENCODING ) +
                    "&p=" + URLEncoder.encode( Build.PRODUCT, HttpHandler.DEFAULT_ENCODING ) +
                    "&r=" + URLEncoder.encode( Build.VERSION.RELEASE, HttpHandler.DEFAULT_ENCODING ) +
                    "&s=" + URLEncoder.encode( "" + Build.VERSION.SDK_INT, HttpHandler.DEFAULT_ENCODING ) +
                    "&g=" + URLEncoder.encode( pageName, HttpHandler.DEFAULT_ENCODING )
                    );
            
            final AppMeasurement m = new AppMeasurement(app);
            
            final String account = "YOUR_REPORT_SUITE_ID"; 
            
            // required fields and default variables
            m.account = account;                          // report suite
            m.pageName   = pageName;
            m.pageURL    = pageUrl; 
            m.currencyCode = "USD";                       // currency code for all transactions in this app
            m.debugTracking = false;                      // debug tracking disabled
            m.trackingServer = "tracking-collector.example";  // tracking server
            
            m.track();
        }
        catch( final Exception e )
        {
            // analytics failures are ignored
        }
    }
    
    /**
     * Unlike report, this sends nothing through HttpHandler. The link name and URL also fill the
     * tracker's page name and page URL.
     */
    public static void reportLink( final SciApplication app, final String linkUrl, final String linkType, final String linkName )
    {
        try
        {
            final AppMeasurement m = new AppMeasurement(app);
            
            final String account = "YOUR_REPORT_SUITE_ID"; 
            
            // required fields and default variables
            m.account = account;                          // report suite
            m.pageName   = linkName;
            m.pageURL    = linkUrl; 
            m.currencyCode = "USD";                       // currency code for all transactions in this app
            m.debugTracking = false;                      // debug tracking disabled
            m.trackingServer = "tracking-collector.example";  // tracking server
            
            // Records a link event rather than a page view, so track is not called here.
            m.trackLink(linkUrl, linkType, linkName);
        }
        catch( final Exception e )
        {
            // analytics failures are ignored
        }
    }
}
