/*
 * Runs a step-by-step questionnaire covering age, gender, height and weight, exercise, pregnancy,
 * pump position and further considerations. It maps the answers to one of the prepared entries in
 * SelectorResults and shows that entry with an HTML summary of the answers. Every answer lives in
 * the shared model App.self.infusionSelector: widget listeners write into it, the restore methods
 * push it back into the widgets on each onResume, and onStop saves it as JSON under the preference
 * key "infusionSelector". After each change updateVisibility recomputes which later sections are
 * covered by grey overlays and whether the calculate button is enabled, so the questions unlock in
 * a fixed order. The clear menu item swaps in a fresh model and replays the restore methods with
 * clearPerformed set, so the radio-group listeners reset their icons instead of storing answers.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSelector;
import com.pririrex.diabetes.mymedtronicconnect.models.SelectorResults;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.pririrex.diabetes.mymedtronicconnect.widget.SegmentedGroup;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Every helper here works on views bound in onCreate, and all answers are read from and written to
 * App.self.infusionSelector rather than to fields of this class. The bmi field is the one derived
 * value kept locally. It is recomputed from the model whenever restoreBmi runs.
 */
public class InfusionSelectorActivity extends BaseActivity {

    /**
     * Unit factors for switching between the US and metric inputs. Twelve inches per foot and 2.54
     * cm per inch are exact. The 2.2046 pounds-per-kilogram factor is rounded, and every converted
     * value is also passed through Math.round before it is stored.
     */
    protected final static int INCHES_PER_FOOT = 12;
    protected final static double CM_PER_INCH = 2.54;
    protected final static double POUNDS_PER_KG = 2.2046;
    /**
     * BMI cutoff. A value above 24.99 shows the high-BMI note in calculateBmi and picks the upper
     * block of three entries in every non-toddler rule of calculateResult. A value of 24.99 or
     * below counts as normal.
     */
    protected final static double MAX_NORMAL_BMI = 24.99;

    /**
     * Editor of the app preferences, created once in onCreate. The clear action and onStop reuse
     * it to write the "infusionSelector" entry, and apply() commits those writes asynchronously.
     */
    protected SharedPreferences.Editor editor;

    protected ScrollView scrollView;
    protected TextView infoTextView;

    /**
     * Each section has a status icon of this kind, switched by its listener between
     * mt_selector_checked and mt_selector_unchecked to show whether the section is answered.
     */
    protected ImageView selectorAgeStatus;
    protected TextView selectorAgeResult;
    protected SegmentedGroup selectorAgeSegment;
    protected RadioButton selectorAgeToddler;
    protected RadioButton selectorAgeTeen;
    protected RadioButton selectorAgeAdult;

    protected ImageView selectorGenderStatus;
    protected SegmentedGroup selectorGenderSegment;
    protected RadioButton selectorGenderMale;
    protected RadioButton selectorGenderFemale;

    protected ImageView selectorBmiStatus;
    protected TextView selectorBmiResult;
    protected ViewGroup selectorBmiHeightUSView;
    protected ViewGroup selectorBmiWeightUSView;
    protected ViewGroup selectorBmiHeightMetricView;
    protected ViewGroup selectorBmiWeightMetricView;
    protected EditText selectorBmiHeightFt;
    protected EditText selectorBmiHeightIn;
    protected EditText selectorBmiHeightCm;
    protected EditText selectorBmiWeightLb;
    protected EditText selectorBmiWeightKg;
    protected Switch selectorBmiType;

    protected ImageView selectorExerciseStatus;
    protected SegmentedGroup selectorExerciseSegment;
    protected RadioButton selectorExerciseActive;
    protected RadioButton selectorExerciseLessActive;

    protected ImageView selectorPregnantStatus;
    /**
     * Container for the in/past sub-question. The pregnancy listener shows it only while "yes" is
     * picked.
     */
    protected ViewGroup selectorPregnantYesView;
    protected SegmentedGroup selectorPregnantSegment;
    protected SegmentedGroup selectorPregnantYesSegment;
    protected RadioButton selectorPregnantYes;
    protected RadioButton selectorPregnantNo;
    protected RadioButton selectorPregnantYesIn;
    protected RadioButton selectorPregnantYesPast;

    protected ImageView selectorPumpStatus;
    protected SegmentedGroup selectorPumpSegment;
    protected RadioButton selectorPumpClose;
    protected RadioButton selectorPumpAway;
    protected RadioButton selectorPumpDontKnow;

    protected ImageView selectorOtherStatus;
    /**
     * The seven checkboxes map in order to otherPositions[0] to [6]: AbentCannula, Struggle,
     * PlasticCannula, ExcessiveBuild, MuscularBuild, HeavySet and None. checkBoxListener keeps
     * None exclusive of the other six.
     */
    protected CheckBox selectorOtherAbentCannula;
    protected CheckBox selectorOtherStruggle;
    protected CheckBox selectorOtherPlasticCannula;
    protected CheckBox selectorOtherExcessiveBuild;
    protected CheckBox selectorOtherMuscularBuild;
    protected CheckBox selectorOtherHeavySet;
    protected CheckBox selectorOtherNone;

    /**
     * Overlays laid over the later sections. updateVisibility makes a section usable by setting
     * its overlay to GONE. While an overlay is visible, its click listener makes it clickable, so
     * taps on it are consumed without effect.
     */
    protected View greyedGender;
    protected View greyedBmi;
    protected View greyedExercise;
    protected View greyedPregnant;
    protected View greyedPump;
    protected View greyedOther;

    /**
     * The calculate panel and the result panel alternate. updateVisibility shows the first and
     * hides the second after any change, and calculateSummary does the reverse once a result is
     * built.
     */
    protected ViewGroup selectorCalculateResultView;
    protected Button selectorCalculateResultButton;
    protected ViewGroup selectorResultView;
    protected ViewGroup selectorResultContainer;
    protected TextView selectorResultYourSummary;

    /**
     * Resource strings read once in onCreate. summaryAge, summaryGender, summaryHeight,
     * summaryWeight and their metric forms are used as String.format templates in
     * calculateSummary, and the others are appended as they are. The finished text is rendered
     * with Html.fromHtml.
     */
    protected String summaryTitle;
    protected String summaryAge;
    protected String summaryAgeToddler;
    protected String summaryAgeTeen;
    protected String summaryAgeAdult;
    /**
     * The Alt age strings are what the age listener shows beside the age question. The plain age
     * strings go into the result summary.
     */
    protected String summaryAgeToddlerAlt;
    protected String summaryAgeTeenAlt;
    protected String summaryAgeAdultAlt;
    protected String summaryGender;
    protected String summaryGenderMale;
    protected String summaryGenderFemale;
    protected String summaryHeight;
    protected String summaryWeight;
    protected String summaryHeightMetric;
    protected String summaryWeightMetric;
    protected String summaryActive;
    protected String summaryLessActive;
    protected String summaryPregnantIn;
    protected String summaryPregnantPast;
    protected String summaryPregnantNot;
    protected String summaryClose;
    protected String summaryAway;
    protected String summaryOtherBent;
    protected String summaryOtherStruggle;
    protected String summaryOtherPlastic;
    protected String summaryOtherExcessive;
    protected String summaryOtherMuscular;
    protected String summaryOtherHeavy;

    /**
     * Last BMI from calculateBmi. A value of 0 means no usable height and weight, and
     * updateVisibility keeps exercise and every later section locked while it is 0. It is not
     * stored in the model; restoreBmi recomputes it from the restored fields.
     */
    protected double bmi = 0;
    /**
     * False while updateBmiVisibility writes model values into the text fields, so the TextWatcher
     * does not recalculate after each single field. It starts false, so typing-triggered
     * calculation only begins after the first fill.
     */
    protected boolean calculateBmiOnTextChanged = false;
    /**
     * Set only for the duration of the clear action's restoreData call. While it is true, each
     * radio-group listener resets its icon instead of storing the checked id.
     */
    protected boolean clearPerformed = false;
    /**
     * Both are replaced on every calculation: the summary in calculateSummary and the results in
     * calculateResult. onDestroy drops the results reference.
     */
    protected StringBuilder summaryInfo = null;
    protected SelectorResults selectorResults = null;

