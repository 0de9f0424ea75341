/*
 * Describes the pump settings screen as a fixed static table of four categories: basal, bolus,
 * sensor and utilities. Each entry joins a setting key with a title string, the ordered menu names
 * that lead to the setting on the pump, and the unit strings shown around its value. The Item
 * subclass chosen for an entry decides what extra unit or option data it carries. The depends
 * field ties an entry to a checkbox entry, and ItemList.unitDependsOn names an ItemOneOf whose
 * stored choice getUnit turns into a unit string resource. The table is built once, when the class
 * is initialized, from the key and path constants declared above it.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import android.content.SharedPreferences;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

/**
 * All members are static, so the table and getUnit are used without creating a PumpSettings
 * instance.
 */
public class PumpSettings {

    /**
     * Used in two roles: as the key of the basal patterns checkbox, and as the depends value of
     * both pattern lists that follow it, which ties those lists to the checkbox by plain string
     * equality.
     */
    protected static final String KEY_BASAL_PATTERNS           = "Basal.Patterns";
    /**
     * Key of the bolus wizard checkbox and the depends value of the six wizard entries listed
     * after it: active insulin time, carb units, carb ratios, BG units, insulin sensitivity and BG
     * targets.
     */
    protected static final String KEY_BOLUS_WIZARD_SETUP       = "Bolus.WizardSetup";
    /**
     * Key of the glucose alerts checkbox and the depends value of Sensor.GlucoseLimits, the only
     * item that depends on it.
     */
    protected static final String KEY_SENSOR_GLUCOSE_ALERTS    = "Sensor.GlucoseAlerts";

    /**
     * The basal patterns checkbox and both pattern lists hold this one array instance, so changing
     * an element changes the shown path for all three. It has to be declared above CATEGORIES
     * because static initializers run in textual order and the table takes the reference while it
     * is being built.
     */
    protected static final int[] PATH_BASAL_PATTERNS = new int[]
            {
                    R.string.mt_pumpsettings_path_main,
                    R.string.mt_pumpsettings_path_basal,
                    R.string.mt_pumpsettings_path_basal_setup,
                    R.string.mt_pumpsettings_path_patterns
            };

    /**
     * Five menu steps deep and shared by the wizard checkbox and its six dependent entries, so all
     * seven items show the same path. Like the other shared paths, it must be initialized before
     * CATEGORIES.
     */
    protected static final int[] PATH_BOLUS_WIZARD_SETUP = new int[]
            {
                    R.string.mt_pumpsettings_path_main,
                    R.string.mt_pumpsettings_path_bolus,
                    R.string.mt_pumpsettings_path_bolus_setup,
                    R.string.mt_pumpsettings_path_bolus_wizard_setup,
                    R.string.mt_pumpsettings_path_bolus_edit_settings
            };

    /**
     * Shared by the glucose alerts checkbox and Sensor.GlucoseLimits; both report the same menu
     * route to the alerts screen.
     */
    protected static final int[] PATH_SENSOR_GLUCOSE_ALERTS = new int[]
            {
                    R.string.mt_pumpsettings_path_main,
                    R.string.mt_pumpsettings_path_sensor,
                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                    R.string.mt_pumpsettings_path_glucose_alerts
            };

    /**
     * One section of the settings screen: a title string, a header drawable and the entries shown
     * under it. In the table every category uses the same header drawable, R.drawable.mt_sample.
     */
    public static class Category {

        public int titleResId;         // mt_pumpsettings_basal
        public int headImageResId;     // mt_sample
        /**
         * Entries keep the order given in CATEGORIES. In the table, each entry with a depends
         * value comes after the checkbox it names, and each ItemList comes after the ItemOneOf its
         * unit is read from.
         */
        public Item[] items;

        /**
         * Stores the array reference as given, without a copy, so the category sees later changes
         * to that array.
         */
        public Category(int titleResId, int headImageResId, Item[] items) {
            this.titleResId     = titleResId;
            this.headImageResId = headImageResId;
            this.items          = items;
        }

    }

    /**
     * Common data of every entry. The concrete subclass is the only thing that tells entry kinds
     * apart, because Item has no kind field, and only subclasses can be created since Item is
     * abstract.
     */
    public abstract static class Item {

