package com.obnerex.patron.ui.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.ui.about.UFOAboutFragment;
import com.obnerex.patron.ui.bills.UFOMyBillsFragment;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.guide.UFOGuideFragment;
import com.obnerex.patron.ui.history.UFOOrdersHistoryFragment;
import com.obnerex.patron.ui.login.UFOLoginAllergiesFragment;
import com.obnerex.patron.ui.login.UFOLoginFragment;
import com.obnerex.patron.ui.login.UFOLoginWelcomeFragment;
import com.obnerex.patron.ui.menu.UFOMenuDetailsFragment;
import com.obnerex.patron.ui.payment.UFOConfirmOrderFragment;
import com.obnerex.patron.ui.settings.UFOSettingsEditCreditCardFragment;
import com.obnerex.patron.ui.settings.UFOSettingsFragment;
import com.obnerex.patron.ui.settings.UFOSettingsMyCreditFragment;

/**
 * Generic Activity encapsulating a UFOBaseFragment chosen by its display type.
 */
public class UFODisplayActivity extends UFOBaseActivity {

    /**
     * EXTRA key for displaying type
     */
    private final static String EXTRA_DISPLAY_TYPE = "EXTRA_DISPLAY_TYPE";

    /**
     * EXTRA key for the welcome screen's skip flag
     */
    private final static String EXTRA_SKIP = "EXTRA_SKIP";

    /**
     * EXTRA key for the screen type or category
     */
    private final static String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * EXTRA key for  category id selected by user
     */
    private final static String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";

    /**
     * EXTRA key for the tag of the host fragment
     */
    private final static String EXTRA_HOSTFRAGMENT = "EXTRA_HOSTFRAGMENT";


    /**
     * EXTRA key for  merchant Id
     */
    private final static String EXTRA_MERCHANT_ID="EXTRA_MERCHANT_ID";

    /**
     * EXTRA key for the general Id
     */
    private final static String EXTRA_ID="EXTRA_ID";

    /**
     * EXTRA key for the recent order flag
     */
    private final static String EXTRA__RECENT_ORDER="EXTRA__RECENT_ORDER";

    @Override
    protected String getScreenName() {
        return "UFODisplayActivity";
    }

    @Override
    protected UFOBaseFragment createInitialFragment() {
        // Stays null when there is no intent or when the display type matches none of the cases.
        UFOBaseFragment result = null;

        Intent intent = getIntent();

        if (intent != null) {
            // When the display type extra is absent, 0xffff is passed to fromCode. The result
            // stays null unless that code maps to one of the cases below.
            int displayType = intent.getIntExtra(EXTRA_DISPLAY_TYPE, UFODisplayType.ENone.getCode());

            switch (UFODisplayType.fromCode(displayType)) {
                case EWelcome:
                    // Show welcome page
                    boolean skip = intent.getBooleanExtra(EXTRA_SKIP, false);
                    // The skip flag is false when the intent came from an overload that does not
                    // write it.
                    result = UFOLoginWelcomeFragment.newInstance(skip);
                    break;

                case ELogin:
                    // Setup login
                    result = UFOLoginFragment.newInstance(false);
                    break;

                case EAllergies:
                    // Show allergies
                    int allergyType = intent.getIntExtra(EXTRA_TYPE, UFOLoginAllergiesFragment.UFOAllergiesType.ENone.getCode());
                    result = UFOLoginAllergiesFragment.newInstance(allergyType);
                    break;

                case EMenuDetails:
                    // Holds the merchant id extra.
                    String merchantId = intent.getStringExtra(EXTRA_MERCHANT_ID);
                    String item = intent.getStringExtra(EXTRA_ID);
                    // The same EXTRA_TYPE key is read as a String here. It carries
                    // category_type.getValue() from the category overloads.
                    UFOCategoryType type = UFOCategoryType.fromValue(intent.getStringExtra(EXTRA_TYPE));
                    String category_id = intent.getStringExtra(EXTRA_CATEGORY_ID);
                   // Both the recent-order flag and the category id are written only by the
                   // eight-argument overload. After the six-argument one, auto_add is false and
                   // category_id is null.
                   boolean auto_add = intent.getBooleanExtra(EXTRA__RECENT_ORDER,false);
                    String host_id= intent.getStringExtra(EXTRA_HOSTFRAGMENT);
                    result = UFOMenuDetailsFragment.newInstance(merchantId, item,category_id, type,auto_add,host_id);
                    break;

                case EGuide:
                    result = UFOGuideFragment.newInstance();
                    break;

                case ESettings:
                    result = UFOSettingsFragment.newInstance();
                    break;

                case EOrdersHistory:
                    result = UFOOrdersHistoryFragment.newInstance();
                    break;

                case ESettingsCreditCard:
                    // Reads the String written by the String overload under EXTRA_TYPE, its
                    // default branch.
                    String credit_card = intent.getStringExtra(EXTRA_TYPE);
                    result = UFOSettingsEditCreditCardFragment.newInstance(credit_card);
                    break;
                case EAbout:
                    result = UFOAboutFragment.newInstance();
                    break;
                case EPayment:
                    result = UFOSettingsMyCreditFragment.newInstance();
                    break;
                case EConfirmOrder:
                    // The String overload writes the host tag under EXTRA_HOSTFRAGMENT only for
                    // EConfirmOrder. Any other way in leaves this null.
                    String host_order = intent.getStringExtra(EXTRA_HOSTFRAGMENT);
                    result = UFOConfirmOrderFragment.newInstance(host_order);
                    break;
                case EMyBills:
                    // Like the allergies screen, this needs the int overload. A String under
                    // EXTRA_TYPE yields 255.
                    int screenType = intent.getIntExtra(EXTRA_TYPE, UFOMyBillsFragment.BillDisplayType.ENone.getValue());
                    result = UFOMyBillsFragment.newInstance(screenType);
                    break;
            }
        }

        return result;
    }

