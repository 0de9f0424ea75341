/*
 * Holds a set of selections as integer codes, height and weight values and seven flags, and
 * converts them to and from a json-smart JSONObject. toJson writes each field under a key spelled
 * like the field; fromJson reads the same keys back through Helper, so the two methods must change
 * together to stay symmetric. The otherPositions array travels in JSON as a list and is staged
 * through otherPositionsList in both directions.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

public class InfusionSelector {

    // age groups
    public static final int EMPTY_VALUE =               0;
    public static final int AGE_TODDLER =               1;
    public static final int AGE_TEEN =                  2;
    public static final int AGE_ADULT =                 3;

    // gender groups
    public static final int GENDER_MALE =               1;
    public static final int GENDER_FEMALE =             2;

    // pregnant positions
    public static final int PREGNANT_YES =              1;
    public static final int PREGNANT_YES_IN =           1;
    public static final int PREGNANT_YES_PAST =         2;
    public static final int PREGNANT_NO =               2;

    // exercise status
    public static final int LESS_ACTIVE =               1;
    public static final int ACTIVE =                    2;

    // pump close/away positions
    public static final int PUMP_CLOSE =                1;
    public static final int PUMP_AWAY =                 2;
    public static final int PUMP_DONT_KNOW =            3;

    // references
    public int agePosition = EMPTY_VALUE;
    /**
     * Every *Position field starts at EMPTY_VALUE (0), which lies outside the codes of every group
     * above, so 0 marks a selection not yet made.
     */
    public int genderPosition = EMPTY_VALUE;
    /**
     * Metric and imperial height and weight are kept side by side; neither set is derived from the
     * other here, and toJson writes both sets whatever bmiUS holds.
     */
    public boolean bmiUS = true;
    public double bmiHeightCm = 0;
    public double bmiHeightFt = 0;
    public double bmiHeightIn = 0;
    public double bmiWeightKg = 0;
    public double bmiWeightLb = 0;
    public int exercisePosition = EMPTY_VALUE;
    public int pregnantPosition = EMPTY_VALUE;
    public int pregnantPositionSecondary = EMPTY_VALUE;
    public int pumpPosition = EMPTY_VALUE;
    /**
     * Fixed at seven flags, and fromJson writes into it by index: a stored list longer than seven
     * throws ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining flags as they
     * were.
     */
    public boolean[] otherPositions = new boolean[7];
    /**
     * Scratch list shared by toJson and fromJson; each clears it before use.
     */
    protected ArrayList<Boolean> otherPositionsList = new ArrayList<>();

    public JSONObject toJson() {
        JSONObject node = new JSONObject();
        node.put("agePosition", agePosition);
        node.put("genderPosition", genderPosition);
        node.put("bmiUS", bmiUS);
        node.put("bmiHeightCm", bmiHeightCm);
        node.put("bmiHeightFt", bmiHeightFt);
        node.put("bmiHeightIn", bmiHeightIn);
        node.put("bmiWeightKg", bmiWeightKg);
        node.put("bmiWeightLb", bmiWeightLb);
        node.put("exercisePosition", exercisePosition);
        node.put("pregnantPosition", pregnantPosition);
        node.put("pregnantPositionSecondary", pregnantPositionSecondary);
        node.put("pumpPosition", pumpPosition);
        // prepare 'other positions'
        otherPositionsList.clear();
        for (int i = 0; i < otherPositions.length; i++) {
            otherPositionsList.add(otherPositions[i]);
        }
        // A copy goes into the JSON so that the clear() on the next toJson or fromJson call does
        // not empty a JSONObject already handed out.
        node.put("otherPositionsList", new ArrayList<>(otherPositionsList));
        return node;
    }

    public void fromJson(Object node) {
        agePosition = Helper.asInt(node, "agePosition");
        genderPosition = Helper.asInt(node, "genderPosition");
        bmiUS = Helper.asBoolean(node, "bmiUS");
        bmiHeightCm = Helper.asDouble(node, "bmiHeightCm");
        bmiHeightFt = Helper.asDouble(node, "bmiHeightFt");
        bmiHeightIn = Helper.asDouble(node, "bmiHeightIn");
        bmiWeightKg = Helper.asDouble(node, "bmiWeightKg");
        bmiWeightLb = Helper.asDouble(node, "bmiWeightLb");
        exercisePosition = Helper.asInt(node, "exercisePosition");
        pregnantPosition = Helper.asInt(node, "pregnantPosition");
        pregnantPositionSecondary = Helper.asInt(node, "pregnantPositionSecondary");
        pumpPosition = Helper.asInt(node, "pumpPosition");
        otherPositionsList.clear();
        for (Object otherPositionItem: Helper.asList(node, "otherPositionsList")) {
            // Every element must be a Boolean or the cast throws ClassCastException; a null
            // element passes the cast but fails unboxing when copied into the array below.
            otherPositionsList.add((Boolean) otherPositionItem);
        }
        // fill 'other positions'
        for (int i = 0; i < otherPositionsList.size(); i++) {
            otherPositions[i] = otherPositionsList.get(i);
        }
    }
}