        /**
         * Keys in the table are distinct and begin with their category name, for example
         * Bolus.BGUnits. getUnit also uses the key to build its preference name, so two entries
         * with the same unit choices, Bolus.BGUnits and Sensor.BGUnits, still read separate stored
         * values.
         */
        public String key;      // Basal.MaxRate
        /**
         * In the table this is null or one of the three KEY_ constants, so every controlling entry
         * is an ItemCheckbox in the same category.
         */
        public String depends;  // если не null, то Item зависит от значения элемента с этим ключом
        /**
         * A string resource id shown as the entry's caption.
         */
        public int titleResId;  // mt_pumpsettings_basal_max_rate
        /**
         * String resource ids of menu steps in order. Every entry in the table starts with
         * mt_pumpsettings_path_main and has three to five steps; Utilities.MeterOptions has three,
         * and Bolus.Easy and the wizard entries have five.
         */
        public int[] pathResIdList;

        /**
         * Stores all four values by reference; pathResIdList may be an array that other entries
         * share, for example PATH_BOLUS_WIZARD_SETUP.
         */
        public Item(String key, String depends, int titleResId, int[] pathResIdList) {
            this.key         = key;
            this.depends     = depends;
            this.titleResId  = titleResId;
            this.pathResIdList = pathResIdList;
        }

    }

    /** Item - флажок */
    public static class ItemCheckbox extends Item {

        /**
         * Has no fields beyond Item. The three checkboxes named by the KEY_ constants are the ones
         * other entries point to through depends.
         */
        public ItemCheckbox(String key, String depends, int titleResId, int[] pathResIdList) {
            super(key, depends, titleResId, pathResIdList);
        }

    }

    /** Простое текстовое поле с единицами измерения после value (h, U/h) */
    public static class ItemText extends Item {

        /**
         * Several sensor entries pass 0 here, for example Sensor.HiRepeat and
         * Sensor.TransmitterID. Android never assigns 0 as a resource id, so 0 marks an entry with
         * no unit string.
         */
        public int unitResId;   // mt_pumpsettings_unit_uh

        /**
         * Passes the shared fields to Item and keeps the one fixed unit; unlike ItemList, the unit
         * never comes from another entry's stored choice.
         */
        public ItemText(String key, String depends, int titleResId, int[] pathResIdList, int unitResId) {
            super(key, depends, titleResId, pathResIdList);
            this.unitResId = unitResId;
        }

    }

    /** Двойное текстовое поле с единицей измерения после value */
    public static class ItemDoubleText extends Item {

        /**
         * One unit resource serves both values; the only use in the table, Sensor.GlucoseLimits,
         * passes a fixed mg/dL string.
         */
        public int unitResId;   // mt_pumpsettings_unit_mg_dl

        /**
         * Same shape as ItemText's constructor; the entry is marked as having two values only by
         * its class.
         */
        public ItemDoubleText(String key, String depends, int titleResId, int[] pathResIdList, int unitResId) {
            super(key, depends, titleResId, pathResIdList);
            this.unitResId = unitResId;
        }

    }

    /** Флажок + текстовое поле с единицами измерения до и после value */
    public static class ItemCheckboxText extends Item {

        /**
         * Resource shown before the value. Both entries in the table, MeterOptions and
         * RemoteOptions, pass the ID unit here.
         */
        public int unitBeforeResId;  // mt_pumpsettings_unit_id
        /**
         * Both uses in the table pass 0, so neither has a unit string after the value.
         */
        public int unitAfterResId;   // -
        /**
         * Caption of the checkbox itself, kept apart from titleResId, which captions the whole
         * entry.
         */
        public int checkboxTitleResId;   // On

        /**
         * Keeps the three extra ids in the order unitBefore, unitAfter, checkbox title; the table
         * passes positional ints, so swapping two arguments would still compile.
         */
        public ItemCheckboxText(String key, String depends, int titleResId, int[] pathResIdList,
                                   int unitBeforeResId, int unitAfterResId, int checkboxTitleResId) {
            super(key, depends, titleResId, pathResIdList);
            this.unitBeforeResId    = unitBeforeResId;
            this.unitAfterResId     = unitAfterResId;
            this.checkboxTitleResId = checkboxTitleResId;
        }

    }