    /**
     * Helper function to create an intent to launch this activity
     * @param activity source activity
     * @param type new fragment type
     * @param skip skip show welcome messages
     * @return the intent, or null if activity is null
     */
    public static Intent createIntent(Activity activity, UFODisplayType type, boolean skip) {
        Intent intent = null;

        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            // type must not be null, since getCode() is called on it. The same code is reused as
            // the request code in launch.
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
            intent.putExtra(EXTRA_SKIP, skip);
        }

        return intent;
    }

    /**
     * Helper function to launch activity fragment
     * @param activity source activity
     * @param type new fragment type
     * @param skip skip show welcome messages
     */
    public static void launch(Activity activity, UFODisplayType type, boolean skip) {

        // Nothing is started when activity is null, because createIntent then returns null.
        Intent intent = createIntent(activity, type, skip);

        if (intent != null) {
            // The request code is the display type's code, so the caller's onActivityResult can
            // tell which screen returned.
            activity.startActivityForResult(intent, type.getCode());
        }
    }

    /**
     * Helper function to create an intent to launch this activity
     * @param activity source activity
     * @param type new fragment type
     * @return the intent, or null if activity is null
     */
    public static Intent createIntent(Activity activity, UFODisplayType type) {
        Intent intent = null;

        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
        }

        return intent;
    }

    /**
     * Helper function to launch activity fragment
     * @param activity source activity
     * @param type new fragment type
     */
    public static void launch(Activity activity, UFODisplayType type) {

        Intent intent = createIntent(activity, type);

        if (intent != null) {
            activity.startActivityForResult(intent, type.getCode());
        }
    }


    /**
     * @param activity source activity
     * @param type     new fragment type
     * @param value    if UFODisplayType is EConfirmOrder this param is the host fragment tag, else it is stored as the type extra
     * @return the intent, or null if activity is null
     */
    public static Intent createIntent(Activity activity, UFODisplayType type, String value) {
        Intent intent = null;
        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
            // EConfirmOrder puts value under the host fragment key. Every other type puts it under
            // EXTRA_TYPE as a String, which only the String readers above pick up.
            switch (type) {
                case EConfirmOrder:
                    intent.putExtra(EXTRA_HOSTFRAGMENT, value);
                    break;
                default:
                    intent.putExtra(EXTRA_TYPE, value);
                    break;
            }
        }
        return intent;
    }

    /**
     * Helper function to launch activity fragment
     * @param activity source activity
     * @param type new fragment type
     * @param value if UFODisplayType is EConfirmOrder this param is the host fragment tag, else it is stored as the type extra
     */
    public static void launch(Activity activity, UFODisplayType type,String value) {
        Intent intent = createIntent(activity, type,value);
        if (intent != null) {
            activity.startActivityForResult(intent, type.getCode());
        }
    }

    public static Intent createIntent(Activity activity, UFODisplayType type, int typeValue) {
        Intent intent = null;
        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
            // Stored as an int, which is what the EAllergies and EMyBills branches read.
            intent.putExtra(EXTRA_TYPE, typeValue);
        }
        return intent;
    }

    public static void launch(Activity activity, UFODisplayType type, int typeValue) {

        Intent intent = createIntent(activity, type, typeValue);

        if (intent != null) {
            activity.startActivityForResult(intent, type.getCode());
        }
    }


    public static Intent createIntent(Activity activity, UFODisplayType type, String merchantId, String id,UFOCategoryType category_type, String host_id) {
        Intent intent = null;
        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
            intent.putExtra(EXTRA_MERCHANT_ID,merchantId);
            intent.putExtra(EXTRA_ID,id);
            // category_type must not be null, since getValue() is called on it.
            intent.putExtra(EXTRA_TYPE, category_type.getValue());
            intent.putExtra(EXTRA_HOSTFRAGMENT, host_id);
        }
        return intent;
    }


    /**
     * Helper function to launch activity fragment
     * @param activity      source activity
     * @param type          new fragment type
     * @param merchantId    merchant id
     * @param id            item id
     * @param category_type category type
     * @param host_id       host fragment tag
     */public static void launch(Activity activity, UFODisplayType type,String merchantId,String id,UFOCategoryType category_type,String host_id) {
        Intent intent = createIntent(activity, type,merchantId,id,category_type,host_id);

        if (intent != null) {
            activity.startActivityForResult(intent, type.getCode());
        }
    }

    public static Intent createIntent(Activity activity, UFODisplayType type, String merchantId, String id,String category_id,UFOCategoryType category_type,boolean auto_add, String host_id) {
        Intent intent = null;
        if (activity != null) {
            intent = new Intent(activity, UFODisplayActivity.class);
            intent.putExtra(EXTRA_DISPLAY_TYPE, type.getCode());
            intent.putExtra(EXTRA_MERCHANT_ID,merchantId);
            intent.putExtra(EXTRA_ID,id);
            intent.putExtra(EXTRA_TYPE, category_type.getValue());
            // The recent-order flag and category id are written only by this overload.
            intent.putExtra(EXTRA__RECENT_ORDER, auto_add);
            intent.putExtra(EXTRA_CATEGORY_ID, category_id);
            intent.putExtra(EXTRA_HOSTFRAGMENT, host_id);
        }
        return intent;
    }

    /**
     * Helper function to launch activity fragment
     * @param activity      source activity
     * @param type          new fragment type
     * @param merchantId    merchant id
     * @param id            item id
     * @param category_id   category id
     * @param category_type category type
     * @param auto_add      recent order flag
     * @param host_id       host fragment tag
     */public static void launch(Activity activity, UFODisplayType type,String merchantId,String id,String category_id,UFOCategoryType category_type,boolean auto_add,String host_id) {
     Intent intent = createIntent(activity, type,merchantId,id,category_id,category_type,auto_add,host_id);

     if (intent != null) {
         activity.startActivityForResult(intent, type.getCode());
     }
 }

    @Override
    public void onBackPressed() {
        // The result of canGoBack is ignored and super.onBackPressed() is never called. Whether
        // back leaves this screen depends entirely on canGoBack.
        canGoBack();
    }

    public void requestBluetoothEnable(Fragment fragment)
    {
        // The outcome goes to the fragment's onActivityResult, with EBlueTooth's code as the
        // request code. fragment must not be null.
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), UFODisplayType.EBlueTooth.getCode());
    }
}
