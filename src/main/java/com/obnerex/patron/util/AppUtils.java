/*
 * Static helpers for the whole app: resource lookups through App.getContext(), a cached version
 * name and screen metrics, keyboard control, price and date/time formatting, merchant
 * opening-hours checks, store and web link handling, country and US state lookups parsed from
 * string-array resources, JSON map conversion and dialog dismissal. State lives in static fields.
 * The country list and state map are built lazily on first request, and setCountryListDirty makes
 * the next getCountryList call rebuild the list. isOpenNow goes through hasEnabledGroup,
 * getItemsByType and isWithinTimeRange, comparing merchant-local time encoded as hours * 100 +
 * minutes, the same encoding formatTimeRange renders. The lazy caches use no locking.
 */
package com.obnerex.patron.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.OpeningDayElement;
import com.obnerex.patron.data.OpeningHours;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.comparators.CountryCodeComparator;
import com.obnerex.patron.helpers.UFORealTimeHelper;
import com.obnerex.patron.ui.settings.countryPicker.Country;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Built by getCountryList and sorted with CountryCodeComparator. It is rebuilt whenever
     * countryListDirty is true.
     */
    private static ArrayList<Country> countries;
    /**
     * Built once by getUsStates and never rebuilt. Keys are state names with spaces removed and
     * lowercased.
     */
    private static HashMap<String, String> usStates;
    private static int cachedIndex = -1;
    /**
     * Stays empty until a package lookup succeeds. getVersionName treats empty or null as not yet
     * loaded and queries again.
     */
    private static String versionName = "";
    /**
     * Set through setCountryListDirty. getCountryList clears it before rebuilding, so a single set
     * causes exactly one rebuild.
     */
    private static boolean countryListDirty = false;

    /**
     * Guards loadScreenMetrics so the display metrics are read only on the first call.
     */
    private static boolean screenMetricsLoaded = false;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float screenDensity = 0f;


    public static String getAppName() {
        return App.getContext().getResources().getString(R.string.app_name);
    }

    /**
     * Returns the cached versionName after the first successful lookup. When the package lookup
     * throws, the trace is printed and "" is returned, and the next call tries again.
     */
    public static String getVersionName() {
        if (TextUtils.isEmpty(versionName)) {
            try {
                PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Captures width, height and density in pixels once. Later calls return those first values
     * even if the display configuration changes afterwards, for example on rotation.
     */
    private static void loadScreenMetrics() {
        if (!screenMetricsLoaded) {
            screenMetricsLoaded = true;
            DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screenDensity = metrics.density;
        }
    }

    public static int getScreenWidth() {
        loadScreenMetrics();
        return screenWidth;
    }

    public static int getScreenHeight() {
        loadScreenMetrics();
        return screenHeight;
    }

    public static int getDimensionPixels(int id) {
        // Truncates the dimension to an int instead of rounding it, so 10.7px gives 10.
        return (int) App.getContext().getResources().getDimension(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableById(int id) {
        // getDrawable(int, Theme) exists from Lollipop. Older versions go through ResourcesCompat
        // in getDrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return App.getContext().getResources().getDrawable(id, null);
        } else {
            return getDrawableCompat(id);
        }
    }

    public static void showKeyboard(Activity context, EditText edit) {
        if (context != null && edit != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example through
            // hideSoftInput.
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void hideKeyboard(Activity context) {
        try {
            // Acts only when the focused view is an EditText, since its window token is what
            // hideSoftInputFromWindow needs. With any other focus, or none, the method does
            // nothing.
            if (context != null && context.getCurrentFocus() instanceof EditText) {
                EditText edit = (EditText) context.getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    public static void hideSoftInput(Activity context, EditText edit) {
        if (context != null && edit != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String getStringById(int id) {
        // Resource id 0 is never valid, so it yields "" instead of a resource lookup that would
        // throw.
        if (id != 0) {
            return App.getContext().getResources().getString(id);
        }
        return "";
    }

    public static int getColorById(int id) {
        if (id != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return App.getContext().getResources().getColor(id, null);
            } else {
                return ContextCompat.getColor(App.getContext(), id);
            }
        }
        // -1 is returned for id 0. As an ARGB int, -1 is the same value as opaque white.
        return -1;
    }

    public static Drawable getDrawableCompat(int id) {
        return ResourcesCompat.getDrawable(App.getContext().getResources(), id, null);
    }

    public static double distanceMeters(double startLat, double startLon,
                                        double destLat, double destLon) {
        float[] results = new float[1];
        // distanceBetween writes the result in meters into results[0]. A one-element array is
        // enough because the bearings are only written when the array is longer.
        Location.distanceBetween(startLat, startLon, destLat, destLon, results);
        Log.i("Utils", "distance: " + results[0]);
        return results[0];
    }

    public static String intToString(int i) {
        return i + "";
    }

    /**
     * Takes an amount in minor units, such as cents, and divides by 100 with two decimals and a US
     * decimal point. 1234 gives "12.34" and 5 gives "0.05".
     */
    public static String formatPrice(double price) {
        if (price == 0) {
            return "0.00";
        }

        return String.format(Locale.US, "%.2f", (price / 100));
    }

    public static String formatTime(long time) {
        // Zero or negative times give "". Otherwise the device's time-of-day pattern is used in
        // the default locale.
        if (time > 0) {
            return formatWithPattern(getTimePattern(), new Date(time));
        } else {
            return "";
        }
    }

    private static String formatWithPattern(String pattern, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    public static String getTimePattern() {
        String pattern = "";
        // Gets the system time format, which follows the user's 12/24-hour setting, and takes its
        // pattern by casting it to SimpleDateFormat.
        DateFormat df = android.text.format.DateFormat.getTimeFormat(App.getContext());
        if (df != null) {
            pattern = ((SimpleDateFormat) df).toLocalizedPattern();
        }
        return pattern;
    }

    public static String getDateTimePattern() {
        DateFormat df = android.text.format.DateFormat.getTimeFormat(App.getContext());
        // Prefixes a fixed month-day-year pattern to the device's time pattern. If no time format
        // is returned, only the date part with a trailing space is left.
        return "MMM dd, yyyy " + (df != null ? ((SimpleDateFormat) df).toLocalizedPattern() : "");
    }

    public static String formatDateTimeMillis(long time) {
        return formatMillisWithPattern(getDateTimePattern(), time);
    }

    public static String formatDateTime(Date date) {
        return formatDateWithPattern(getDateTimePattern(), date);
    }

    public static String formatShortDate(long time) {
        return formatMillisWithPattern("MMM dd, yyyy", time);
    }

    /**
     * Millis of zero or less give "", matching formatTime. formatDateWithPattern has no such guard
     * and formats any non-null Date.
     */
    private static String formatMillisWithPattern(String pattern, long millis) {
        String text = "";
        if (millis > 0) {
            SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
            text = df.format(new Date(millis));
        }
        return text;
    }

    private static String formatDateWithPattern(String pattern, Date date) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        return df.format(date);
    }

    public static String getCurrencySymbol(String currencyCode) {
        String symbol = "";
        if (!TextUtils.isEmpty(currencyCode)) {
            // The code must be an ISO 4217 code. Currency.getInstance throws
            // IllegalArgumentException for unknown codes, and this method does not catch it.
            symbol = Currency.getInstance(currencyCode).getSymbol();
        }
        return symbol;
    }

    public static int getCardLogoRes(String cardType) {
        int resId = 0;
        if (!TextUtils.isEmpty(cardType)) {
            // Matching is exact and case-sensitive. Any other card type, null or empty returns 0,
            // meaning no logo resource.
            switch (cardType) {
                case "Visa":
                    resId = R.mipmap.cc_logo_visa;
                    break;
                case "MasterCard":
                    resId = R.mipmap.cc_logo_mastercard;
                    break;
                case "American Express":
                    resId = R.mipmap.cc_logo_amex;
                    break;
                case "Diners Club":
                    resId = R.mipmap.cc_logo_diners;
                    break;
                case "Discover":
                    resId = R.mipmap.cc_logo_discover;
                    break;
                case "JCB":
                    resId = R.mipmap.cc_logo_jcb;
                    break;
            }
        }
        return resId;
    }

    // time is encoded as hours * 100 + minutes
    private static String formatTimeOfDay(int time) {
        // Splits the hhmm value. 1730 gives in = 17 and fr = 30, and falls to the last branch: 17
        // % 12 = 5, PM, so "5:30 PM".
        int in = time / 100;
        int fr = time % 100;
        boolean am = false;
        String attach = "";
        // Hours 0-9 are AM, with 0 shown as 12. So 905 gives "9:05 AM" and 0 gives "12:00 AM".
        if (in < 10) {
            attach = (in == 0 ? "12" : in + "");
            am = true;
        } else if (in < 12) {
            attach = in + "";
            am = true;
        } else if (in == 12) {
            attach = in + "";
        } else if (in == 24) {
            attach = "12";
            am = true;
        } else {
            attach = (in % 12) + "";
        }

        attach = attach + ":";
        // Pads single-digit minutes to two digits, so 7 becomes "07". Larger values are appended
        // as they are.
        if (fr < 10) {
            attach = attach + String.format(Locale.US, "%02d", fr);
        } else {
            attach = attach + fr;
        }

        attach = attach + " " + (am ? "AM" : "PM");

        return attach;
    }

    /**
     * Both ends use the hours * 100 + minutes encoding. 900 and 1730 give "9:00 AM - 5:30 PM".
     */
    public static String formatTimeRange(int start, int end) {
        String startText = formatTimeOfDay(start);
        String endText = formatTimeOfDay(end);
        return String.format(Locale.US, "%s - %s", startText, endText);
    }

    public static boolean isValidEmail(String email) {
        boolean result = false;
        if (!TextUtils.isEmpty(email)) {
            email = email.trim();
            String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(email);
            result = m.matches();
        }
        return result;
    }

    /**
     * type is a Calendar.DAY_OF_WEEK value, SUNDAY through SATURDAY. A null group or any other
     * value returns null, which isWithinTimeRange treats as closed.
     */
    private static ArrayList<UFOData> getItemsByType(OpeningHours oh, int type) {
        ArrayList<UFOData> items = null;
        if (oh != null) {
            switch (type) {
                case Calendar.SUNDAY:
                    items = oh.getSundayElements();
                    break;
                case Calendar.MONDAY:
                    items = oh.getMondayElements();
                    break;
                case Calendar.TUESDAY:
                    items = oh.getTuesdayElements();
                    break;
                case Calendar.WEDNESDAY:
                    items = oh.getWednesdayElements();
                    break;
                case Calendar.THURSDAY:
                    items = oh.getThursdayElements();
                    break;
                case Calendar.FRIDAY:
                    items = oh.getFridayElements();
                    break;
                case Calendar.SATURDAY:
                    items = oh.getSaturdayElements();
                    break;
            }
        }
        return items;
    }

    private static boolean isWithinTimeRange(ArrayList<UFOData> items, String time) {
        boolean b = false;
        if (items != null && !items.isEmpty()) {
            for (UFOData d : items) {
                if (d instanceof OpeningDayElement) {
                    OpeningDayElement odItem = (OpeningDayElement) d;
                    int start = odItem.getStart();
                    int end = odItem.getEnd();

                    // Turns "HH:mm" into the same hhmm integer as the element bounds, with
                    // inclusive comparison. With start 900 and end 1700, "17:00" gives 1700 and
                    // matches, while "17:01" does not. Only OpeningDayElement entries are checked.
                    String[] hm = time.split(":");
                    if (hm.length == 2) {
                        int curTime = Integer.parseInt(hm[0]) * 100 + Integer.parseInt(hm[1]);
                        if (curTime >= start && curTime <= end) {
                            b = true;
                            break;
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * True when at least one OpeningHours entry has elements. isOpenNow uses it so merchants with
     * no configured hours are reported closed without computing the time.
     */
    private static boolean hasEnabledGroup(ArrayList<UFOData> openingElements) {
        if (openingElements != null && !openingElements.isEmpty()) {
            for (UFOData d : openingElements) {
                if (d instanceof OpeningHours) {
                    if (((OpeningHours) d).hasElements()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressWarnings("all")
    public static boolean isOpenNow(Merchant merchant) {
        // build type 0 treats every merchant as open
        switch (3) {
            case 0:
                return true;
            default:
                boolean open = false;
                if (merchant != null) {
                    String timezone = merchant.getTimezone();
                    ArrayList<UFOData> openingElements = merchant.getOpeningElements();
                    if (!TextUtils.isEmpty(timezone) && hasEnabledGroup(openingElements)) {
                        TimeZone tz = TimeZone.getTimeZone(timezone);
                        // Starts from the time given by UFORealTimeHelper instead of the device
                        // clock, then switches to the merchant's time zone. The weekday is then
                        // computed for the merchant's location, not the device's.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(UFORealTimeHelper.getInstance().getCurrentDate());
                        cal.setTimeZone(tz);

                        int day = cal.get(Calendar.DAY_OF_WEEK);
                        Log.d("Utils", "day of week: " + day);
                        // Formats with the merchant's time zone as well, so the "HH:mm" string
                        // matches the weekday taken from cal.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        sdf.setTimeZone(tz);
                        String time = sdf.format(cal.getTime());
                        Log.d("Utils", "date: " + time);

                        // Each group is checked in turn for today's entries. The loop stops at the
                        // first group whose range contains the current time. Every element is cast
                        // to OpeningHours here.
                        for (UFOData d : openingElements) {
                            if (!open) {
                                OpeningHours oh = (OpeningHours) d;
                                ArrayList<UFOData> items = getItemsByType(oh, day);
                                open = isWithinTimeRange(items, time);
                            } else {
                                break;
                            }
                        }
                    }
                }
                return open;
        }
    }

    public static String getOrderLabel(UFOOrder order) {
        String number = "";
        if (order != null) {
            // A nonzero order number is shown as the label. Otherwise the order's title is used,
            // and a null order gives "".
            if (order.getOrderNumber() != 0) {
                number = order.getOrderNumber() + "";
            } else {
                number = order.getTitle();
            }
        }
        return number;
    }

    public static long adjustDeliveryTime(UFOPackageType packageType, long deliveryTime) {
        long time = deliveryTime;
        // Takeaway, takeaway-with-eat-in and eat-in orders get two hours (7,200,000 ms) added.
        // Every other type keeps the given time.
        switch (packageType) {
            case ETakeaway:
            case ETakeawayEatIn:
                time += 2 * 60 * 60 * 1000;
                break;
            case EEatIn:
                time += 2 * 60 * 60 * 1000;
                break;
            default:
                break;
        }
        // Returns milliseconds remaining from now, not a timestamp. A delivery time already past
        // gives a negative result.
        return time - System.currentTimeMillis();
    }

    public static Uri getMarketUri(Activity activity) {
        Uri uri = null;
        if (activity != null) {
            String packageName = activity.getPackageName();
            try {
                // Tries the app-store scheme first. Throwing inside the try when no activity
                // resolves it sends control to the catch, which switches to the store's web page
                // for the same package.
                uri = Uri.parse("market://details?id=" + packageName);
                if (new Intent(Intent.ACTION_VIEW, uri).resolveActivity(activity.getPackageManager()) == null) {
                    throw new ActivityNotFoundException();
                }
            } catch (ActivityNotFoundException e) {
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            }
        }
        return uri;
    }

    public static Uri getHistoryUri(Activity activity) {
        // build type: 1 = dev, 2 = staging, 3 = store release
        switch (3) {
            case 1:
                return Uri.parse("http://builds.example/project/historybuilds.php?platform=android&type=dev");
            case 2:
                return Uri.parse("http://builds.example/project/historybuilds.php?platform=android&type=staging");
            case 3:
                return getMarketUri(activity);
        }
        return Uri.parse("http://builds.example/project/historybuilds.php?platform=android&type=dev");
    }

    public static void openUri(Activity activity, Uri uri) {
        if (activity != null && uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                // startActivity throws ActivityNotFoundException when no app handles the URI. Only
                // market links are retried, and any other failure is ignored.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without an app-store app a market link opens as the store's web page.
                if ("market".equals(uri.getScheme()))
                    openUri(activity, Uri.parse("https://play.google.com/store/apps/" + uri.getEncodedSchemeSpecificPart().substring(2)));
            }
        }
    }

    public static void openUrl(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            openUri(activity, Uri.parse(url));
        }
    }

    @SuppressWarnings("all")
    public static String getCountryNameByPrefix(Context context, String phoneCode) {
        // Linear scan of the sorted list. When several countries share a phone code, the one first
        // in CountryCodeComparator order wins. No match gives "".
        String country = "";
        ArrayList<Country> countries = getCountryList(context);
        for (Country c : countries) {
            if (c.getPhoneCode().equals(phoneCode)) {
                country = c.getName();
                break;
            }
        }
        return country;
    }

    @SuppressWarnings("all")
    public static String getPrefixByIso(Context context, String iso3) {
        // The default is the invalid-code resource string, returned when no country has this ISO
        // code.
        String phoneCode = App.getContext().getResources().getString(R.string.text_invalid_code);
        ArrayList<Country> countries = getCountryList(context);
        for (Country c : countries) {
            if (c.getIsoCode().equals(iso3)) {
                phoneCode = c.getPhoneCode();
                break;
            }
        }
        return phoneCode;
    }

    @SuppressWarnings("all")
    public static String getIsoByPrefix(Context context, String phoneCode) {
        String iso3 = "";
        ArrayList<Country> countries = getCountryList(context);
        for (Country c : countries) {
            if (c.getPhoneCode().equals(phoneCode)) {
                iso3 = c.getIsoCode();
                break;
            }
        }
        return iso3;
    }

    /**
     * Returns a display name in the device locale. The SIM country comes first, then the network
     * country on non-CDMA phones. The configuration locale's country is used when neither is a
     * two-letter code or the telephony lookup throws.
     */
    public static String getLocalCountry(Context context) {
        String countryName = "";
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String iso = tm.getSimCountryIso();
                if (iso != null && iso.length() == 2) {
                    return new Locale("", iso.toLowerCase(Locale.US)).getDisplayCountry();
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    iso = tm.getNetworkCountryIso();
                    if (iso != null && iso.length() == 2) {
                        return new Locale("", iso.toLowerCase(Locale.US)).getDisplayCountry();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            countryName = context.getResources().getConfiguration().locale.getDisplayCountry();
        }
        return countryName;
    }

    @SuppressWarnings("all")
    public static ArrayList<Country> getCountryList(Context context) {
        // The returned list is never null: it is allocated before the resources are read, so a
        // failure leaves it empty or partly filled rather than missing.
        if (countries == null || countryListDirty) {
            try {
                countryListDirty = false;
                countries = new ArrayList<>();
                String[] codes = context.getResources().getStringArray(R.array.country_codes);
                for (String code : codes) {
                    String[] c = code.split(",");
                    // Each entry is three comma-separated fields: ISO code, phone code and a
                    // name. Entries with any other field count are dropped.
                    if (c.length == 3) {
                        Country country = new Country();
                        country.setIsoCode(c[0]);
                        country.setPhoneCode(c[1]);
                        country.setName(c[2]);
                        countries.add(country);
                    }
                }
                // The list is sorted once at build time, and the lookup methods above depend on
                // this order for their first match.
                Collections.sort(countries, new CountryCodeComparator());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return countries;
    }

    @SuppressWarnings("all")
    public static HashMap<String, String> getUsStates(Context context) {
        if (usStates == null) {
            try {
                usStates = new HashMap<>();
                String[] state_data = context.getResources().getStringArray(R.array.us_states);
                for (String st_arr : state_data) {
                    String[] st = st_arr.split(",");
                    // Entries are "name,abbreviation". "New York,NY" is stored as "newyork" ->
                    // "NY". Entries without exactly two fields are skipped.
                    if (st.length == 2) usStates.put(st[0].replaceAll(" ", "").toLowerCase(), st[1]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return usStates;
    }

    public static void setCountryListDirty(boolean dirty) {
        countryListDirty = dirty;
    }

    @SuppressWarnings("all")
    public static String toJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            for (String key : map.keySet()) {
                // A null map makes keySet throw a NullPointerException, which the JSONException
                // catch does not handle.
                json.put(key, map.get(key));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json.toString();
    }

    @SuppressWarnings("all")
    public static Map<String, String> parseJson(String source) {
        HashMap<String, String> result = new HashMap<>();
        if (!TextUtils.isEmpty(source)) {
            try {
                JSONObject o = new JSONObject(source);
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is expected to be a string. A number or nested object throws on
                    // the cast, the catch stops parsing, and the result keeps only the entries
                    // read before that key.
                    String value = (String) o.get(key);
                    result.put(key, value);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static int getIntFieldByName(String fieldName) {
        int id = 0;
        try {
            // Looks up a drawable resource id by field name through reflection. The argument to
            // getInt is ignored because the field is static. An unknown name gives 0.
            Field f = R.drawable.class.getField(fieldName);
            id = f.getInt(fieldName);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return id;
    }

    public static void dismissDialogSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // The dialog's context is expected to be a ContextWrapper around the owning Activity,
            // and its base context is what gets checked.
            Context context = ((ContextWrapper) dialog.getContext())
                    .getBaseContext();
            if (context instanceof Activity) {

                // isDestroyed exists from API 17. Older versions can only check isFinishing.
                // Either way, a dialog whose Activity is going away is left undismissed instead of
                // being dismissed on a dead window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing()
                            && !((Activity) context).isDestroyed()) {
                        dismissDialog(dialog);
                    }
                } else {

                    if (!((Activity) context).isFinishing()) {
                        dismissDialog(dialog);
                    }
                }
            } else
                dismissDialog(dialog);
        }
    }

    /**
     * Every exception from dismiss is swallowed, including the IllegalArgumentException raised
     * when the dialog's window is already detached.
     */
    public static void dismissDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }

    public static boolean isPackageInstalled(final Context context, final String pkgName) {
        boolean result = false;
        try {
            // Trims the name first. A missing package makes getPackageInfo throw
            // NameNotFoundException, so the result stays false, as it does for a null name.
            result = context.getPackageManager().getPackageInfo(pkgName.trim(), 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isAppInBackground() {
        boolean isInBackground = false;
        Context context = App.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Looks only at the top running task. The app counts as backgrounded when that task's
            // top activity belongs to another package. No task information or no ActivityManager
            // gives false.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty() && !taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            } else {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    public static boolean checkActiveSession() {
        // Reads the stored account from AppPreferences, although the value returned does not
        // depend on it.
        Account account = AppPreferences.getInstance().getAccount();
        // the admin check has no effect; no session is reported as active
        if (account != null && account.isAdmin()) {
        }
        return false;
    }
}
