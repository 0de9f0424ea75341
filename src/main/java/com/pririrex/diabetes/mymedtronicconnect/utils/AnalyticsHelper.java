/*
 * Holds fixed label strings for screens and user actions and builds small String maps to go with
 * them. params wraps one name/value pair; inputSettings turns the choices made at initial setup
 * into a map whose keys and values are the same localized resource strings, so it reads as a set
 * of selected options.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.Context;

import com.pririrex.diabetes.mymedtronicconnect.R;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    
    /**
     * First-run screen labels; each value is used as-is, so changing one changes the label every
     * reader of the constant sees.
     */
    public static final String WELCOME = "Welcome screen";
    public static final String TERMS = "Terms & Conditions";
    public static final String INITIAL_SETUP = "Initial Setup";
    
    /**
     * Labels for the top-level sections.
     */
    public static final String MAIN = "Main screen";
    public static final String VIDEO = "Video tutorials";
    public static final String BLOG = "Blog";
    public static final String TRACKER = "Infusion Site Tracker";
    public static final String ALERTS = "Alerts";
    public static final String PUMP_SETTINGS = "Pump Settings";
    public static final String SETTINGS = "Settings";
    public static final String HELP = "Help";
    
    /**
     * Info topic labels; the ALL_ABOUT_INFUSION_SET_* values share the "Infusion Set, " prefix and
     * differ only in the sub-page name.
     */
    public static final String PUMP_AND_SENSOR = "Pump & Sensor Alarms";
    public static final String CHECKLIST = "Checklist";
    public static final String INFUSION_SITE = "Infusion Site";
    public static final String ALL_ABOUT_INFUSION_SET_FEATURES = "Infusion Set, Features";
    public static final String ALL_ABOUT_INFUSION_SET_SPECS = "Infusion Set, Specs";
    public static final String ALL_ABOUT_INFUSION_SET_OVERVIEW = "Infusion Set, Overview";
    public static final String ALL_ABOUT_INFUSION_SET_TIPS = "Infusion Set, Tips";
    public static final String ALL_ABOUT_INFUSION_SELECTOR = "Infusion Selector";
    public static final String ALL_ABOUT_INFUSION_TIPS = "Infusion Tips";
    public static final String TRAVEL_TIPS = "Travel Tips";
    public static final String TRAVEL_TIPS_LINK = "Travel Tips, Follow URL";
    
    /**
     * INFUSION_SITE_LEARN_MORE here and TRACKER_LEARN_MORE further down both hold "Learn More", so
     * the two cannot be told apart by value.
     */
    public static final String INFUSION_ALL_ABOUT = "All About Infusion Sets";
    public static final String INFUSION_SITE_LEARN_MORE = "Learn More";
    public static final String INFUSION_SITE_VIEW_EDIT = "View/Edit";
    
    /**
     * Tracker setup labels, including the two gender choices and the steps of saving a site.
     */
    public static final String TRACKER_SETTINGS = "Tracker settings";
    public static final String TRACKER_SETTINGS_MALE = "Male";
    public static final String TRACKER_SETTINGS_FEMALE = "Female";    
    public static final String INFUSION_SITE_LOCATION = "Select Location";
    public static final String INFUSION_SITE_DATE = "Select Date";
    public static final String INFUSION_SITE_SAVE = "Save";
    
    public static final String TRACKER_REMINDER = "Set Replacement reminder";
    public static final String TRACKER_JUMP_FROM_ALERTS = "Jump to Tracker from Alerts";
    
    public static final String INFUSION_SITE_HISTORY = "History";
    
    /**
     * Action labels; ACTIONS names the group and the rest name single user actions.
     */
    public static final String ACTIONS = "Actions";    
    public static final String BLOG_READ = "Read blog";
    public static final String BLOG_SHARE = "Share blog";
    public static final String BLOG_COMMENTS = "Read comments";
    public static final String BLOG_ADD_COMMENT = "Comment to blog";
    public static final String BLOG_COMMENT_REPLY = "Reply to comment";
    public static final String BLOG_OPEN = "Open blog";
    public static final String BLOG_IMAGE = "Blog image";
    
    public static final String DETAILS_READ = "Read";
    public static final String VIDEO_PLAY = "Playing video";
    
    public static final String ALERT_SETUP = "Alert setup";
    public static final String TRACKER_LEARN_MORE = "Learn More";
    
    /**
     * Labels for the order section and opening its link.
     */
    public static final String MY_ORDER = "myOrder";
    public static final String MY_ORDER_URL = "Open URL";
    
    public static final String TERMS_ACCEPT = "Accept";
    
    public static final String CHECKLIST_USED = "Checklist used";   
    
    public static final String PUMP_SETTINGS_EDIT = "Edit Pump Settings";
    
    /**
     * Returns a new map each call, so a caller may add entries without affecting others.
     */
    public static Map<String,String> params(String name, String value) {
        Map<String,String> params = new HashMap<String,String>();
        params.put(name, value);
        return params;
    }
    
    /**
     * Builds the setup summary from the chosen pump, sensor and infusion sets; each chosen item
     * adds one entry whose key and value are the same resource string.
     */
    public static Map<String,String> inputSettings(Context context, String pump, String sensor, boolean silhouette, boolean quick, boolean mio, boolean sure){
        Map<String,String> settingsMap = new HashMap<String,String>();
        settingsMap.clear();
        
        // Any pump value other than Preferences.PUMP_530 counts as the Paradigm pump; a null pump
        // throws NullPointerException.
        if(pump.equals(Preferences.PUMP_530))
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_pump_530), context.getResources().getString(R.string.mt_initial_pump_530));
            }
        else
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_pump_paradigm), context.getResources().getString(R.string.mt_initial_pump_paradigm));
            }
        // A null sensor adds no sensor entry; any non-null value other than
        // Preferences.SENSOR_ENLITE is recorded as the SOF sensor.
        if(sensor != null) {
            if(sensor.equals(Preferences.SENSOR_ENLITE))
                {
                    settingsMap.put(context.getResources().getString(R.string.mt_initial_sensor_enlite), context.getResources().getString(R.string.mt_initial_sensor_enlite));
                }
            else
                {
                    settingsMap.put(context.getResources().getString(R.string.mt_initial_sensor_sof), context.getResources().getString(R.string.mt_initial_sensor_sof));
                }
        }
        // The infusion flags are independent, so zero to four infusion entries may be added, e.g.
        // quick and mio true gives two.
        if(silhouette)
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_infusion_silhouette), context.getResources().getString(R.string.mt_initial_infusion_silhouette));
            }
        if(quick)
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_infusion_quick), context.getResources().getString(R.string.mt_initial_infusion_quick));
            }
        if(mio)
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_infusion_mio), context.getResources().getString(R.string.mt_initial_infusion_mio));
            }
        if(sure)
            {
                settingsMap.put(context.getResources().getString(R.string.mt_initial_infusion_sure), context.getResources().getString(R.string.mt_initial_infusion_sure));
            }
        
        return settingsMap;
    }
    
}
