/*
 * Holds a weekly schedule in which each weekday keeps its raw JSON array, a changed flag and a
 * list of parsed OpeningDayElement objects. init and update store new arrays and raise the flags;
 * setup then rebuilds only the flagged days' lists, sorted by start. setup must run after init or
 * update before the lists are read, because until then they still hold their previous contents,
 * which start out empty. The list objects are cleared and refilled but never replaced, so
 * references taken from the getters stay current.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpeningHours extends UFOData {


    /**
     * Each day has three fields: a flag raised whenever its array is replaced, the raw array that
     * initObject writes back, and the parsed list that setup rebuilds. The other six days repeat
     * this pattern.
     */
    private boolean mondayChanged = false;
    private JSONArray monday = null;
    private ArrayList<UFOData> mondayElements = new ArrayList<>();

    private boolean tuesdayChanged = false;
    private JSONArray tuesday = null;
    private ArrayList<UFOData> tuesdayElements = new ArrayList<>();

    private boolean wednesdayChanged = false;
    private JSONArray wednesday = null;
    private ArrayList<UFOData> wednesdayElements = new ArrayList<>();

    private boolean thursdayChanged = false;
    private JSONArray thursday = null;
    private ArrayList<UFOData> thursdayElements = new ArrayList<>();

    private boolean fridayChanged = false;
    private JSONArray friday = null;
    private ArrayList<UFOData> fridayElements = new ArrayList<>();

    private boolean saturdayChanged = false;
    private JSONArray saturday = null;
    private ArrayList<UFOData> saturdayElements = new ArrayList<>();

    private boolean sundayChanged = false;
    private JSONArray sunday = null;
    private ArrayList<UFOData> sundayElements = new ArrayList<>();

    private OpeningHours() {
        super(UFODataType.EOpeningElement);
    }

    /**
     * Returns the live list rather than a copy, so it reflects the last setup.
     */
    public ArrayList<UFOData> getMondayElements() {
        return mondayElements;
    }

    public ArrayList<UFOData> getTuesdayElements() {
        return tuesdayElements;
    }

    public ArrayList<UFOData> getWednesdayElements() {
        return wednesdayElements;
    }

    public ArrayList<UFOData> getThursdayElements() {
        return thursdayElements;
    }

    public ArrayList<UFOData> getFridayElements() {
        return fridayElements;
    }

    public ArrayList<UFOData> getSaturdayElements() {
        return saturdayElements;
    }

    public ArrayList<UFOData> getSundayElements() {
        return sundayElements;
    }

    /**
     * init does not throw, so neither does this constructor. Days missing from the JSON stay null,
     * with their flags down.
     */
    OpeningHours(JSONObject jsonObject) {
        this();
        init(jsonObject);
    }


    /**
     * Rebuilds the sorted elements of every changed day.
     */
    @Override
    protected void setup() {
        // Each flag is cleared before its day is loaded. A JSONException stops the pass: the
        // failing day's list is left empty, and the days after it keep their flags for the next
        // call.
        try {
            if (mondayChanged) {
                mondayChanged = false;
                loadElements(mondayElements, monday);
            }
            if (tuesdayChanged) {
                tuesdayChanged = false;
                loadElements(tuesdayElements, tuesday);
            }
            if (wednesdayChanged) {
                wednesdayChanged = false;
                loadElements(wednesdayElements, wednesday);
            }
            if (thursdayChanged) {
                thursdayChanged = false;
                loadElements(thursdayElements, thursday);
            }
            if (fridayChanged) {
                fridayChanged = false;
                loadElements(fridayElements, friday);
            }
            if (saturdayChanged) {
                saturdayChanged = false;
                loadElements(saturdayElements, saturday);
            }
            if (sundayChanged) {
                sundayChanged = false;
                loadElements(sundayElements, sunday);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills the given list in place from the array, converted as OpeningDayElement items, then
     * sorts it by start. Example: elements starting at 900 and 300 end up ordered 300, 900. A null
     * conversion result leaves the list empty.
     */
    private void loadElements(ArrayList<UFOData> elements, JSONArray jsonArray) throws JSONException {
        if (elements != null) {
            elements.clear();
            ArrayList<UFOData> dataList = jsonArrayToList(jsonArray, UFODataType.EOpeningDayElement);
            if (dataList != null) {
                elements.addAll(dataList);
            }
            Collections.sort(elements, new OpeningElementComparator());
        }
    }

    /**
     * Reads the raw arrays, not the parsed lists, so it can return true before setup has run.
     */
    public boolean hasElements() {
        return (monday != null && monday.length() > 0) || (tuesday != null && tuesday.length() > 0)
                || (wednesday != null && wednesday.length() > 0) || (thursday != null && thursday.length() > 0)
                || (friday != null && friday.length() > 0) || (saturday != null && saturday.length() > 0)
                || (sunday != null && sunday.length() > 0);
    }


    /**
     * Class Initialization.
     *
     * @param jsonObject JSON contents.
     */
    @Override
    protected void init(JSONObject jsonObject) {
        // A present key that is not an array becomes null through optJSONArray, yet its flag is
        // still raised, so the next setup empties that day's list.
        if (jsonObject != null) {
            if (hasValue(jsonObject, "monday")) {
                monday = jsonObject.optJSONArray("monday");
                mondayChanged = true;
            }
            if (hasValue(jsonObject, "tuesday")) {
                tuesday = jsonObject.optJSONArray("tuesday");
                tuesdayChanged = true;
            }
            if (hasValue(jsonObject, "wednesday")) {
                wednesday = jsonObject.optJSONArray("wednesday");
                wednesdayChanged = true;
            }
            if (hasValue(jsonObject, "thursday")) {
                thursday = jsonObject.optJSONArray("thursday");
                thursdayChanged = true;
            }
            if (hasValue(jsonObject, "friday")) {
                friday = jsonObject.optJSONArray("friday");
                fridayChanged = true;
            }
            if (hasValue(jsonObject, "saturday")) {
                saturday = jsonObject.optJSONArray("saturday");
                saturdayChanged = true;
            }
            if (hasValue(jsonObject, "sunday")) {
                sunday = jsonObject.optJSONArray("sunday");
                sundayChanged = true;
            }
        }
    }

    /**
     * Initialization/saving values to JSONObject.
     *
     * @param jsObject Target JSON object.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void initObject(JSONObject jsObject) throws JSONException {
        // Writes only the seven raw arrays; no base fields are written here.
        if (jsObject != null) {
            putJSONObject(jsObject, "monday", this.monday, null);
            putJSONObject(jsObject, "tuesday", this.tuesday, null);
            putJSONObject(jsObject, "wednesday", this.wednesday, null);
            putJSONObject(jsObject, "thursday", this.thursday, null);
            putJSONObject(jsObject, "friday", this.friday, null);
            putJSONObject(jsObject, "saturday", this.saturday, null);
            putJSONObject(jsObject, "sunday", this.sunday, null);
        }
    }

    /**
     * Updates content
     *
     * @param dataObj object used for comparison with current.
     * @return false if no changes.
     */
    @Override
    public boolean update(Object dataObj) {
        // Each day whose array differs takes the other object's array and is flagged. The element
        // lists change only on the next setup call.
        boolean result = false;
        OpeningHours openingHours = (OpeningHours) dataObj;
        if (!isArrayEquals(this.monday, openingHours.monday)) {
            this.monday = openingHours.monday;
            this.mondayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.tuesday, openingHours.tuesday)) {
            this.tuesday = openingHours.tuesday;
            this.tuesdayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.wednesday, openingHours.wednesday)) {
            this.wednesday = openingHours.wednesday;
            this.wednesdayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.thursday, openingHours.thursday)) {
            this.thursday = openingHours.thursday;
            this.thursdayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.friday, openingHours.friday)) {
            this.friday = openingHours.friday;
            this.fridayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.saturday, openingHours.saturday)) {
            this.saturday = openingHours.saturday;
            this.saturdayChanged = true;
            result = true;
        }
        if (!isArrayEquals(this.sunday, openingHours.sunday)) {
            this.sunday = openingHours.sunday;
            this.sundayChanged = true;
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        return "(" + super.toString()
                + ", Monday: " + monday
                + ", Tuesday: " + tuesday
                + ", Wednesday: " + wednesday
                + ", Thursday: " + thursday
                + ", Friday: " + friday
                + ", Saturday: " + saturday
                + ", Sunday: " + sunday
                + ")";
    }

    /**
     * Orders by start, ascending. Any pair that is not two OpeningDayElement objects compares as
     * equal. Collections.sort is stable, so elements with equal starts keep their JSON order.
     */
    class OpeningElementComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            int result = 0;
            if ((o1 instanceof OpeningDayElement) && (o2 instanceof OpeningDayElement)) {
                OpeningDayElement openingElement1 = (OpeningDayElement) o1;
                OpeningDayElement openingElement2 = (OpeningDayElement) o2;
                result = openingElement1.getStart() - openingElement2.getStart();
            }
            return result;
        }
    }
}
