package com.amazon.pins;

/**
 *
 * Constants which we are interested in.
 */
public class PINSConstants {

    /**
     * Every PINS file, downloaded or final, ends with this extension; the device scan only looks
     * at matching files.
     */
    public static final String PINS_EXTENSION = ".pins";

    /**
     * A name with this prefix does not parse as an integer, so recalculateVersionInDevice deletes
     * any such file it finds.
     */
    public static final String AMAZON_PINS_FILEPATH_PREFIX = "amznpins_";

    /**
     * Framework version for PINS.
     */
    public static final String PINS_FRAMEWORK_VERSION =  "pins_framework_version";

    /**
     * Intent action handed to the framework for PINS updates.
     */
    public static final String PINS_INTENT_ACTION = "android.intent.action.UPDATE_PINS";

}
