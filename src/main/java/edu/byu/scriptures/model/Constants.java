package edu.byu.scriptures.model;

import java.util.Locale;

/**
 * Stores release info for the application.
 *
 * The supplied data consists of RELEASE INFORMATION
 * that helps the app manage database and Lucene search
 * files.
 */
public class Constants {

    /**
     * English uses the empty suffix, so its filenames carry no language marker.
     */
    private static final ConfigurationConstants ENGLISH = new ConfigurationConstants(
            53, 45924352L,                              // Core
            53, 56053760L,                              // Content
            102808816L,                                 // Zip
            "f19e592e2898de0c530fd342a5b39c70",         // Zip hash
            47934348L,                                  // Lucene
            ""
    );

    private static final ConfigurationConstants SPANISH = new ConfigurationConstants(
            53, 45588480L,                      // Core
            53, 54517760L,                      // Content
            101444986L,                         // Zip
            "4215523a081c176df3c5762cb366540f", // Zip hash
            47206582L,                          // Lucene
            "-es"
    );

    /**
     * Cached on first use, so a later change of the device locale is ignored until the process
     * restarts.
     */
    private static String sLocaleSuffix = null;
    private static void ensureLocaleLoaded() {
        if (sLocaleSuffix == null)
            sLocaleSuffix = Locale.getDefault().getLanguage().substring(0,2).toLowerCase();
    }
    public static String getLocaleGospelLibraryLanguageCode() {
        ensureLocaleLoaded();
        // Any language other than Spanish falls back to English.
        return ("es".equals(sLocaleSuffix) ? "spa" : "eng");
    }

    public static ConfigurationConstants getLocaleConstants() {
        ensureLocaleLoaded();
        return ("es".equals(sLocaleSuffix) ? SPANISH : ENGLISH);
    }
}
