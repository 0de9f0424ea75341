/*
 * Holds the key names and stored values used with the app's shared preferences, and getPreferences
 * opens that single private store under a fixed file name.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Collection of constants for preferences
 */
public class Preferences {
    public static final String VIDEOS_RESPONSE = "videosResponse";

    public static final String INITIAL_SETUP_DONE = "initialSetup";
    public static final String ACCEPT_TERMS = "acceptTerms";
    public static final String TRACKER_GENDER = "trackerGender";
    public static final String SHOW_PATTERNS = "showPatterns";
    public static final String COMMENTS_NAME = "commentsName";
    public static final String COMMENTS_EMAIL = "commentsEmail";
    public static final String CHECKLIST_EDIT_MODE = "checkListEditMode";
    
    /**
     * Values stored under INITIAL_SETUP_PUMP; AnalyticsHelper.inputSettings compares against
     * PUMP_530 and treats everything else as Paradigm.
     */
    public static final String PUMP_PARADIGM = "MiniMedParadigm";
    public static final String PUMP_530 = "MiniMed530";
    public static final String INITIAL_SETUP_PUMP = "initialSetupPump";
    
    /**
     * Values stored under INITIAL_SETUP_SENSOR; AnalyticsHelper.inputSettings checks only for
     * SENSOR_ENLITE.
     */
    public static final String SENSOR_ENLITE = "Enlite";
    public static final String SENSOR_SOF = "SofSensor";
    public static final String INITIAL_SETUP_SENSOR = "initialSetupSensor";
    
    public static final String INFUSION_QUICK = "QuickSet";
    public static final String INFUSION_SILHOUETTE = "Silhouette";
    public static final String INFUSION_MIO = "Mio";
    public static final String INFUSION_SURE = "SureT";
    public static final String INFUSION_SELECTOR = "infusionSelector";
    
    /**
     * Key parts: placed around a setting name they form one key per field, e.g. "PumpSettings." +
     * "X" + ".Value.1" gives "PumpSettings.X.Value.1".
     */
    public static final String PREFIX_PUMPSETTINGS = "PumpSettings.";
    public static final String SUFFIX_VALUE = ".Value";
    public static final String SUFFIX_CHECKED = ".Checked";
    public static final String SUFFIX_HRS = ".Hrs";
    public static final String SUFFIX_CHECKED_1 = ".Checked.1";
    public static final String SUFFIX_VALUE_1 = ".Value.1";
    public static final String SUFFIX_CHECKED_2 = ".Checked.2";
    public static final String SUFFIX_VALUE_2 = ".Value.2";
    
    public static SharedPreferences getPreferences(Context context) {
        // The fixed name means every context gets the same store; MODE_PRIVATE limits it to this
        // app.
        return context.getSharedPreferences("Pririrex", Context.MODE_PRIVATE);
    }

}