    /** Текстовое поле с флажком перед value с единицей измерения после value */
    public static class ItemCheckboxDigit extends Item {

        /**
         * Both uses in the table, Bolus.Easy and Utilities.AutoOff, pass 0, so no unit string is
         * shown before the value.
         */
        public int unitBeforeResId;  // -
        /**
         * Bolus.Easy uses units here and Utilities.AutoOff uses hours.
         */
        public int unitAfterResId;   // mt_pumpsettings_unit_units
        /**
         * Bolus.Easy uses the "on set" caption and Utilities.AutoOff the plain "on" caption.
         */
        public int checkboxTitleResId;   // On set

        /**
         * Takes the same parameter list as ItemCheckboxText; only the class tells the two layouts
         * apart.
         */
        public ItemCheckboxDigit(String key, String depends, int titleResId, int[] pathResIdList,
                                 int unitBeforeResId, int unitAfterResId, int checkboxTitleResId) {
            super(key, depends, titleResId, pathResIdList);
            this.unitBeforeResId    = unitBeforeResId;
            this.unitAfterResId     = unitAfterResId;
            this.checkboxTitleResId = checkboxTitleResId;
        }

    }

    /** Два поля с единицами измерения после value */
    public static class ItemDoubleCheckboxText extends Item {

        /**
         * Unit of the first value; Utilities.LowReservoir, the only use in the table, passes the
         * units string.
         */
        public int unitResId1;  // mt_pumpsettings_unit_uc_units
        /**
         * Unit of the second value; Utilities.LowReservoir passes the time string.
         */
        public int unitResId2;  // mt_pumpsettings_unit_time

        /**
         * Stores both unit ids in order; argument 5 goes to the first value and argument 6 to the
         * second.
         */
        public ItemDoubleCheckboxText(String key, String depends, int titleResId, int[] pathResIdList,
                                      int unitResId1, int unitResId2) {
            super(key, depends, titleResId, pathResIdList);
            this.unitResId1 = unitResId1;
            this.unitResId2 = unitResId2;
        }

    }

    /** Список с единицами измерения после value,
     *  единица измерения берётся из выбора другого элемента
     */
    public static class ItemList extends Item {

        /**
         * Each value in the table, Basal.TempType, Bolus.CarbUnits or Bolus.BGUnits, is the key of
         * an ItemOneOf in the same category and one of the keys getUnit knows. A key outside its
         * four cases makes getUnit return 0 whatever is stored.
         */
        public String unitDependsOn;  // ключ элемента, от значения которого зависит единица измерения (см. getUnit)
        /**
         * The table uses 4 for the basal patterns, insulin sensitivity and BG targets, and 6 for
         * carb ratios.
         */
        public int size;     // Сколько полей с значениями отображать

        /**
         * Takes unitDependsOn as a key string instead of a resource id, because the unit is
         * resolved later from the stored choice and not fixed here.
         */
        public ItemList(String key, String depends, int titleResId, int[] pathResIdList,
                        String unitDependsOn, int size) {
            super(key, depends, titleResId, pathResIdList);
            this.unitDependsOn = unitDependsOn;
            this.size          = size;
        }

    }

    /** Список с фиксированной единицей измерения после value */
    public static class ItemListStandart extends Item {

        /**
         * Fixed for the entry; the only use, Basal.StandardRates, shows U/h after every value.
         */
        public int unitResId;    // mt_pumpsettings_unit_uh
        /**
         * Basal.StandardRates uses 6, the same count as the carb ratio list.
         */
        public int size;         // Сколько полей с значениями отображать

        /**
         * Same parameters as ItemList except that a fixed unit resource takes the place of the
         * unitDependsOn key.
         */
        public ItemListStandart(String key, String depends, int titleResId, int[] pathResIdList,
                                int unitResId, int size) {
            super(key, depends, titleResId, pathResIdList);
            this.unitResId = unitResId;
            this.size      = size;
        }

    }

    /** Выбор одной из двух единиц измерения */
    public static class ItemOneOf extends Item {