    /**
     * Binds every view, caches the summary strings and attaches the listeners. Answers are not
     * pushed into the widgets here; that happens in onResume through restoreData, which fires the
     * listeners registered below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_infusion_selector);

        // One editor serves the clear action and onStop, so both write through the same object.
        editor = Preferences.getPreferences(InfusionSelectorActivity.this).edit();

        scrollView = (ScrollView) findViewById(R.id.selector_scroll_view);

        // Each overlay gets a listener that does nothing. Setting it makes the overlay clickable,
        // so a tap landing on a locked section is absorbed.
        greyedGender = findViewById(R.id.selector_gender_disabled);
        greyedGender.setOnClickListener(greyedViewListener);
        greyedBmi = findViewById(R.id.selector_bmi_disabled);
        greyedBmi.setOnClickListener(greyedViewListener);
        greyedExercise = findViewById(R.id.selector_exercise_disabled);
        greyedExercise.setOnClickListener(greyedViewListener);
        greyedPregnant = findViewById(R.id.selector_pregnant_disabled);
        greyedPregnant.setOnClickListener(greyedViewListener);
        greyedPump = findViewById(R.id.selector_pump_disabled);
        greyedPump.setOnClickListener(greyedViewListener);
        greyedOther = findViewById(R.id.selector_other_disabled);
        greyedOther.setOnClickListener(greyedViewListener);

        infoTextView = (TextView) findViewById(R.id.selector_info_link);

        selectorAgeStatus = (ImageView) findViewById(R.id.selector_age_status);
        selectorAgeResult = (TextView) findViewById(R.id.selector_age_result);
        selectorAgeSegment = (SegmentedGroup) findViewById(R.id.selector_segment_age);
        selectorAgeToddler = (RadioButton) findViewById(R.id.selector_age_toddler);
        selectorAgeTeen = (RadioButton) findViewById(R.id.selector_age_teen);
        selectorAgeAdult = (RadioButton) findViewById(R.id.selector_age_adult);

        selectorGenderStatus = (ImageView) findViewById(R.id.selector_gender_status);
        selectorGenderSegment = (SegmentedGroup) findViewById(R.id.selector_segment_gender);
        selectorGenderMale = (RadioButton) findViewById(R.id.selector_gender_male);
        selectorGenderFemale = (RadioButton) findViewById(R.id.selector_gender_female);

        selectorBmiStatus = (ImageView) findViewById(R.id.selector_bmi_status);
        selectorBmiResult = (TextView) findViewById(R.id.selector_bmi_result);
        selectorBmiHeightUSView = (ViewGroup) findViewById(R.id.selector_height_us_view);
        selectorBmiWeightUSView = (ViewGroup) findViewById(R.id.selector_weight_us_view);
        selectorBmiHeightMetricView = (ViewGroup) findViewById(R.id.selector_height_metric_view);
        selectorBmiWeightMetricView = (ViewGroup) findViewById(R.id.selector_weight_metric_view);
        selectorBmiHeightFt = (EditText) findViewById(R.id.selector_height_ft);
        selectorBmiHeightIn = (EditText) findViewById(R.id.selector_height_in);
        selectorBmiHeightCm = (EditText) findViewById(R.id.selector_height_cm);
        selectorBmiWeightLb = (EditText) findViewById(R.id.selector_weight_lb);
        selectorBmiWeightKg = (EditText) findViewById(R.id.selector_weight_kg);
        // Checked means US units (feet, inches, pounds), unchecked means metric. The same boolean
        // is passed as isUS throughout the BMI code.
        selectorBmiType = (Switch) findViewById(R.id.selector_bmi_type);

        selectorExerciseStatus= (ImageView) findViewById(R.id.selector_exercise_status);
        selectorExerciseSegment = (SegmentedGroup) findViewById(R.id.selector_segment_exercise);
        selectorExerciseActive = (RadioButton) findViewById(R.id.selector_exercise_active);
        selectorExerciseLessActive = (RadioButton) findViewById(R.id.selector_exercise_less_active);

        selectorPregnantStatus = (ImageView) findViewById(R.id.selector_pregnant_status);
        selectorPregnantYesView = (ViewGroup) findViewById(R.id.selector_pregnant_yes_view);
        selectorPregnantSegment = (SegmentedGroup) findViewById(R.id.selector_segment_pregnant);
        selectorPregnantYesSegment = (SegmentedGroup) findViewById(R.id.selector_segment_pregnant_yes);
        selectorPregnantYes = (RadioButton) findViewById(R.id.selector_pregnant_yes);
        selectorPregnantNo = (RadioButton) findViewById(R.id.selector_pregnant_no);
        selectorPregnantYesIn = (RadioButton) findViewById(R.id.selector_pregnant_yes_in);
        selectorPregnantYesPast = (RadioButton) findViewById(R.id.selector_pregnant_yes_past);

        selectorPumpStatus= (ImageView) findViewById(R.id.selector_pump_status);
        selectorPumpSegment = (SegmentedGroup) findViewById(R.id.selector_segment_pump);
        selectorPumpClose = (RadioButton) findViewById(R.id.selector_pump_close);
        selectorPumpAway = (RadioButton) findViewById(R.id.selector_pump_away);
        selectorPumpDontKnow = (RadioButton) findViewById(R.id.selector_pump_dont_know);

        selectorOtherStatus= (ImageView) findViewById(R.id.selector_other_status);
        selectorOtherAbentCannula = (CheckBox) findViewById(R.id.selector_other_abent_cannula);
        selectorOtherStruggle = (CheckBox) findViewById(R.id.selector_other_struggle);
        selectorOtherPlasticCannula = (CheckBox) findViewById(R.id.selector_other_plastic_cannula);
        selectorOtherExcessiveBuild = (CheckBox) findViewById(R.id.selector_other_excessive_build);
        selectorOtherMuscularBuild = (CheckBox) findViewById(R.id.selector_other_muscular_build);
        selectorOtherHeavySet = (CheckBox) findViewById(R.id.selector_other_heavy_set);
        selectorOtherNone = (CheckBox) findViewById(R.id.selector_other_none);

        selectorCalculateResultView = (ViewGroup) findViewById(R.id.selector_complete_view);
        selectorCalculateResultButton = (Button) findViewById(R.id.selector_button_complete);

        selectorResultView = (ViewGroup) findViewById(R.id.selector_result_view);
        selectorResultContainer = (ViewGroup) findViewById(R.id.selector_result_container);
        selectorResultYourSummary = (TextView) findViewById(R.id.selector_result_summary);

        // Fetched once because calculateSummary runs on every calculation and needs them all.
        summaryTitle = getResources().getString(R.string.mt_infusion_selector_result_summary_title);
        summaryAge = getResources().getString(R.string.mt_infusion_selector_result_summary_age);
        summaryAgeToddler = getResources().getString(R.string.mt_infusion_selector_age_toddler);
        summaryAgeTeen = getResources().getString(R.string.mt_infusion_selector_age_teen);
        summaryAgeAdult = getResources().getString(R.string.mt_infusion_selector_age_adult);
        summaryAgeToddlerAlt = getResources().getString(R.string.mt_infusion_selector_age_toddler_alt);
        summaryAgeTeenAlt = getResources().getString(R.string.mt_infusion_selector_age_teen_alt);
        summaryAgeAdultAlt = getResources().getString(R.string.mt_infusion_selector_age_adult_alt);
        summaryGender = getResources().getString(R.string.mt_infusion_selector_result_summary_gender);
        summaryGenderMale = getResources().getString(R.string.mt_infusion_selector_gender_male);
        summaryGenderFemale = getResources().getString(R.string.mt_infusion_selector_gender_female);
        summaryHeight = getResources().getString(R.string.mt_infusion_selector_result_summary_height);
        summaryWeight = getResources().getString(R.string.mt_infusion_selector_result_summary_weight);
        summaryHeightMetric = getResources().getString(R.string.mt_infusion_selector_result_summary_height_metric);
        summaryWeightMetric = getResources().getString(R.string.mt_infusion_selector_result_summary_weight_metric);
        summaryActive = getResources().getString(R.string.mt_infusion_selector_result_summary_exercise_active);
        summaryLessActive = getResources().getString(R.string.mt_infusion_selector_result_summary_exercise_less_active);
        summaryPregnantIn = getResources().getString(R.string.mt_infusion_selector_result_summary_pregnant_in);
        summaryPregnantPast = getResources().getString(R.string.mt_infusion_selector_result_summary_pregnant_past);
        summaryPregnantNot = getResources().getString(R.string.mt_infusion_selector_result_summary_pregnant_not);
        summaryClose = getResources().getString(R.string.mt_infusion_selector_result_summary_pump_close);
        summaryAway = getResources().getString(R.string.mt_infusion_selector_result_summary_pump_away);
        summaryOtherBent = getResources().getString(R.string.mt_infusion_selector_result_summary_bent_cannula);
        summaryOtherStruggle = getResources().getString(R.string.mt_infusion_selector_result_summary_struggle);
        summaryOtherPlastic = getResources().getString(R.string.mt_infusion_selector_result_summary_plastic_cannula);
        summaryOtherExcessive = getResources().getString(R.string.mt_infusion_selector_result_summary_excessive_build);
        summaryOtherMuscular = getResources().getString(R.string.mt_infusion_selector_result_summary_muscular_build);
        summaryOtherHeavy = getResources().getString(R.string.mt_infusion_selector_result_summary_heavy_set);

        // Opens the address held in the info-link string resource with ACTION_VIEW, leaving the
        // choice of app to the device.
        infoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.mt_infusion_selector_info_link))));
            }
        });

        // Stores the chosen age band, ticks the status icon and shows the matching Alt text. With
        // clearPerformed set, it only blanks the text and unticks the icon. An id of -1, which
        // RadioGroup reports after clearCheck, matches no case and leaves the model alone.
        selectorAgeSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_age_toddler:
                            App.self.infusionSelector.agePosition = InfusionSelector.AGE_TODDLER;
                            selectorAgeStatus.setImageResource(R.drawable.mt_selector_checked);
                            selectorAgeResult.setText(summaryAgeToddlerAlt);
                            break;
                        case R.id.selector_age_teen:
                            App.self.infusionSelector.agePosition = InfusionSelector.AGE_TEEN;
                            selectorAgeStatus.setImageResource(R.drawable.mt_selector_checked);
                            selectorAgeResult.setText(summaryAgeTeenAlt);
                            break;
                        case R.id.selector_age_adult:
                            App.self.infusionSelector.agePosition = InfusionSelector.AGE_ADULT;
                            selectorAgeStatus.setImageResource(R.drawable.mt_selector_checked);
                            selectorAgeResult.setText(summaryAgeAdultAlt);
                            break;
                    }
                } else {
                    // Clear branch: the model was already replaced, so only the widgets need
                    // resetting here.
                    selectorAgeResult.setText("");
                    selectorAgeStatus.setImageResource(R.drawable.mt_selector_unchecked);
                }
                // Runs on both branches, so section locks follow every age change, including a
                // reset.
                updateVisibility();
                // Makes onPrepareOptionsMenu run again, so Clear becomes enabled as soon as an age
                // exists.
                supportInvalidateOptionsMenu();
            }
        });

        // Same pattern as the age listener. Switching to male does not erase pregnancy answers,
        // but updateVisibility, calculateResult and calculateSummary only read them when
        // genderPosition is GENDER_FEMALE.
        selectorGenderSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_gender_male:
                            App.self.infusionSelector.genderPosition = InfusionSelector.GENDER_MALE;
                            selectorGenderStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                        case R.id.selector_gender_female:
                            App.self.infusionSelector.genderPosition = InfusionSelector.GENDER_FEMALE;
                            selectorGenderStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                    }
                } else {
                    selectorGenderStatus.setImageResource(R.drawable.mt_selector_unchecked);
                }
                updateVisibility();
            }
        });

        // Switches the visible inputs between US and metric. The flag goes into the model because
        // the TextWatcher and restoreBmi read the unit from there. The fields are filled with the
        // converted values calculateBmi stored earlier, and bmi keeps its previous value until the
        // next edit.
        selectorBmiType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.self.infusionSelector.bmiUS = isChecked;
                updateBmiVisibility(isChecked);
                updateVisibility();
            }
        });

        // One shared watcher on all five fields recalculates BMI on each edit, using the unit
        // currently stored in the model.
        selectorBmiHeightFt.addTextChangedListener(textWatcher);
        selectorBmiHeightIn.addTextChangedListener(textWatcher);
        selectorBmiHeightCm.addTextChangedListener(textWatcher);
        selectorBmiWeightLb.addTextChangedListener(textWatcher);
        selectorBmiWeightKg.addTextChangedListener(textWatcher);

        // Same pattern as age. Exercise gates the later sections and, in calculateResult, decides
        // the entry only when none of the earlier rules matched.
        selectorExerciseSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_exercise_less_active:
                            App.self.infusionSelector.exercisePosition = InfusionSelector.LESS_ACTIVE;
                            selectorExerciseStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                        case R.id.selector_exercise_active:
                            App.self.infusionSelector.exercisePosition = InfusionSelector.ACTIVE;
                            selectorExerciseStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                    }
                } else {
                    selectorExerciseStatus.setImageResource(R.drawable.mt_selector_unchecked);
                }
                updateVisibility();
            }
        });

        // Choosing yes reveals the in/past sub-question and ticks the icon only if a sub-answer
        // already exists. Choosing no hides the sub-question and ticks the icon.
        // pregnantPositionSecondary is kept when switching to no, but every reader tests
        // PREGNANT_YES before looking at it.
        selectorPregnantSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_pregnant_yes:
                            App.self.infusionSelector.pregnantPosition = InfusionSelector.PREGNANT_YES;
                            if (App.self.infusionSelector.pregnantPositionSecondary == InfusionSelector.EMPTY_VALUE) {
                                selectorPregnantStatus.setImageResource(R.drawable.mt_selector_unchecked);
                            } else {
                                selectorPregnantStatus.setImageResource(R.drawable.mt_selector_checked);
                            }
                            selectorPregnantYesView.setVisibility(View.VISIBLE);
                            break;
                        case R.id.selector_pregnant_no:
                            App.self.infusionSelector.pregnantPosition = InfusionSelector.PREGNANT_NO;
                            selectorPregnantStatus.setImageResource(R.drawable.mt_selector_checked);
                            selectorPregnantYesView.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    selectorPregnantStatus.setImageResource(R.drawable.mt_selector_unchecked);
                    // Hiding the sub-question here matters because restorePregnant may clear the
                    // main group during a clear.
                    selectorPregnantYesView.setVisibility(View.GONE);
                }
                updateVisibility();
            }
        });

        // Records whether the pregnancy is current or past, and either choice ticks the shared
        // pregnancy icon. In calculateResult a current pregnancy joins the first non-toddler rule
        // and a past one joins the second.
        selectorPregnantYesSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_pregnant_yes_in:
                            App.self.infusionSelector.pregnantPositionSecondary = InfusionSelector.PREGNANT_YES_IN;
                            selectorPregnantStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                        case R.id.selector_pregnant_yes_past:
                            App.self.infusionSelector.pregnantPositionSecondary = InfusionSelector.PREGNANT_YES_PAST;
                            selectorPregnantStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                    }
                } else {
                    selectorPregnantStatus.setImageResource(R.drawable.mt_selector_unchecked);
                }
                updateVisibility();
            }
        });

        // Records the pump position, and all three answers count as answered. In calculateResult
        // the value picks the offset inside each block of three entries: close 0, away 1, don't
        // know 2.
        selectorPumpSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!clearPerformed) {
                    switch (checkedId) {
                        case R.id.selector_pump_close:
                            App.self.infusionSelector.pumpPosition = InfusionSelector.PUMP_CLOSE;
                            selectorPumpStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                        case R.id.selector_pump_away:
                            App.self.infusionSelector.pumpPosition = InfusionSelector.PUMP_AWAY;
                            selectorPumpStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                        case R.id.selector_pump_dont_know:
                            App.self.infusionSelector.pumpPosition = InfusionSelector.PUMP_DONT_KNOW;
                            selectorPumpStatus.setImageResource(R.drawable.mt_selector_checked);
                            break;
                    }
                } else {
                    selectorPumpStatus.setImageResource(R.drawable.mt_selector_unchecked);
                }
                updateVisibility();
            }
        });

        // All seven boxes share one listener, which tells them apart by view id.
        selectorOtherAbentCannula.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherStruggle.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherPlasticCannula.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherExcessiveBuild.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherMuscularBuild.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherHeavySet.setOnCheckedChangeListener(checkBoxListener);
        selectorOtherNone.setOnCheckedChangeListener(checkBoxListener);

        // Only updateVisibility enables this button, and only once every answer required for the
        // current age and gender exists.
        selectorCalculateResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculateResult();
            }
        });

        // The dialog appears on every onCreate; nothing records that it was seen.
        showIntroDialog();

        // Records one analytics event per creation of the screen.
        FlurryAgent.logEvent("Infusion Selector");
    }

    /**
     * Pushes the model into the widgets each time the screen comes back. This fires the listeners
     * and so rebuilds icons, BMI and section locks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        restoreData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selector_activity, menu);
        return true;
    }

    /**
     * Clear is enabled only when the model exists and holds an age. The check reruns whenever
     * supportInvalidateOptionsMenu is called, from the age listener or from restoreAge.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (App.self.infusionSelector == null || App.self.infusionSelector.agePosition == InfusionSelector.EMPTY_VALUE) {
            updateMenuIcon(menu.findItem(R.id.clear).setEnabled(false));
        } else {
            updateMenuIcon(menu.findItem(R.id.clear).setEnabled(true));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * mutate() gives this item its own drawable state, so the tint does not spread to other users
     * of the same icon resource. Enabled removes the filter. Disabled paints the icon light grey
     * with SRC_IN, which keeps its shape and replaces its colours.
     */
    protected void updateMenuIcon(MenuItem item) {
        Drawable drawable = item.getIcon().mutate();
        if (item.isEnabled()) {
            drawable.setColorFilter(null);
        } else
            drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        item.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so the clear branch reports the tap as handled even when its body throws.
        boolean handled = true;

        switch (item.getItemId()) {
            // Scrolls to the top, replaces the model with a new InfusionSelector and blanks the
            // stored JSON. restoreData then runs with clearPerformed true, so the radio-group
            // listeners reset their icons instead of storing. The flag must be reset afterwards,
            // or later taps would never reach the model. checkBoxListener and the BMI switch
            // listener ignore the flag and copy the widget state into the fresh model.
            case R.id.clear:
                try {
                    // Posted so the scroll runs after the layout changes caused by the reset.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });

                    // With no model there is nothing to reset, and only the scroll happens.
                    if (App.self.infusionSelector != null) {
                        App.self.infusionSelector = null;
                        App.self.infusionSelector = new InfusionSelector();
                        // An empty string replaces the saved JSON. onStop later writes the fresh
                        // model over it.
                        editor.putString("infusionSelector", "");
                        editor.apply();
                        clearPerformed = true;
                        restoreData();
                        clearPerformed = false;
                    }
                } catch (Exception e) {
                }
                break;
            default:
                // Any other item, including the home button enabled in onCreate, goes to the
                // superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Checks the button for the stored age, which fires the age listener. Any other value clears
     * the group, which fires the listener with -1. Setting a button that is already checked fires
     * nothing.
     */
    protected void restoreAge() {
        switch (App.self.infusionSelector.agePosition) {
            case InfusionSelector.AGE_TODDLER:
                selectorAgeToddler.setChecked(true);
                break;
            case InfusionSelector.AGE_TEEN:
                selectorAgeTeen.setChecked(true);
                break;
            case InfusionSelector.AGE_ADULT:
                selectorAgeAdult.setChecked(true);
                break;
            default:
                selectorAgeSegment.clearCheck();
                break;
        }
        // Refreshes the Clear item after a restore, since the age may have changed without a tap.
        supportInvalidateOptionsMenu();
    }

    /**
     * Same approach as restoreAge; an unknown value clears the group.
     */
    protected void restoreGender() {
        switch (App.self.infusionSelector.genderPosition) {
            case InfusionSelector.GENDER_MALE:
                selectorGenderMale.setChecked(true);
                break;
            case InfusionSelector.GENDER_FEMALE:
                selectorGenderFemale.setChecked(true);
                break;
            default:
                selectorGenderSegment.clearCheck();
                break;
        }
    }

    /**
     * The switch listener fires only when the switch changes state, so updateBmiVisibility is also
     * called directly to fill the fields in either case. calculateBmi then recomputes bmi, because
     * the TextWatcher was muted during the fill.
     */
    protected void restoreBmi() {
        selectorBmiType.setChecked(App.self.infusionSelector.bmiUS);
        updateBmiVisibility(App.self.infusionSelector.bmiUS);
        calculateBmi(App.self.infusionSelector.bmiUS);
    }

    /**
     * Same approach as restoreAge for the exercise answer.
     */
    protected void restoreExercise() {
        switch (App.self.infusionSelector.exercisePosition) {
            case InfusionSelector.LESS_ACTIVE:
                selectorExerciseLessActive.setChecked(true);
                break;
            case InfusionSelector.ACTIVE:
                selectorExerciseActive.setChecked(true);
                break;
            default:
                selectorExerciseSegment.clearCheck();
                break;
        }
    }

    /**
     * Yes is checked before the sub-answer, so the yes branch of the pregnancy listener runs first
     * and reveals the sub-question. A yes with no sub-answer clears only the sub-group, and an
     * empty main answer clears both groups.
     */
    protected void restorePregnant() {
        switch (App.self.infusionSelector.pregnantPosition) {
            case InfusionSelector.PREGNANT_YES:
                selectorPregnantYes.setChecked(true);
                switch (App.self.infusionSelector.pregnantPositionSecondary) {
                    case InfusionSelector.PREGNANT_YES_IN:
                        selectorPregnantYesIn.setChecked(true);
                        break;
                    case InfusionSelector.PREGNANT_YES_PAST:
                        selectorPregnantYesPast.setChecked(true);
                        break;
                    default:
                        selectorPregnantYesSegment.clearCheck();
                        break;
                }
                break;
            case InfusionSelector.PREGNANT_NO:
                selectorPregnantNo.setChecked(true);
                break;
            default:
                selectorPregnantSegment.clearCheck();
                selectorPregnantYesSegment.clearCheck();
                break;
        }
    }

    /**
     * Same approach as restoreAge for the three pump answers.
     */
    protected void restorePump() {
        switch (App.self.infusionSelector.pumpPosition) {
            case InfusionSelector.PUMP_CLOSE:
                selectorPumpClose.setChecked(true);
                break;
            case InfusionSelector.PUMP_AWAY:
                selectorPumpAway.setChecked(true);
                break;
            case InfusionSelector.PUMP_DONT_KNOW:
                selectorPumpDontKnow.setChecked(true);
                break;
            default:
                selectorPumpSegment.clearCheck();
                break;
        }
    }

    /**
     * Each setChecked fires checkBoxListener, which writes the same value back. The None slot is
     * applied last, so if it is true it unchecks boxes 0 to 5 and clears their slots too.
     */
    protected void restoreOther() {
        selectorOtherAbentCannula.setChecked(App.self.infusionSelector.otherPositions[0]);
        selectorOtherStruggle.setChecked(App.self.infusionSelector.otherPositions[1]);
        selectorOtherPlasticCannula.setChecked(App.self.infusionSelector.otherPositions[2]);
        selectorOtherExcessiveBuild.setChecked(App.self.infusionSelector.otherPositions[3]);
        selectorOtherMuscularBuild.setChecked(App.self.infusionSelector.otherPositions[4]);
        selectorOtherHeavySet.setChecked(App.self.infusionSelector.otherPositions[5]);
        selectorOtherNone.setChecked(App.self.infusionSelector.otherPositions[6]);
    }

    /**
     * Shows the input rows for the chosen unit and fills them from the model. A value of 0 leaves
     * its field empty, and other values are cast to int, so a stored 72.6 kg appears as 72. Fields
     * of the hidden unit are not touched.
     */
    protected void updateBmiVisibility(boolean isUS) {
        // Muted for the whole fill, because each setText would otherwise fire the TextWatcher and
        // recalculate from a half-filled set of fields.
        calculateBmiOnTextChanged = false;
        if (isUS) {
            selectorBmiHeightUSView.setVisibility(View.VISIBLE);
            selectorBmiWeightUSView.setVisibility(View.VISIBLE);
            selectorBmiHeightMetricView.setVisibility(View.GONE);
            selectorBmiWeightMetricView.setVisibility(View.GONE);
            if (App.self.infusionSelector.bmiHeightFt == 0) {
                selectorBmiHeightFt.setText("");
            } else {
                selectorBmiHeightFt.setText(String.valueOf((int) App.self.infusionSelector.bmiHeightFt));
            }
            if (App.self.infusionSelector.bmiHeightIn == 0) {
                selectorBmiHeightIn.setText("");
            } else {
                selectorBmiHeightIn.setText(String.valueOf((int) App.self.infusionSelector.bmiHeightIn));
            }
            if (App.self.infusionSelector.bmiWeightLb == 0) {
                selectorBmiWeightLb.setText("");
            } else {
                selectorBmiWeightLb.setText(String.valueOf((int) App.self.infusionSelector.bmiWeightLb));
            }
        } else {
            selectorBmiHeightUSView.setVisibility(View.GONE);
            selectorBmiWeightUSView.setVisibility(View.GONE);
            selectorBmiHeightMetricView.setVisibility(View.VISIBLE);
            selectorBmiWeightMetricView.setVisibility(View.VISIBLE);
            if (App.self.infusionSelector.bmiHeightCm == 0) {
                selectorBmiHeightCm.setText("");
            } else {
                selectorBmiHeightCm.setText(String.valueOf((int) App.self.infusionSelector.bmiHeightCm));
            }
            if (App.self.infusionSelector.bmiWeightKg == 0) {
                selectorBmiWeightKg.setText("");
            } else {
                selectorBmiWeightKg.setText(String.valueOf((int) App.self.infusionSelector.bmiWeightKg));
            }
        }
        // Turned back on only after the last field, so the caller decides whether to recompute, as
        // restoreBmi does.
        calculateBmiOnTextChanged = true;
    }

    /**
     * Reads the visible fields, computes bmi, and writes both the entered values and their
     * conversions into the model, so switching units later shows matching numbers. The result text
     * and bmi are reset first, so input without the required positive values leaves bmi at 0. It
     * ends with updateVisibility because bmi gates the exercise section.
     */
    protected void calculateBmi(boolean isUS) {
        bmi = 0;
        selectorBmiResult.setText("");
        if (isUS) {
            try {
                double heightInches;
                double weightPounds;

                double heightFeet = Helper.asDouble(selectorBmiHeightFt.getText().toString().trim(), 0);
                double additionalHeightInches = Helper.asDouble(selectorBmiHeightIn.getText().toString().trim(), 0);
                weightPounds = Helper.asDouble(selectorBmiWeightLb.getText().toString().trim(), 0);
                // Example: 5 ft and 10 in give 5 * 12 + 10 = 70 in.
                heightInches = heightFeet * INCHES_PER_FOOT + additionalHeightInches;

                // Only feet and pounds must be positive, so the inches field may be left blank.
                // Example: 160 lb at 70 in gives 703 * 160 / 4900 ≈ 22.96, which is under 24.99,
                // so no warning is shown.
                if (heightFeet > 0 && weightPounds > 0) {
                    bmi = 703 * weightPounds / Math.pow(heightInches, 2);
                    if (bmi > MAX_NORMAL_BMI)
                        selectorBmiResult.setText(R.string.mt_infusion_selector_bmi_high);
                }

                // Metric equivalents are stored even when bmi stays 0. Example: 160 / 2.2046 ≈
                // 72.57 rounds to 73 kg, and 70 * 2.54 = 177.8 rounds to 178 cm.
                App.self.infusionSelector.bmiWeightKg = Math.round(weightPounds / POUNDS_PER_KG);
                App.self.infusionSelector.bmiHeightCm = Math.round(heightInches * CM_PER_INCH);

                // The US values are stored as read. updateBmiVisibility later shows any that are 0
                // as empty fields.
                App.self.infusionSelector.bmiHeightFt = heightFeet;
                App.self.infusionSelector.bmiHeightIn = additionalHeightInches;
                App.self.infusionSelector.bmiWeightLb = weightPounds;
            } catch (Exception e) {
                Helper.log("InfusionSelectorActivity.calculateBmi(" + isUS + ")");
                bmi = 0;
            }
        } else {
            try {
                double heightMeter;
                double weightKg;

                weightKg = Helper.asDouble(selectorBmiWeightKg.getText().toString().trim(), 0);
                double heightCm = Helper.asDouble(selectorBmiHeightCm.getText().toString().trim(), 0);
                // Example: 182 cm becomes 1.82 m. With 80 kg, bmi = 80 / 3.3124 ≈ 24.15, which is
                // still in the normal range.
                heightMeter = heightCm / 100;

                if (heightCm > 0 && weightKg > 0) {
                    bmi = weightKg / Math.pow(heightMeter, 2);
                    if (bmi > MAX_NORMAL_BMI)
                        selectorBmiResult.setText(R.string.mt_infusion_selector_bmi_high);
                }

                // The metric values are stored as entered, and the US equivalents follow for the
                // other view.
                App.self.infusionSelector.bmiWeightKg = weightKg;
                App.self.infusionSelector.bmiHeightCm = heightCm;

                // The height is rounded to whole inches, then split into feet and the remaining
                // inches. Example: 182 cm = 71.65 in, rounded to 72 in, gives 6 ft 0 in.
                long heightInches = Math.round(heightCm / CM_PER_INCH);
                App.self.infusionSelector.bmiHeightFt = heightInches / INCHES_PER_FOOT;
                App.self.infusionSelector.bmiHeightIn = heightInches % INCHES_PER_FOOT;
                // Example: 80 kg * 2.2046 = 176.37, stored as 176 lb.
                App.self.infusionSelector.bmiWeightLb = Math.round(weightKg * POUNDS_PER_KG);
            } catch (Exception e) {
                Helper.log("InfusionSelectorActivity.calculateBmi(" + isUS + ")");
                bmi = 0;
            }
        }

        // The icon reflects only whether a positive BMI exists, not whether it is above the
        // cutoff.
        if (bmi > 0) {
            selectorBmiStatus.setImageResource(R.drawable.mt_selector_checked);
        } else {
            selectorBmiStatus.setImageResource(R.drawable.mt_selector_unchecked);
        }

        updateVisibility();
    }

    /**
     * Recomputes every lock from the model and bmi, starting from a reset state: result hidden,
     * calculate panel shown, button disabled. As a result, any edit after a calculation hides the
     * old result until the button is pressed again. Each nested step opens the next section only
     * when the answer before it exists.
     */
    protected void updateVisibility() {
        selectorCalculateResultView.setVisibility(View.VISIBLE);
        selectorResultView.setVisibility(View.GONE);
        selectorCalculateResultButton.setEnabled(false);

        // No age yet, so every other section stays locked.
        if (App.self.infusionSelector.agePosition == InfusionSelector.EMPTY_VALUE) {
            greyedGender.setVisibility(View.VISIBLE);
            greyedBmi.setVisibility(View.VISIBLE);
            greyedExercise.setVisibility(View.VISIBLE);
            greyedPregnant.setVisibility(View.VISIBLE);
            greyedPump.setVisibility(View.VISIBLE);
            greyedOther.setVisibility(View.VISIBLE);
        } else {
            // With an age, only gender opens; everything later waits for a gender.
            greyedGender.setVisibility(View.GONE);
            greyedBmi.setVisibility(View.VISIBLE);
            greyedExercise.setVisibility(View.VISIBLE);
            greyedPregnant.setVisibility(View.VISIBLE);
            greyedPump.setVisibility(View.VISIBLE);
            greyedOther.setVisibility(View.VISIBLE);

            // Toddlers skip BMI, exercise, pregnancy and the considerations: the pump section
            // opens right after gender, and a pump answer alone enables the button.
            if (App.self.infusionSelector.agePosition == InfusionSelector.AGE_TODDLER && App.self.infusionSelector.genderPosition != InfusionSelector.EMPTY_VALUE) {
                greyedBmi.setVisibility(View.VISIBLE);
                greyedExercise.setVisibility(View.VISIBLE);
                greyedPregnant.setVisibility(View.VISIBLE);
                greyedPump.setVisibility(View.GONE);
                greyedOther.setVisibility(View.VISIBLE);
                if (App.self.infusionSelector.pumpPosition != InfusionSelector.EMPTY_VALUE) {
                    selectorCalculateResultButton.setEnabled(true);
                }
            } else if (App.self.infusionSelector.agePosition > InfusionSelector.AGE_TODDLER && App.self.infusionSelector.genderPosition != InfusionSelector.EMPTY_VALUE) {
                greyedBmi.setVisibility(View.GONE);
                greyedExercise.setVisibility(View.VISIBLE);
                greyedPregnant.setVisibility(View.VISIBLE);
                greyedPump.setVisibility(View.VISIBLE);
                greyedOther.setVisibility(View.VISIBLE);
                if (bmi > 0) {
                    greyedExercise.setVisibility(View.GONE);
                    greyedPregnant.setVisibility(View.VISIBLE);
                    greyedPump.setVisibility(View.VISIBLE);
                    greyedOther.setVisibility(View.VISIBLE);
                    // After exercise, females must answer pregnancy before the pump section opens,
                    // and a yes also needs its in/past sub-answer. Everyone else goes straight to
                    // the pump section.
                    if (App.self.infusionSelector.exercisePosition != InfusionSelector.EMPTY_VALUE) {
                        if (App.self.infusionSelector.agePosition > InfusionSelector.AGE_TODDLER && App.self.infusionSelector.genderPosition == InfusionSelector.GENDER_FEMALE) {
                            greyedPregnant.setVisibility(View.GONE);
                            greyedPump.setVisibility(View.VISIBLE);
                            greyedOther.setVisibility(View.VISIBLE);
                            if (App.self.infusionSelector.pregnantPosition == InfusionSelector.PREGNANT_NO ||
                                    (App.self.infusionSelector.pregnantPosition == InfusionSelector.PREGNANT_YES && App.self.infusionSelector.pregnantPositionSecondary != InfusionSelector.EMPTY_VALUE)) {
                                greyedPump.setVisibility(View.GONE);
                                greyedOther.setVisibility(View.VISIBLE);
                                // A pump answer opens the considerations. At least one ticked box,
                                // None included, enables the button.
                                if (App.self.infusionSelector.pumpPosition != InfusionSelector.EMPTY_VALUE) {
                                    greyedOther.setVisibility(View.GONE);
                                    if (checkOtherConsiderations()) {
                                        selectorCalculateResultButton.setEnabled(true);
                                    }
                                }
                            }
                        } else {
                            // Non-female path: pregnancy stays locked and the pump section opens
                            // at once.
                            greyedPregnant.setVisibility(View.VISIBLE);
                            greyedPump.setVisibility(View.GONE);
                            greyedOther.setVisibility(View.VISIBLE);
                            if (App.self.infusionSelector.pumpPosition != InfusionSelector.EMPTY_VALUE) {
                                greyedOther.setVisibility(View.GONE);
                                if (checkOtherConsiderations()) {
                                    selectorCalculateResultButton.setEnabled(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one of the entries at indices 0 to 26 of SelectorResults.results and shows it in a
     * freshly inflated card. Rules are tried in order and the first match wins: toddler; current
     * pregnancy or boxes 0, 2, 3; past pregnancy or boxes 4, 5; box 1; then exercise level. Inside
     * each rule the BMI side of 24.99 picks a block of three, and the pump answer picks close,
     * away or don't know within it.
     */
    @SuppressLint("InflateParams")
    protected void calculateResult() {
        if (selectorResults != null) {
            selectorResults = null;
        }

        // A new SelectorResults is built from this activity on each press. If its results array is
        // null, nothing is filled, no summary is built, and the result panel stays hidden.
        selectorResults = new SelectorResults(this);

        // Removing old views first keeps a single result card even after repeated presses. The
        // inflate call passes a null parent, which is what the lint suppression on this method
        // covers.
        selectorResultContainer.removeAllViews();
        View resultView = getLayoutInflater().inflate(R.layout.view_result_view, null);
        TextView selectorResultDeviceTitle = (TextView) resultView.findViewById(R.id.selector_result_device_title);
        TextView selectorResultDeviceAbout = (TextView) resultView.findViewById(R.id.selector_result_device_about);
        ImageView selectorResultDeviceImage = (ImageView) resultView.findViewById(R.id.selector_result_device_image);
        TextView selectorResultDeviceSpecs = (TextView) resultView.findViewById(R.id.selector_result_device_specs);
        TextView selectorResultDeviceAdditional = (TextView) resultView.findViewById(R.id.selector_result_device_specs_alt);

        selectorResultContainer.addView(resultView);

        // -1 marks that no branch picked an entry, and the image is loaded only when one did.
        int imageResId = -1;

        if (selectorResults.results != null) {
            // Toddler
            if (App.self.infusionSelector.agePosition == InfusionSelector.AGE_TODDLER) {
                // Toddlers map straight to indices 0, 1 and 2 by pump answer; BMI and the
                // considerations are not read.
                switch (App.self.infusionSelector.pumpPosition) {
                    case InfusionSelector.PUMP_CLOSE:
                        // Close to pump
                        selectorResultDeviceTitle.setText(selectorResults.results[0].deviceTitle);
                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[0].deviceSummary));
                        imageResId = selectorResults.results[0].deviceImageResId;
                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[0].deviceSpecs));
                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[0].deviceAlt));
                        break;
                    case InfusionSelector.PUMP_AWAY:
                        // Away from pump
                        selectorResultDeviceTitle.setText(selectorResults.results[1].deviceTitle);
                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[1].deviceSummary));
                        imageResId = selectorResults.results[1].deviceImageResId;
                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[1].deviceSpecs));
                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[1].deviceAlt));
                        break;
                    case InfusionSelector.PUMP_DONT_KNOW:
                        // Don't know
                        selectorResultDeviceTitle.setText(selectorResults.results[2].deviceTitle);
                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[2].deviceSummary));
                        imageResId = selectorResults.results[2].deviceImageResId;
                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[2].deviceSpecs));
                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[2].deviceAlt));
                        break;
                }
            } else {

                // Currently pregnant, or bent or plastic cannula, or excessive build
                if (App.self.infusionSelector.genderPosition == InfusionSelector.GENDER_FEMALE && App.self.infusionSelector.pregnantPosition == InfusionSelector.PREGNANT_YES
                        && App.self.infusionSelector.pregnantPositionSecondary == InfusionSelector.PREGNANT_YES_IN
                        || App.self.infusionSelector.otherPositions[0] || App.self.infusionSelector.otherPositions[2] || App.self.infusionSelector.otherPositions[3]) {
                    // The test above groups as (female and currently pregnant) or box 0 or box 2
                    // or box 3, because && binds tighter than ||. Normal BMI uses indices 3, 4, 5,
                    // and above 24.99 uses 6, 7, 8.
                    if (bmi <= MAX_NORMAL_BMI) {
                        switch (App.self.infusionSelector.pumpPosition) {
                            case InfusionSelector.PUMP_CLOSE:
                                // Close to pump
                                selectorResultDeviceTitle.setText(selectorResults.results[3].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[3].deviceSummary));
                                imageResId = selectorResults.results[3].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[3].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[3].deviceAlt));
                                break;
                            case InfusionSelector.PUMP_AWAY:
                                // Away from pump
                                selectorResultDeviceTitle.setText(selectorResults.results[4].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[4].deviceSummary));
                                imageResId = selectorResults.results[4].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[4].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[4].deviceAlt));
                                break;
                            case InfusionSelector.PUMP_DONT_KNOW:
                                // Don't know
                                selectorResultDeviceTitle.setText(selectorResults.results[5].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[5].deviceSummary));
                                imageResId = selectorResults.results[5].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[5].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[5].deviceAlt));
                                break;
                        }
                    } else if (bmi > MAX_NORMAL_BMI) {
                        switch (App.self.infusionSelector.pumpPosition) {
                            case InfusionSelector.PUMP_CLOSE:
                                // Close to pump
                                selectorResultDeviceTitle.setText(selectorResults.results[6].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[6].deviceSummary));
                                imageResId = selectorResults.results[6].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[6].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[6].deviceAlt));
                                break;
                            case InfusionSelector.PUMP_AWAY:
                                // Away from pump
                                selectorResultDeviceTitle.setText(selectorResults.results[7].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[7].deviceSummary));
                                imageResId = selectorResults.results[7].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[7].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[7].deviceAlt));
                                break;
                            case InfusionSelector.PUMP_DONT_KNOW:
                                // Don't know
                                selectorResultDeviceTitle.setText(selectorResults.results[8].deviceTitle);
                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[8].deviceSummary));
                                imageResId = selectorResults.results[8].deviceImageResId;
                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[8].deviceSpecs));
                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[8].deviceAlt));
                                break;
                        }
                    }
                } else {
                    // Past pregnancy, or muscular build, or heavy set
                    if (App.self.infusionSelector.genderPosition == InfusionSelector.GENDER_FEMALE && App.self.infusionSelector.pregnantPosition == InfusionSelector.PREGNANT_YES
                            && App.self.infusionSelector.pregnantPositionSecondary == InfusionSelector.PREGNANT_YES_PAST
                            || App.self.infusionSelector.otherPositions[4] || App.self.infusionSelector.otherPositions[5]) {
                        // Reached only when the first rule failed. It groups as (female and past
                        // pregnancy) or box 4 or box 5. Normal BMI uses 9, 10, 11, and higher uses
                        // 12, 13, 14.
                        if (bmi <= MAX_NORMAL_BMI) {
                            switch (App.self.infusionSelector.pumpPosition) {
                                case InfusionSelector.PUMP_CLOSE:
                                    // Close to pump
                                    selectorResultDeviceTitle.setText(selectorResults.results[9].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[9].deviceSummary));
                                    imageResId = selectorResults.results[9].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[9].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[9].deviceAlt));
                                    break;
                                case InfusionSelector.PUMP_AWAY:
                                    // Away from pump
                                    selectorResultDeviceTitle.setText(selectorResults.results[10].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[10].deviceSummary));
                                    imageResId = selectorResults.results[10].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[10].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[10].deviceAlt));
                                    break;
                                case InfusionSelector.PUMP_DONT_KNOW:
                                    // Don't know
                                    selectorResultDeviceTitle.setText(selectorResults.results[11].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[11].deviceSummary));
                                    imageResId = selectorResults.results[11].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[11].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[11].deviceAlt));
                                    break;
                            }
                        } else if (bmi > MAX_NORMAL_BMI) {
                            switch (App.self.infusionSelector.pumpPosition) {
                                case InfusionSelector.PUMP_CLOSE:
                                    // Close to pump
                                    selectorResultDeviceTitle.setText(selectorResults.results[12].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[12].deviceSummary));
                                    imageResId = selectorResults.results[12].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[12].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[12].deviceAlt));
                                    break;
                                case InfusionSelector.PUMP_AWAY:
                                    // Away from pump
                                    selectorResultDeviceTitle.setText(selectorResults.results[13].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[13].deviceSummary));
                                    imageResId = selectorResults.results[13].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[13].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[13].deviceAlt));
                                    break;
                                case InfusionSelector.PUMP_DONT_KNOW:
                                    // Don't know
                                    selectorResultDeviceTitle.setText(selectorResults.results[14].deviceTitle);
                                    selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[14].deviceSummary));
                                    imageResId = selectorResults.results[14].deviceImageResId;
                                    selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[14].deviceSpecs));
                                    selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[14].deviceAlt));
                                    break;
                            }
                        }
                    } else {
                        // Box 1 is the only consideration left that changes the result, and here
                        // the entry also depends on age. A teen uses 15 to 17 for normal BMI or 18
                        // to 20 above the cutoff. An adult uses 21 to 23 or 24 to 26.
                        if (App.self.infusionSelector.otherPositions[1]) {
                            switch (App.self.infusionSelector.agePosition) {
                                case InfusionSelector.AGE_TEEN:
                                    if (bmi <= MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[15].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[15].deviceSummary));
                                                imageResId = selectorResults.results[15].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[15].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[15].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[16].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[16].deviceSummary));
                                                imageResId = selectorResults.results[16].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[16].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[16].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[17].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[17].deviceSummary));
                                                imageResId = selectorResults.results[17].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[17].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[17].deviceAlt));
                                                break;
                                        }
                                    } else if (bmi > MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[18].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[18].deviceSummary));
                                                imageResId = selectorResults.results[18].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[18].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[18].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[19].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[19].deviceSummary));
                                                imageResId = selectorResults.results[19].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[19].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[19].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[20].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[20].deviceSummary));
                                                imageResId = selectorResults.results[20].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[20].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[20].deviceAlt));
                                                break;
                                        }
                                    }
                                    break;
                                case InfusionSelector.AGE_ADULT:
                                    if (bmi <= MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[21].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[21].deviceSummary));
                                                imageResId = selectorResults.results[21].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[21].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[21].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[22].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[22].deviceSummary));
                                                imageResId = selectorResults.results[22].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[22].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[22].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[23].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[23].deviceSummary));
                                                imageResId = selectorResults.results[23].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[23].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[23].deviceAlt));
                                                break;
                                        }
                                    } else if (bmi > MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[24].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[24].deviceSummary));
                                                imageResId = selectorResults.results[24].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[24].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[24].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[25].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[25].deviceSummary));
                                                imageResId = selectorResults.results[25].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[25].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[25].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[26].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[26].deviceSummary));
                                                imageResId = selectorResults.results[26].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[26].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[26].deviceAlt));
                                                break;
                                        }
                                    }
                                    break;
                            }
                        } else {
                            // No earlier rule matched, so the exercise answer decides. Less active
                            // reuses exactly the teen and adult blocks of the box-1 rule, and
                            // active reuses the blocks of the past-pregnancy rule, 9 to 14.
                            switch (App.self.infusionSelector.exercisePosition) {
                                case InfusionSelector.LESS_ACTIVE:
                                    // Less active
                                    switch (App.self.infusionSelector.agePosition) {
                                        case InfusionSelector.AGE_TEEN:
                                            if (bmi <= MAX_NORMAL_BMI) {
                                                switch (App.self.infusionSelector.pumpPosition) {
                                                    case InfusionSelector.PUMP_CLOSE:
                                                        // Close to pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[15].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[15].deviceSummary));
                                                        imageResId = selectorResults.results[15].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[15].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[15].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_AWAY:
                                                        // Away from pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[16].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[16].deviceSummary));
                                                        imageResId = selectorResults.results[16].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[16].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[16].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_DONT_KNOW:
                                                        // Don't know
                                                        selectorResultDeviceTitle.setText(selectorResults.results[17].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[17].deviceSummary));
                                                        imageResId = selectorResults.results[17].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[17].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[17].deviceAlt));
                                                        break;
                                                }
                                            } else if (bmi > MAX_NORMAL_BMI) {
                                                switch (App.self.infusionSelector.pumpPosition) {
                                                    case InfusionSelector.PUMP_CLOSE:
                                                        // Close to pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[18].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[18].deviceSummary));
                                                        imageResId = selectorResults.results[18].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[18].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[18].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_AWAY:
                                                        // Away from pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[19].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[19].deviceSummary));
                                                        imageResId = selectorResults.results[19].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[19].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[19].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_DONT_KNOW:
                                                        // Don't know
                                                        selectorResultDeviceTitle.setText(selectorResults.results[20].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[20].deviceSummary));
                                                        imageResId = selectorResults.results[20].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[20].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[20].deviceAlt));
                                                        break;
                                                }
                                            }
                                            break;
                                        case InfusionSelector.AGE_ADULT:
                                            if (bmi <= MAX_NORMAL_BMI) {
                                                switch (App.self.infusionSelector.pumpPosition) {
                                                    case InfusionSelector.PUMP_CLOSE:
                                                        // Close to pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[21].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[21].deviceSummary));
                                                        imageResId = selectorResults.results[21].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[21].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[21].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_AWAY:
                                                        // Away from pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[22].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[22].deviceSummary));
                                                        imageResId = selectorResults.results[22].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[22].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[22].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_DONT_KNOW:
                                                        // Don't know
                                                        selectorResultDeviceTitle.setText(selectorResults.results[23].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[23].deviceSummary));
                                                        imageResId = selectorResults.results[23].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[23].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[23].deviceAlt));
                                                        break;
                                                }
                                            } else if (bmi > MAX_NORMAL_BMI) {
                                                // Example: an adult male with BMI 27, less active,
                                                // pump away and only None ticked fails the three
                                                // earlier rules and lands on index 25.
                                                switch (App.self.infusionSelector.pumpPosition) {
                                                    case InfusionSelector.PUMP_CLOSE:
                                                        // Close to pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[24].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[24].deviceSummary));
                                                        imageResId = selectorResults.results[24].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[24].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[24].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_AWAY:
                                                        // Away from pump
                                                        selectorResultDeviceTitle.setText(selectorResults.results[25].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[25].deviceSummary));
                                                        imageResId = selectorResults.results[25].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[25].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[25].deviceAlt));
                                                        break;
                                                    case InfusionSelector.PUMP_DONT_KNOW:
                                                        // Don't know
                                                        selectorResultDeviceTitle.setText(selectorResults.results[26].deviceTitle);
                                                        selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[26].deviceSummary));
                                                        imageResId = selectorResults.results[26].deviceImageResId;
                                                        selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[26].deviceSpecs));
                                                        selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[26].deviceAlt));
                                                        break;
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                case InfusionSelector.ACTIVE:
                                    // Active
                                    if (bmi <= MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[9].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[9].deviceSummary));
                                                imageResId = selectorResults.results[9].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[9].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[9].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[10].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[10].deviceSummary));
                                                imageResId = selectorResults.results[10].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[10].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[10].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[11].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[11].deviceSummary));
                                                imageResId = selectorResults.results[11].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[11].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[11].deviceAlt));
                                                break;
                                        }
                                    } else if (bmi > MAX_NORMAL_BMI) {
                                        switch (App.self.infusionSelector.pumpPosition) {
                                            case InfusionSelector.PUMP_CLOSE:
                                                // Close to pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[12].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[12].deviceSummary));
                                                imageResId = selectorResults.results[12].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[12].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[12].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_AWAY:
                                                // Away from pump
                                                selectorResultDeviceTitle.setText(selectorResults.results[13].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[13].deviceSummary));
                                                imageResId = selectorResults.results[13].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[13].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[13].deviceAlt));
                                                break;
                                            case InfusionSelector.PUMP_DONT_KNOW:
                                                // Don't know
                                                selectorResultDeviceTitle.setText(selectorResults.results[14].deviceTitle);
                                                selectorResultDeviceAbout.setText(Html.fromHtml(selectorResults.results[14].deviceSummary));
                                                imageResId = selectorResults.results[14].deviceImageResId;
                                                selectorResultDeviceSpecs.setText(Html.fromHtml(selectorResults.results[14].deviceSpecs));
                                                selectorResultDeviceAdditional.setText(Html.fromHtml(selectorResults.results[14].deviceAlt));
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            if (imageResId != -1) {
                try {
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().displayImage("drawable://" + imageResId, selectorResultDeviceImage, App.self.defaultDisplayImageOptions);
                } catch (Exception e) {
                    Helper.log("InfusionSelectorActivity.calculateResult: " + e);
                }
            }
            // The summary step also swaps the panels, so the result becomes visible only here.
            calculateSummary();
        }

    }

    /**
     * Builds an HTML string of the answers from the cached templates, shows it, swaps the
     * calculate panel for the result panel and scrolls to it. Toddler summaries contain only age,
     * gender and pump, matching the questions a toddler is shown.
     */
    protected void calculateSummary() {
        if (summaryInfo != null) {
            summaryInfo = null;
        }
        summaryInfo = new StringBuilder();
        summaryInfo.append(summaryTitle);
        switch (App.self.infusionSelector.agePosition) {
            case InfusionSelector.AGE_TODDLER:
                summaryInfo.append(String.format(summaryAge, summaryAgeToddler));
                break;
            case InfusionSelector.AGE_TEEN:
                summaryInfo.append(String.format(summaryAge, summaryAgeTeen));
                break;
            case InfusionSelector.AGE_ADULT:
                summaryInfo.append(String.format(summaryAge, summaryAgeAdult));
                break;
        }
        switch (App.self.infusionSelector.genderPosition) {
            case InfusionSelector.GENDER_MALE:
                summaryInfo.append(String.format(summaryGender, summaryGenderMale));
                break;
            case InfusionSelector.GENDER_FEMALE:
                summaryInfo.append(String.format(summaryGender, summaryGenderFemale));
                break;
        }
        if (App.self.infusionSelector.agePosition != InfusionSelector.AGE_TODDLER) {
            if (App.self.infusionSelector.bmiUS) {
                // Values are cast to int, so stored values of 5.0 ft and 10.0 in print as 5 and
                // 10. The unit flag decides whether the US or the metric pair is shown.
                summaryInfo.append(String.format(summaryHeight, String.valueOf((int)App.self.infusionSelector.bmiHeightFt), String.valueOf((int)App.self.infusionSelector.bmiHeightIn)));
                summaryInfo.append(String.format(summaryWeight, String.valueOf((int)App.self.infusionSelector.bmiWeightLb)));
            } else {
                summaryInfo.append(String.format(summaryHeightMetric, String.valueOf((int)App.self.infusionSelector.bmiHeightCm)));
                summaryInfo.append(String.format(summaryWeightMetric, String.valueOf((int)App.self.infusionSelector.bmiWeightKg)));
            }
            switch (App.self.infusionSelector.exercisePosition) {
                case InfusionSelector.LESS_ACTIVE:
                    summaryInfo.append(summaryLessActive);
                    break;
                case InfusionSelector.ACTIVE:
                    summaryInfo.append(summaryActive);
                    break;
            }
            // Only females get a pregnancy line. PREGNANT_YES without a sub-answer adds nothing,
            // and any other pregnancy value adds the not-pregnant text.
            if (App.self.infusionSelector.genderPosition == InfusionSelector.GENDER_FEMALE) {
                if (App.self.infusionSelector.pregnantPosition == InfusionSelector.PREGNANT_YES) {
                    if (App.self.infusionSelector.pregnantPositionSecondary == InfusionSelector.PREGNANT_YES_IN) {
                        summaryInfo.append(summaryPregnantIn);
                    } else if (App.self.infusionSelector.pregnantPositionSecondary == InfusionSelector.PREGNANT_YES_PAST) {
                        summaryInfo.append(summaryPregnantPast);
                    }
                } else {
                    summaryInfo.append(summaryPregnantNot);
                }
            }
        }
        // The don't-know answer adds no pump line.
        switch (App.self.infusionSelector.pumpPosition) {
            case InfusionSelector.PUMP_CLOSE:
                summaryInfo.append(summaryClose);
                break;
            case InfusionSelector.PUMP_AWAY:
                summaryInfo.append(summaryAway);
                break;
        }
        // Box 6, None, never adds a line, while each of the other six adds its own text.
        if (App.self.infusionSelector.agePosition != InfusionSelector.AGE_TODDLER) {
            if (App.self.infusionSelector.otherPositions[0]) {
                summaryInfo.append(summaryOtherBent);
            }
            if (App.self.infusionSelector.otherPositions[1]) {
                summaryInfo.append(summaryOtherStruggle);
            }
            if (App.self.infusionSelector.otherPositions[2]) {
                summaryInfo.append(summaryOtherPlastic);
            }
            if (App.self.infusionSelector.otherPositions[3]) {
                summaryInfo.append(summaryOtherExcessive);
            }
            if (App.self.infusionSelector.otherPositions[4]) {
                summaryInfo.append(summaryOtherMuscular);
            }
            if (App.self.infusionSelector.otherPositions[5]) {
                summaryInfo.append(summaryOtherHeavy);
            }
        }
        selectorResultYourSummary.setText(Html.fromHtml(summaryInfo.toString()));
        selectorCalculateResultView.setVisibility(View.GONE);
        selectorResultView.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after the panel swap has been laid out, letting the result
        // view report its final position.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(selectorCalculateResultView.getTop(), selectorResultView.getTop());
            }
        });
    }

    /**
     * Saves the whole model as JSON each time the screen leaves view, so answers survive until the
     * next launch. It is the only write of the full model in this class; the clear action only
     * blanks the entry.
     */
    @Override
    protected void onStop() {
        editor.putString("infusionSelector", App.self.infusionSelector.toJson().toString());
        editor.apply();
        super.onStop();
    }

    /**
     * Drops the results reference before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        selectorResults = null;
        super.onDestroy();
    }

    /**
     * Does nothing. Its only effect comes from being set, which makes the overlays clickable.
     */
    protected View.OnClickListener greyedViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Only onTextChanged acts; the other two callbacks are empty.
     */
    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The unit comes from the model, not from which fields are visible. The switch
            // listener and restoreBmi keep the two in step.
            if (calculateBmiOnTextChanged)
                calculateBmi(App.self.infusionSelector.bmiUS);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Mirrors each box into otherPositions and keeps None exclusive. Ticking any of boxes 0 to 5
     * unticks None, and ticking None unticks all six. Each of those setChecked calls re-enters
     * this listener, which clears its slot and refreshes the icon. The listener ignores
     * clearPerformed, so during a clear it copies the widget state into the fresh model.
     */
    protected CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.selector_other_abent_cannula:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[0] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[0] = false;
                    }
                    break;
                case R.id.selector_other_struggle:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[1] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[1] = false;
                    }
                    break;
                case R.id.selector_other_plastic_cannula:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[2] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[2] = false;
                    }
                    break;
                case R.id.selector_other_excessive_build:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[3] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[3] = false;
                    }
                    break;
                case R.id.selector_other_muscular_build:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[4] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[4] = false;
                    }
                    break;
                case R.id.selector_other_heavy_set:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[5] = true;
                        selectorOtherNone.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[5] = false;
                    }
                    break;
                // Ticking None clears the six others through their own listener calls, so their
                // slots end false as well.
                case R.id.selector_other_none:
                    if (compoundButton.isChecked()) {
                        App.self.infusionSelector.otherPositions[6] = true;
                        selectorOtherAbentCannula.setChecked(false);
                        selectorOtherStruggle.setChecked(false);
                        selectorOtherPlasticCannula.setChecked(false);
                        selectorOtherExcessiveBuild.setChecked(false);
                        selectorOtherMuscularBuild.setChecked(false);
                        selectorOtherHeavySet.setChecked(false);
                    } else {
                        App.self.infusionSelector.otherPositions[6] = false;
                    }
                    break;
            }
            // The icon counts None as an answer, the same test updateVisibility uses to enable the
            // button.
            if (checkOtherConsiderations()) {
                selectorOtherStatus.setImageResource(R.drawable.mt_selector_checked);
            } else {
                selectorOtherStatus.setImageResource(R.drawable.mt_selector_unchecked);
            }
            updateVisibility();
        }
    };

    /**
     * True when any of the seven slots is set, so None alone satisfies it; false only when nothing
     * is ticked.
     */
    protected boolean checkOtherConsiderations() {
        return App.self.infusionSelector.otherPositions[0] ||
                App.self.infusionSelector.otherPositions[1] ||
                App.self.infusionSelector.otherPositions[2] ||
                App.self.infusionSelector.otherPositions[3] ||
                App.self.infusionSelector.otherPositions[4] ||
                App.self.infusionSelector.otherPositions[5] ||
                App.self.infusionSelector.otherPositions[6];
    }

    /**
     * Replays the model into the widgets in a fixed order: age, gender, BMI, exercise, pump,
     * pregnancy, considerations. Each step fires the matching listeners. An exception, such as a
     * missing model, silently skips the remaining steps.
     */
    protected void restoreData() {
        try {
            restoreAge();
            restoreGender();
            restoreBmi();
            restoreExercise();
            restorePump();
            restorePregnant();
            restoreOther();
        } catch (Exception e) {
        }
    }

    /**
     * A cancelable intro message with a single button that only dismisses it, shown from onCreate.
     */
    protected void showIntroDialog() {
        new AlertDialog.Builder(InfusionSelectorActivity.this)
                .setCancelable(true)
                .setMessage(R.string.mt_infusion_selector_intro)
                .setPositiveButton(R.string.mt_infusion_selector_intro_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