        /**
         * For all four ItemOneOf entries, getUnit returns this same resource when the stored
         * choice is 1. A change here therefore has to be matched in getUnit's first case, or lists
         * that depend on this entry will show another unit than the one offered.
         */
        public int unitResId1;
        /**
         * getUnit returns this resource for a stored choice of 2, for example mmol/L for
         * Bolus.BGUnits, so it has to match getUnit's second case in the same way.
         */
        public int unitResId2;

        /**
         * Keeps the two unit ids in the order offered, and that order defines which choice is 1
         * and which is 2.
         */
        public ItemOneOf(String key, String depends, int titleResId, int[] pathResIdList, int unitResId1, int unitResId2) {
            super(key, depends, titleResId, pathResIdList);
            this.unitResId1 = unitResId1;
            this.unitResId2 = unitResId2;
        }

    }

    /** Список с выбором */
    public static class ItemSelect extends Item {

        /**
         * Options keep their array order; Utilities.AlertType lists three beep lengths and then
         * vibrate.
         */
        public SelectOption[] options;

        /**
         * Stores the options array by reference, like the other array arguments.
         */
        public ItemSelect(String key, String depends, int titleResId, int[] pathResIdList, SelectOption[] options) {
            super(key, depends, titleResId, pathResIdList);
            this.options = options;
        }

    }

    /**
     * One choice of an ItemSelect. The key is a literal string that does not change with the
     * display language, while titleResId gives the caption in the current language.
     */
    public static class SelectOption {

        public String key;
        public int    titleResId;

        /**
         * Stores the key string and the caption resource as given.
         */
        public SelectOption(String key, int titleResId) {
            this.key = key;
            this.titleResId = titleResId;
        }

    }


    /**
     * Built once when the class is initialized, after the KEY_ and PATH_ constants above it. The
     * categories come in the order basal, bolus, sensor, utilities. The array and its nested
     * arrays are public and mutable, so any change is seen by every reader for the rest of the
     * process. When adding an entry with depends or unitDependsOn, put it after the entry it names
     * and use a key that getUnit handles.
     */
    public static final Category[] CATEGORIES =
            {
                    new Category(
                            R.string.mt_pumpsettings_basal,
                            R.drawable.mt_sample,
                            new Item[]
                                    {
                                            new ItemText(
                                                    "Basal.MaxRate",
                                                    null,
                                                    R.string.mt_pumpsettings_basal_max_rate,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_basal,
                                                                    R.string.mt_pumpsettings_path_basal_setup,
                                                                    R.string.mt_pumpsettings_path_max_basal_rate
                                                            },
                                                    R.string.mt_pumpsettings_unit_uh
                                            ),

                                            new ItemListStandart(
                                                    "Basal.StandardRates",
                                                    null,
                                                    R.string.mt_pumpsettings_basal_standard_rates,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_basal,
                                                                    R.string.mt_pumpsettings_path_basal_setup,
                                                                    R.string.mt_pumpsettings_path_set_edit_basal
                                                            },
                                                    R.string.mt_pumpsettings_unit_uh,
                                                    6
                                            ),

                                            new ItemOneOf(
                                                    "Basal.TempType",
                                                    null,
                                                    R.string.mt_pumpsettings_basal_temp_type,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_basal,
                                                                    R.string.mt_pumpsettings_path_basal_setup,
                                                                    R.string.mt_pumpsettings_path_temp_basal_type
                                                            },
                                                    R.string.mt_pumpsettings_unit_uh,
                                                    R.string.mt_pumpsettings_unit_perc_bolus
                                            ),

                                            new ItemCheckbox(
                                                    KEY_BASAL_PATTERNS,
                                                    null,
                                                    R.string.mt_pumpsettings_basal_patterns,
                                                    PATH_BASAL_PATTERNS
                                            ),

                                            new ItemList(
                                                    "Basal.PatternsA",
                                                    KEY_BASAL_PATTERNS,
                                                    R.string.mt_pumpsettings_basal_pattern_a,
                                                    PATH_BASAL_PATTERNS,
                                                    "Basal.TempType",
                                                    4
                                            ),

                                            new ItemList(
                                                    "Basal.PatternsB",
                                                    KEY_BASAL_PATTERNS,
                                                    R.string.mt_pumpsettings_basal_pattern_b,
                                                    PATH_BASAL_PATTERNS,
                                                    "Basal.TempType",
                                                    4
                                            ),
                                    }
                    ),

                    new Category(
                            R.string.mt_pumpsettings_bolus,
                            R.drawable.mt_sample,
                            new Item[]
                                    {
                                            new ItemText(
                                                    "Bolus.Max",
                                                    null,
                                                    R.string.mt_pumpsettings_bolus_max,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_bolus,
                                                                    R.string.mt_pumpsettings_path_bolus_setup,
                                                                    R.string.mt_pumpsettings_path_max_bolus
                                                            },
                                                    R.string.mt_pumpsettings_unit_units
                                            ),

                                            new ItemCheckboxDigit(
                                                    "Bolus.Easy",
                                                    null,
                                                    R.string.mt_pumpsettings_bolus_easy,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_bolus,
                                                                    R.string.mt_pumpsettings_path_bolus_setup,
                                                                    R.string.mt_pumpsettings_path_easy_bolus,
                                                                    R.string.mt_pumpsettings_path_on_set,
                                                            },
                                                    0,
                                                    R.string.mt_pumpsettings_unit_units,
                                                    R.string.mt_pumpsettings_checkbox_on_set
                                            ),

                                            new ItemCheckbox(
                                                    "Bolus.DualSquareOption",
                                                    null,
                                                    R.string.mt_pumpsettings_bolus_dual_square_option,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_bolus,
                                                                    R.string.mt_pumpsettings_path_bolus_setup,
                                                                    R.string.mt_pumpsettings_path_dual_square_bolus
                                                            }
                                            ),

                                            new ItemCheckbox(
                                                    "Bolus.BGReminder",
                                                    null,
                                                    R.string.mt_pumpsettings_bolus_bg_reminder,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_bolus,
                                                                    R.string.mt_pumpsettings_path_bolus_setup,
                                                                    R.string.mt_pumpsettings_path_bg_reminder
                                                            }
                                            ),

                                            new ItemCheckbox(
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    null,
                                                    R.string.mt_pumpsettings_bolus_wizard_setup,
                                                    PATH_BOLUS_WIZARD_SETUP
                                            ),

                                            new ItemText(
                                                    "Bolus.ActiveInsulinTime",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_active_insulin_time,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_unit_hrs
                                            ),

                                            new ItemOneOf(
                                                    "Bolus.CarbUnits",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_carb_units,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_unit_grams,
                                                    R.string.mt_pumpsettings_unit_exch
                                            ),

                                            new ItemList(
                                                    "Bolus.CarbRatios",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_carb_ratios,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    "Bolus.CarbUnits",
                                                    6
                                            ),

                                            new ItemOneOf(
                                                    "Bolus.BGUnits",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_bg_units,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_unit_mg_dl,
                                                    R.string.mt_pumpsettings_unit_mmol_l
                                            ),

                                            new ItemList(
                                                    "Bolus.InsulinSensitivity",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_insulin_sensitivity,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    "Bolus.BGUnits",
                                                    4
                                            ),

                                            new ItemList(
                                                    "Bolus.BGTargets",
                                                    KEY_BOLUS_WIZARD_SETUP,
                                                    R.string.mt_pumpsettings_bolus_bg_targets,
                                                    PATH_BOLUS_WIZARD_SETUP,
                                                    "Bolus.BGUnits",
                                                    4
                                            ),
                                    }
                    ),

                    new Category(
                            R.string.mt_pumpsettings_sensor,
                            R.drawable.mt_sample,
                            new Item[]
                                    {
                                            new ItemCheckbox(
                                                    "Sensor.Sensor",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_sensor,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_sensor_sensor
                                                            }
                                            ),

                                            new ItemCheckbox(
                                                    KEY_SENSOR_GLUCOSE_ALERTS,
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_glucose_alerts,
                                                    PATH_SENSOR_GLUCOSE_ALERTS
                                            ),

                                            new ItemDoubleText(
                                                    "Sensor.GlucoseLimits",
                                                    KEY_SENSOR_GLUCOSE_ALERTS,
                                                    R.string.mt_pumpsettings_sensor_glucose_limits,
                                                    PATH_SENSOR_GLUCOSE_ALERTS,
                                                    R.string.mt_pumpsettings_unit_mg_dl
                                            ),

                                            new ItemText(
                                                    "Sensor.HiRepeat",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_hi_repeat,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_hi_repeat
                                                            },
                                                    0
                                            ),

                                            new ItemText(
                                                    "Sensor.LoRepeat",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_lo_repeat,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_lo_repeat
                                                            },
                                                    0
                                            ),

                                            new ItemText(
                                                    "Sensor.CalRepeat",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_cal_repeat,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_cal_repeat
                                                            },
                                                    0
                                            ),

                                            new ItemText(
                                                    "Sensor.CalReminder",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_cal_reminder,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_cal_reminder
                                                            },
                                                    0
                                            ),

                                            new ItemOneOf(
                                                    "Sensor.BGUnits",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_bg_units,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_bg_units
                                                            },
                                                    R.string.mt_pumpsettings_unit_mg_dl,
                                                    R.string.mt_pumpsettings_unit_mmol_l
                                            ),

                                            new ItemText(
                                                    "Sensor.TransmitterID",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_transmitter_id,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_transmitter_id
                                                            },
                                                    0
                                            ),

                                            new ItemText(
                                                    "Sensor.WeakSignal",
                                                    null,
                                                    R.string.mt_pumpsettings_sensor_weak_signal,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_sensor,
                                                                    R.string.mt_pumpsettings_path_sensor_edit_settings,
                                                                    R.string.mt_pumpsettings_path_weak_signal
                                                            },
                                                    0
                                            ),
                                    }
                    ),

                    new Category(
                            R.string.mt_pumpsettings_utilities,
                            R.drawable.mt_sample,
                            new Item[]
                                    {
                                            new ItemSelect(
                                                    "Utilities.AlertType",
                                                    null,
                                                    R.string.mt_pumpsettings_utilities_alert_type,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_utilities,
                                                                    R.string.mt_pumpsettings_path_alarm,
                                                                    R.string.mt_pumpsettings_path_alert_type
                                                            },
                                                    new SelectOption[]
                                                            {
                                                                    new SelectOption("Beep Long",    R.string.mt_pumpsettings_option_beep_long),
                                                                    new SelectOption("Beep Medium",  R.string.mt_pumpsettings_option_beep_medium),
                                                                    new SelectOption("Beep Short",   R.string.mt_pumpsettings_option_beep_short),
                                                                    new SelectOption("Vibrate",      R.string.mt_pumpsettings_option_vibrate)
                                                            }
                                            ),

                                            new ItemCheckboxDigit(
                                                    "Utilities.AutoOff",
                                                    null,
                                                    R.string.mt_pumpsettings_utilities_auto_off,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_utilities,
                                                                    R.string.mt_pumpsettings_path_alarm,
                                                                    R.string.mt_pumpsettings_path_auto_off
                                                            },
                                                    0,
                                                    R.string.mt_pumpsettings_unit_hrs,
                                                    R.string.mt_pumpsettings_checkbox_on
                                            ),

                                            new ItemDoubleCheckboxText(
                                                    "Utilities.LowReservoir",
                                                    null,
                                                    R.string.mt_pumpsettings_utilities_low_reservoir,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_utilities,
                                                                    R.string.mt_pumpsettings_path_alarm,
                                                                    R.string.mt_pumpsettings_path_low_resv_warning
                                                            },
                                                    R.string.mt_pumpsettings_unit_uc_units,
                                                    R.string.mt_pumpsettings_unit_time
                                            ),

                                            new ItemCheckboxText(
                                                    "Utilities.MeterOptions",
                                                    null,
                                                    R.string.mt_pumpsettings_utilities_meter_options,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_utilities,
                                                                    R.string.mt_pumpsettings_path_meter_options
                                                            },
                                                    R.string.mt_pumpsettings_unit_id,
                                                    0,
                                                    R.string.mt_pumpsettings_checkbox_on
                                            ),

                                            new ItemCheckboxText(
                                                    "Utilities.RemoteOptions",
                                                    null,
                                                    R.string.mt_pumpsettings_utilities_remote_options,
                                                    new int[]
                                                            {
                                                                    R.string.mt_pumpsettings_path_main,
                                                                    R.string.mt_pumpsettings_path_utilities,
                                                                    R.string.mt_pumpsettings_path_remote_options
                                                            },
                                                    R.string.mt_pumpsettings_unit_id,
                                                    0,
                                                    R.string.mt_pumpsettings_checkbox_on
                                            ),
                                    }
                    ),
            };

    /**
     * Resolves the unit of an ItemOneOf from its stored choice. It is called with the key of the
     * ItemOneOf itself, which is the value of ItemList.unitDependsOn, not the list's own key.
     * Example: if "PumpSettings.Bolus.BGUnits" holds 2, the result is mt_pumpsettings_unit_mmol_l.
     * If nothing is stored, or the key is not one of the four handled here, the result is 0.
     */
    public static int getUnit(String itemKey) {
        // Stays 0 unless a case and a key both match, so 0 is the "no unit" result callers get.
        int unit = 0;

        // Reads shared preferences on every call, with no caching, so a newly stored choice shows
        // up on the next call. The name is "PumpSettings." followed by the key, and the default 0
        // falls outside both cases.
        SharedPreferences preferences = Preferences.getPreferences(App.self);
        // 1 - первая единица измерения, 2 - вторая
        int unitType = preferences.getInt("PumpSettings." + itemKey, 0);
        // There is no default branch: a stored 0, 3 or negative value leaves unit at 0.
        switch (unitType) {
            case 1:
                // Each branch repeats the pair given to the matching ItemOneOf in CATEGORIES; for
                // choice 1 that is the first unit argument.
                if ("Basal.TempType".equals(itemKey)) {
                    unit = R.string.mt_pumpsettings_unit_uh;
                } else if ("Bolus.CarbUnits".equals(itemKey)) {
                    // First unit of Bolus.CarbUnits, matching the grams argument of that
                    // ItemOneOf.
                    unit = R.string.mt_pumpsettings_unit_grams;
                } else if ("Bolus.BGUnits".equals(itemKey)) {
                    // Bolus.BGUnits and Sensor.BGUnits give the same resource, but each reads its
                    // own preference entry, so they can differ at run time.
                    unit = R.string.mt_pumpsettings_unit_mg_dl;
                } else if ("Sensor.BGUnits".equals(itemKey)) {
                    // Sensor.BGUnits has the same first choice as the bolus BG units, but its
                    // stored value is separate.
                    unit = R.string.mt_pumpsettings_unit_mg_dl;
                }
                // Without this break, a stored 1 would fall through into case 2 and be
                // overwritten, so Basal.TempType would give the percent unit instead of U/h.
                break;

            // Second units, each matching the second unit argument of the same ItemOneOf.
            case 2:
                if ("Basal.TempType".equals(itemKey)) {
                    // Second choice of Basal.TempType, matching the perc_bolus argument of that
                    // ItemOneOf.
                    unit = R.string.mt_pumpsettings_unit_perc_bolus;
                } else if ("Bolus.CarbUnits".equals(itemKey)) {
                    // Second choice of Bolus.CarbUnits, matching the exch argument of that
                    // ItemOneOf.
                    unit = R.string.mt_pumpsettings_unit_exch;
                } else if ("Bolus.BGUnits".equals(itemKey)) {
                    // Second choice of Bolus.BGUnits, the same mmol/L resource that Sensor.BGUnits
                    // uses below.
                    unit = R.string.mt_pumpsettings_unit_mmol_l;
                } else if ("Sensor.BGUnits".equals(itemKey)) {
                    // Second choice of Sensor.BGUnits, read from that entry's own preference name.
                    unit = R.string.mt_pumpsettings_unit_mmol_l;
                }
                // Last case, so this break has no effect now, but it keeps a case added below from
                // running after this one.
                break;
        }
        // Returns a string resource id, or 0 when no unit applies.
        return unit;
    }

}
