/*
 * Shows one merchant's menu: it reads a display mode and merchant id from its arguments, looks the
 * merchant up through DataHelpers and hosts two child UFOMerchantMenuFragment instances, food and
 * beverage, hiding one and showing the other. Which child a tab shows depends on merchantType:
 * when it is 0 the left tab is food, otherwise the left tab is beverages. A search box runs
 * matching on App.getExecutor() and posts the rows back through App.post into a sectioned list. In
 * EHost mode it also shows floating cart and bills buttons and reloads merchant data on every
 * resume. Adding to the cart takes two steps: updatePackageType posts an EUpdate booking event,
 * then onBookingChanged adds the stored lineItem and reacts to EAddLineItem.
 */
package com.obnerex.patron.ui.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.DataEvent;
import com.obnerex.patron.data.DiscountMenu;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOMerchantCategoryType;
import com.obnerex.patron.data.UFOMerchantLoadType;
import com.obnerex.patron.data.UFOOptType;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.SearchManager;
import com.obnerex.patron.helpers.UFOBookingListener;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOSearchLayout;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.home.UFOMenuBaseFragment;
import com.obnerex.patron.ui.merchant.UFOMerchantMenuFragment;

import java.util.ArrayList;
import java.util.List;

public class UFOMenuFragment extends UFOMenuBaseFragment implements View.OnClickListener, UFOBookingListener {
    static String TAG = "UFOMenuFragment";

    /**
     * Packs the display type code and merchant id under EXTRA_TYPE and EXTRA_ID; loadArguments
     * reads them back under the same keys when the view is first created.
     */
    public static UFOMenuFragment newInstance(MenuDisplayType displayType, String merchantId) {
        UFOMenuFragment fragment = new UFOMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_TYPE", displayType.getCode());
        bundle.putString("EXTRA_ID", merchantId);
        fragment.setArguments(bundle);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////////
    @Override
    protected String getScreenName() {
        return "UFOMenuFragment";
    }

    //////////////////////////////////////////////////////////////////////////////
    public enum MenuDisplayType {
        EHost(0xFF01),
        EMenu(0xFF02),
        ENone(0xFFFF);

        private int code;

        MenuDisplayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the values in order, so any code with no match, including the ENone default used
         * when the argument is missing, comes back as ENone.
         */
        public static MenuDisplayType fromCode(int code) {
            for (MenuDisplayType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return ENone;
        }
    }

    private View rootView = null;
    private MenuDisplayType displayType = MenuDisplayType.ENone;
    private String merchantId = "";
    private Merchant merchant = null;
    /**
     * Copied from merchant.getFoodBeverageReverse(). A value of 0 puts food on the left tab and
     * beverages on the right; any other value swaps them. It stays 0 while no merchant has loaded.
     */
    private int merchantType;
    /**
     * True when the left tab is selected. Whether that means food or beverages depends on
     * merchantType, so every place that maps it to a category also checks merchantType.
     */
    private boolean foodSelected = true;
    /**
     * Set by refreshEmptyFlag from whether DataHelpers holds any merchants at all, not from this
     * merchant's own menus.
     */
    private boolean noMenuItems = false;
    /**
     * Class name of the parent fragment. It is passed as the key to merchant, preference and
     * category lookups, and stays null when there is no parent fragment.
     */
    private String parentClassName;

    /**
     * Resets merchant before loadMerchant so an unresolved id leaves it null. The deal is taken
     * only when a merchant resolved; otherwise deal keeps its earlier value, which starts as null.
     */
    private void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            displayType = MenuDisplayType.fromCode(bundle.getInt("EXTRA_TYPE", MenuDisplayType.ENone.getCode()));
            merchantId = bundle.getString("EXTRA_ID", "");
            merchant = null;
            loadMerchant();
        }
        if (getParentFragment() != null) {
            parentClassName = getParentFragment().getClass().getName();
        }
        if (merchant != null) {
            deal = (UFODeal) merchant.getFreeItemDeal();
        }
    }

    /**
     * Accepts the lookup only when it is a Merchant. It then registers this fragment as the
     * DataHelpers listener, refreshes the merchant's recent and default menus and modifier
     * selections, and reads merchantType. If the id is non-empty but the lookup is not a Merchant,
     * the earlier merchant value is kept; an empty id clears it.
     */
    private void loadMerchant() {
        if (!TextUtils.isEmpty(merchantId)) {
            UFOData data = DataHelpers.getInstance().getMerchantById(merchantId);
            if (data instanceof Merchant) {
                DataHelpers.getInstance().setListener(this);
                merchant = (Merchant) data;
                merchant.refreshRecentMenus();
                merchant.refreshDefaultMenus();
                merchant.loadModifierSelections();
                merchantType = merchant.getFoodBeverageReverse();
            }
        } else {
            merchant = null;
        }
    }

    @Override
    protected boolean isFragmentEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation. A view can have only one parent, so
        // it is detached from its old container first; arguments, bindings and the cart bar are
        // set up only on the first call.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            loadArguments();
            rootView = inflater.inflate(R.layout.fragment_menu, container, false);

            bindViews(rootView);
            initCartBar(rootView);
        }
        return rootView;
    }

    private View emptyLayout;
    private View menuLayout;

    /**
     * Order matters here: the empty flag is computed before updateEmptyState reads it, the header
     * is bound before initSearch hands headersLayout to the search layout, and initChildFragments
     * creates the children before showCategoryFragment adds them.
     */
    private void bindViews(View v) {
        emptyLayout = v.findViewById(R.id.layout_menu_empty);
        menuLayout = v.findViewById(R.id.layout_menu);

        refreshEmptyFlag();
        initHeader(menuLayout);
        initCategoryTabs(menuLayout);
        initSearch(menuLayout);
        initSearchResults(menuLayout);

        updateEmptyState();
        initChildFragments();
        showCategoryFragment();
    }

    private void updateEmptyState() {
        // The empty layout shows when there is no merchant id or no merchants are loaded.
        // INVISIBLE rather than GONE keeps both layouts occupying their space.
        if (TextUtils.isEmpty(merchantId) || noMenuItems) {
            emptyLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.INVISIBLE);
        } else {
            emptyLayout.setVisibility(View.INVISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshEmptyFlag() {
        noMenuItems = (DataHelpers.getInstance().getMerchants() == null || DataHelpers.getInstance().getMerchants().isEmpty());
    }

    private View headersLayout;
    private ImageButton profileButton;
    private TextView titleText;

    private void initHeader(View v) {
        headersLayout = v.findViewById(R.id.layout_headers_menu);

        ImageButton backButton = (ImageButton) v.findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates back navigation to the host and ignores the returned value.
                if (host != null) {
                    host.canGoBack();
                }
            }
        });
        profileButton = (ImageButton) v.findViewById(R.id.btn_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeHost != null) {
                    homeHost.openProfile();
                }
            }
        });

        titleText = (TextView) v.findViewById(R.id.text_title);
        updateTitle();
    }

    private void updateTitle() {
        // Shows the merchant name in upper case, or an empty title when no merchant is loaded.
        titleText.setText((merchant != null)?merchant.getName().toUpperCase():"");
    }

    private View categoryLayout;
    private View leftLayout;
    private View rightLayout;
    private ImageView leftImage;
    private ImageView rightImage;

    /**
     * Both tab images follow merchantType. Tapping an unselected tab updates the hint,
     * foodSelected and both selection states, then switches the child. For example, with
     * merchantType 1 a tap on the left tab calls switchCategory(EBeverage).
     */
    private void initCategoryTabs(View v) {
        searchHint = "Search food";

        categoryLayout = v.findViewById(R.id.layout_menu_category);

        leftLayout = v.findViewById(R.id.layout_menu_left);
        leftImage = (ImageView) leftLayout.findViewById(R.id.image_menu_left);
        leftImage.setImageDrawable(merchantType == 0 ? AppUtils.getDrawableCompat(R.drawable.selector_menu_food) : AppUtils.getDrawableCompat(R.drawable.selector_menu_beverages));
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!leftLayout.isSelected()) {
                    searchHint = "Search food";
                    foodSelected = true;
                    rightLayout.setSelected(false);
                    leftLayout.setSelected(true);
                    switchCategory(merchantType == 0 ? UFOMerchantMenuFragment.RMenuType.EFood : UFOMerchantMenuFragment.RMenuType.EBeverage);
                }
            }
        });

        rightLayout = v.findViewById(R.id.layout_menu_right);
        rightImage = (ImageView) rightLayout.findViewById(R.id.image_menu_right);
        rightImage.setImageDrawable(merchantType == 0 ? AppUtils.getDrawableCompat(R.drawable.selector_menu_beverages) : AppUtils.getDrawableCompat(R.drawable.selector_menu_food));
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rightLayout.isSelected()) {
                    searchHint = "Search beverages";
                    foodSelected = false;
                    leftLayout.setSelected(false);
                    rightLayout.setSelected(true);
                    switchCategory(merchantType == 0 ? UFOMerchantMenuFragment.RMenuType.EBeverage : UFOMerchantMenuFragment.RMenuType.EFood);
                }
            }
        });

        // Sets the starting selection from foodSelected, so exactly one of the two tabs is
        // selected.
        leftLayout.setSelected(foodSelected);
        rightLayout.setSelected(!foodSelected);
    }

    private UFOSearchLayout searchLayout;
    private String searchHint;
    private String searchCategory;
    private String searchText;

    /**
     * searchCategory labels the tracking event sent when a search starts: it is "Dine in Menu" for
     * table-service merchants or when the booking package is eat-in, and "Takeaway Menu"
     * otherwise. Each text change stores the keyword, toggles the result list and starts a new
     * search; cancelling only hides the list.
     */
    private void initSearch(View v) {
        searchCategory = "Takeaway Menu";
        if (merchant != null && (merchant.getServiceType() == UFOServiceType.ETableService || BookingManager.getInstance().getPackageType() == UFOPackageType.EEatIn))
            searchCategory = "Dine in Menu";

        searchLayout = (UFOSearchLayout) v.findViewById(R.id.layout_search);
        searchLayout.setViewNeedToHide(headersLayout);
        searchLayout.setOnStartSearchListener(new UFOSearchLayout.OnStartSearchListener() {
            @Override
            public void onStartSearch() {
                trackEvent(searchCategory, searchHint, "Search");
            }
        });
        searchLayout.setOnTextChangedListener(new UFOSearchLayout.OnTextChangedListener() {
            @Override
            public void onSearchTextChanged(String keyword) {
                searchText = keyword;
                updateSearchResultsVisibility(keyword);
                startSearch();
            }
        });
        searchLayout.setOnSearchCancelListener(new UFOSearchLayout.OnSearchCancelListener() {
            @Override
            public void onSearchCancel() {
                searchResultList.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Calls setEnabled only when the state actually changes, and does nothing before the search
     * layout is bound.
     */
    private void setSearchEnabled(boolean enabled) {
        if (searchLayout != null && enabled != searchLayout.isEnabled()) {
            searchLayout.setEnabled(enabled);
        }
    }

    /**
     * An empty keyword starts no search and leaves the old searchResults in place; the list is
     * hidden by updateSearchResultsVisibility instead. Each change submits its own SearchRunnable,
     * and whichever UpdateResultsRunnable runs last decides what the list shows.
     */
    private void startSearch() {
        if (!TextUtils.isEmpty(searchText)) {
            App.getExecutor().execute(new SearchRunnable(searchText));
        }
    }

    private void updateSearchResultsVisibility(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            searchResultList.setVisibility(View.INVISIBLE);
        } else {
            searchResultList.setVisibility(View.VISIBLE);
        }
    }

    private ListView searchResultList;
    private SearchAdapter searchAdapter;

    /**
     * Clicks are bounds-checked against searchResults, and only menu rows act on them. The
     * category passed to the details screen is worked out the same way as in SearchRunnable: for
     * example, merchantType 1 with foodSelected true gives EBeverage.
     */
    private void initSearchResults(View v) {
        searchResultList = (ListView) v.findViewById(R.id.list_search_results);
        searchAdapter = new SearchAdapter();
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < searchResults.size()) {
                    SearchResult result = searchResults.get(position);
                    switch (result.getType()) {
                        case EMenu:
                            if (result instanceof MenuResult) {
                                MenuResult menuResult = (MenuResult) result;
                                UFOCategoryType categoryType = UFOCategoryType.ENone;
                                if (merchantType == 0) {
                                    categoryType = (foodSelected ? UFOCategoryType.EFood : UFOCategoryType.EBeverage);
                                } else {
                                    categoryType = (foodSelected ? UFOCategoryType.EBeverage : UFOCategoryType.EFood);
                                }
                                UFOData item = menuResult.getItem();
                                UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, item.getId(), categoryType, parentClassName);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    private View cartLayout;
    private TextView cartCountText;

    private View billsLayout;
    private TextView billsCountText;

    /**
     * Only EHost mode binds the cart and bills buttons; in other modes they stay null, and
     * updateCartBadge returns early for those modes. The touch listener copies the pressed state
     * onto cartText and returns false, so the click listener still fires.
     */
    private void initCartBar(View v) {
        if (displayType == MenuDisplayType.EHost) {
            cartLayout = v.findViewById(R.id.layout_floating_add_to_cart);
            final TextView cartText = (TextView) v.findViewById(R.id.text_cart);
            cartLayout.setVisibility(View.INVISIBLE);
            cartLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            cartText.setSelected(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            cartText.setSelected(false);
                            break;
                    }
                    return false;
                }
            });
            cartLayout.setOnClickListener(this);
            cartCountText = (TextView) cartLayout.findViewById(R.id.text_num);

            billsLayout = v.findViewById(R.id.layout_floating_to_bills);
            billsLayout.setVisibility(View.INVISIBLE);
            billsLayout.setOnClickListener(this);
            billsCountText = (TextView) billsLayout.findViewById(R.id.text_num);

            updateCartBar();
        }
    }

    /**
     * There are three outcomes. If the booking belongs to another merchant, both buttons are GONE.
     * If it is this merchant but noMenuItems is set, both are INVISIBLE. Otherwise the cart shows
     * the line-item count, or, when the count is 0, the bills button shows the unpaid order count,
     * but only once DataHelpers is ready. For example, with 3 line items the bills button hides
     * and the cart reads "3".
     */
    private void updateCartBar() {
        if (BookingManager.getInstance().getMerchantId().equals(merchantId)) {
            if (!noMenuItems) {
                int count = BookingManager.getInstance().getLineItemCount();
                if (count > 0) {
                    if (billsLayout != null) {
                        billsLayout.setVisibility(View.INVISIBLE);
                    }
                    updateCartBadge(cartLayout, cartCountText, true, count);
                } else {
                    if (cartLayout != null) {
                        cartLayout.setVisibility(View.INVISIBLE);
                    }
                    updateCartBadge(billsLayout, billsCountText, DataHelpers.getInstance().isReady(),
                            HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid));
                }
            } else {
                if (billsLayout != null) {
                    billsLayout.setVisibility(View.INVISIBLE);
                }
                if (cartLayout != null) {
                    cartLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (billsLayout != null) {
                billsLayout.setVisibility(View.GONE);
            }
            if (cartLayout != null) {
                cartLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cart button opens order confirmation unless there is no host or restoreIfPending()
     * returns true. The bills button switches the home screen to the My Bills tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_floating_add_to_cart:
                if (host != null && !BookingManager.getInstance().restoreIfPending())
                    UFODisplayActivity.launch(getActivity(), UFODisplayType.EConfirmOrder, parentClassName);
                break;
            case R.id.layout_floating_to_bills:
                if (homeListener != null) {
                    homeListener.selectTab(UFOHomeTabDisplayType.EMyBills, false);
                }
                break;
        }
    }

    /**
     * Has an effect only in EHost mode. A count of 0 or less hides the button even when visible is
     * true.
     */
    private void updateCartBadge(View button, TextView v, boolean visible, int count) {
        if (displayType == MenuDisplayType.EHost) {
            if (visible && count > 0) {
                button.setVisibility(View.VISIBLE);
                v.setText(count+"");
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private UFOMerchantMenuFragment foodFragment;
    private UFOMerchantMenuFragment beverageFragment;

    /**
     * Child fragments that survived re-creation are reused by tag; in EHost mode they are handed
     * merchantId again through setMerchantId. New instances are only created here, and
     * showCategoryFragment adds them.
     */
    private void initChildFragments() {
        FragmentManager fm = getChildFragmentManager();
        // Tags come from buildFragmentTag, the same tags showCategoryFragment uses when it adds
        // the children, so a retained child is found here instead of being duplicated.
        Fragment f = fm.findFragmentByTag(UFOMerchantMenuFragment.buildFragmentTag(UFOMerchantMenuFragment.RMenuType.EFood));
        if (f != null && f instanceof UFOMerchantMenuFragment) {
            foodFragment = (UFOMerchantMenuFragment) f;
            if (displayType == MenuDisplayType.EHost) {
                foodFragment.setMerchantId(merchantId);
            }
        } else {
            foodFragment = UFOMerchantMenuFragment.newInstance(merchantId, UFOMerchantMenuFragment.RMenuType.EFood);
        }
        f = fm.findFragmentByTag(UFOMerchantMenuFragment.buildFragmentTag(UFOMerchantMenuFragment.RMenuType.EBeverage));
        if (f != null && f instanceof UFOMerchantMenuFragment) {
            beverageFragment = (UFOMerchantMenuFragment) f;
            if (displayType == MenuDisplayType.EHost) {
                beverageFragment.setMerchantId(merchantId);
            }
        } else {
            beverageFragment = UFOMerchantMenuFragment.newInstance(merchantId, UFOMerchantMenuFragment.RMenuType.EBeverage);
        }
    }

    /**
     * If the child manager already holds fragments, the tabs are refreshed and the selected child
     * is shown. Otherwise both children are added under their tags, and the child shown is picked
     * by merchantType alone. commitAllowingStateLoss lets this run after the state is saved, where
     * a plain commit would throw.
     */
    private void showCategoryFragment() {
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            updateCategoryTabs();
            if (merchantType == 0) {
                switchCategory(foodSelected ? UFOMerchantMenuFragment.RMenuType.EFood : UFOMerchantMenuFragment.RMenuType.EBeverage);
            } else {
                switchCategory(foodSelected ? UFOMerchantMenuFragment.RMenuType.EBeverage : UFOMerchantMenuFragment.RMenuType.EFood);
            }
        } else {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.menu_host, foodFragment, UFOMerchantMenuFragment.buildFragmentTag(UFOMerchantMenuFragment.RMenuType.EFood));
            transaction.add(R.id.menu_host, beverageFragment, UFOMerchantMenuFragment.buildFragmentTag(UFOMerchantMenuFragment.RMenuType.EBeverage));
            transaction.hide((merchantType == 0) ? beverageFragment : foodFragment);
            transaction.show((merchantType == 0) ? foodFragment : beverageFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * ENone is ignored. Each call commits its own transaction that hides one child and shows the
     * other.
     */
    private void switchCategory(UFOMerchantMenuFragment.RMenuType type) {
        if (type != UFOMerchantMenuFragment.RMenuType.ENone) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            switch (type) {
                case EFood:
                    transaction.hide(beverageFragment);
                    transaction.show(foodFragment);
                    break;
                case EBeverage:
                    transaction.hide(foodFragment);
                    transaction.show(beverageFragment);
                    break;
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Works from the merchant's category type for parentClassName. When both categories exist, the
     * tabs show and their images and selection are reset. A single category hides the tabs and
     * forces foodSelected so that category's child shows: for food only, merchantType 0 gives true
     * (left is food) and 1 gives false (right is food). Any other type hides the tabs and leaves
     * foodSelected as it was.
     */
    private void updateCategoryTabs() {
        if (merchant != null) {
            UFOMerchantCategoryType categoryType = merchant.getMerchantCategoryType(parentClassName);
            if (categoryType == UFOMerchantCategoryType.EFood_Beverage) {
                categoryLayout.setVisibility(View.VISIBLE);
                leftImage.setImageDrawable(merchantType == 0 ? AppUtils.getDrawableCompat(R.drawable.selector_menu_food) : AppUtils.getDrawableCompat(R.drawable.selector_menu_beverages));
                rightImage.setImageDrawable(merchantType == 0 ? AppUtils.getDrawableCompat(R.drawable.selector_menu_beverages) : AppUtils.getDrawableCompat(R.drawable.selector_menu_food));
                if (foodSelected) {
                    rightLayout.setSelected(false);
                    leftLayout.setSelected(true);
                } else {
                    rightLayout.setSelected(true);
                    leftLayout.setSelected(false);
                }
            } else if (categoryType == UFOMerchantCategoryType.EFood) {
                categoryLayout.setVisibility(View.GONE);
                foodSelected = (merchantType == 0);
            } else if (categoryType == UFOMerchantCategoryType.EBeverage) {
                categoryLayout.setVisibility(View.GONE);
                foodSelected = (merchantType == 0) ? false : true;
            } else {
                categoryLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resumes only the child that is currently visible, using the same mapping as the tabs:
     * merchantType 0 with foodSelected true resumes the food child, while merchantType 1 with
     * foodSelected true resumes the beverage child.
     */
    private void refreshCurrentFragment() {
        if (merchantType == 0) {
            if (foodSelected) {
                if (foodFragment != null) {
                    foodFragment.resumeFragment();
                }
            } else {
                if (beverageFragment != null) {
                    beverageFragment.resumeFragment();
                }
            }
        } else {
            if (foodSelected) {
                if (beverageFragment != null) {
                    beverageFragment.resumeFragment();
                }
            } else {
                if (foodFragment != null) {
                    foodFragment.resumeFragment();
                }
            }
        }
    }

    /**
     * Children resume first and the update receiver is registered. In EHost mode the whole screen
     * is then rebuilt from current data: the search query is restored or cancelled, the merchant
     * is looked up again, the children are re-linked and shown, the cart and bills are refreshed,
     * and missing merchant data is requested. In every mode it becomes the booking listener and
     * retries the free discount items.
     */
    @Override
    public void resumeFragment() {
        super.resumeFragment();

        resumeChildFragments();

        registerUpdateReceiver();

        if (displayType == MenuDisplayType.EHost) {
            if (searchLayout != null) {
                searchLayout.restoreQuery();
            }
            // A visible result list is cancelled while SearchManager reports itself active.
            if (searchResultList.getVisibility() == View.VISIBLE && SearchManager.getInstance().isActive()) {
                searchLayout.clickCancel();
            }

            refreshEmptyFlag();
            loadMerchant();
            updateEmptyState();
            updateTitle();

            initChildFragments();
            showCategoryFragment();
            updateCartBar();
            refreshBillsBadge();
            loadMerchantData();
        }

        BookingManager.getInstance().setListener(this);

        applyDiscountItems();
    }

    /**
     * Mirrors resumeFragment and clears both the DataHelpers and BookingManager listeners, so
     * their callbacks stop reaching a paused fragment.
     */
    @Override
    public void pauseFragment() {
        super.pauseFragment();

        pauseChildFragments();

        unregisterUpdateReceiver();

        DataHelpers.getInstance().clearListener(this);
        BookingManager.getInstance().setListener(null);
    }

    /**
     * Re-runs the search while results are on screen; otherwise refreshes the category children.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (searchResultList != null && searchAdapter != null && searchResultList.getVisibility() == View.VISIBLE) {
            startSearch();
        } else {
            showCategoryFragment();
        }
    }

    private void refreshBillsBadge() {
        if (homeListener != null) {
            homeListener.refreshTab(UFOHomeTabDisplayType.EMyBills);
        }
    }

    /**
     * Time windows and beacons are requested only when the merchant has none. Any load type other
     * than ENone triggers requestData. For ECategories, search is also disabled behind a progress
     * dialog, which onRequestResult undoes when EGetCategories fails or any menu-item or modifier
     * response arrives.
     */
    public void loadMerchantData() {
        if (merchant != null) {
            if (!merchant.hasTimeWindows()) {
                DataHelpers.getInstance().loadTimeWindows(merchant);
            }
            if (!merchant.hasBeacons()) {
                DataHelpers.getInstance().loadBeacons(merchant);
            }
            if (merchant.getLoadType() != UFOMerchantLoadType.ENone) {
                if (merchant.getLoadType() == UFOMerchantLoadType.ECategories) {
                    setSearchEnabled(false);
                    showProgressResource(R.string.progress_loading);
                }
                merchant.requestData();
            }
        }
    }

    @Override
    protected void onDataReceived(UFOData many, UFOOptType optType, UFODataType dataType) {
        // Ignores data for other merchants; a null payload is skipped.
        if (many != null && many.getId().equals(merchantId)) {
            showCategoryFragment();
            refreshCurrentFragment();
        }
    }

    @Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object object) {
        switch (type) {
            case EGetTimeWindows:
                if (code != UFOHttpCode.EOk) {
                    handleHttpError(code, object);
                }
                break;
            case EGetTimeWindow:
                // The refresh below runs whether or not the request succeeded, as long as the menu
                // belongs to this merchant; only success re-runs a visible search.
                if (object instanceof UFOMenu) {
                    if (code != UFOHttpCode.EOk) {
                        handleHttpError(code, object);
                    } else {
                        if (searchResultList != null && searchAdapter != null && searchResultList.getVisibility() == View.VISIBLE) {
                            startSearch();
                        }
                    }
                    UFOMenu menu = (UFOMenu) object;
                    if (merchantId.equals(menu.getMerchantId())) {
                        showCategoryFragment();
                        refreshCurrentFragment();
                    }
                }
                break;
            case EGetCategories:
                if (code != UFOHttpCode.EOk) {
                    setSearchEnabled(true);
                    dismissProgressDialog();
                    handleHttpError(code, object);
                }
                break;
            case EGetCategory:
                if (code == UFOHttpCode.EOk) {
                    if (object instanceof CategoryData) {
                        CategoryData category = (CategoryData) object;
                        if (merchantId.equals(category.getMerchantId())) {
                            // A category arriving for this merchant re-enters loadMerchantData,
                            // which requests data again while the load type is not ENone.
                            loadMerchantData();
                        }
                    }
                } else {
                    handleHttpError(code, object);
                }
                break;
            // These responses always re-enable search and dismiss the progress shown by
            // loadMerchantData, even on failure. On success the visible child is refreshed and the
            // free discount items are retried now that menus exist.
            case EGetMenuItems:
            case EGetModifierGroups:
            case EGetModifierGroup:
            case EGetModifiers:
                setSearchEnabled(true);
                dismissProgressDialog();
                if (code == UFOHttpCode.EOk) {
                    showCategoryFragment();
                    refreshCurrentFragment();
                    applyDiscountItems();
                } else {
                    handleHttpError(code, object);
                }
                break;
            case EGetMenuItem:
                if (code == UFOHttpCode.EOk && object instanceof UFOMenu) {
                    UFOMenu menu = (UFOMenu) object;
                    if (merchantId.equals(menu.getMerchantId())) {
                        showCategoryFragment();
                        refreshCurrentFragment();
                    }
                }
                break;
            case EGetMerchant:
                if (code == UFOHttpCode.EOk && object instanceof Merchant) {
                    Merchant updated = (Merchant) object;
                    // When the merchant's reverse flag flips, the food and beverage tabs swap
                    // sides, so foodSelected is toggled to keep the same category on screen. For
                    // example, going from 0 to 1 with food on the selected left tab sets
                    // foodSelected to false, which selects the right tab, where food now is.
                    if (updated.getFoodBeverageReverse() != merchantType) {
                        merchantType = updated.getFoodBeverageReverse();
                        foodSelected = (foodSelected) ? false : true;
                        showCategoryFragment();
                    }
                }
                break;
            case EGetDeal:
                if (code == UFOHttpCode.EOk && object instanceof UFODeal) {
                    UFODeal deal = (UFODeal) object;
                    if (merchantId.equals(deal.getMerchantId())) {
                        showCategoryFragment();
                        refreshCurrentFragment();
                    }
                }
                break;
        }
    }

    /**
     * Free-item deal taken from the merchant in loadArguments; applyDiscountItems uses it.
     */
    private UFODeal deal;
    /**
     * The line item built most recently by applyDiscountItems or addMenuToCart.
     * handleBookingAction reads it when the booking callback arrives, so a newer build replaces
     * the item that callback acts on.
     */
    private UFOLineItem lineItem;

    /**
     * Runs only when the account is effective, the deal is usable, the booking is ready, the
     * merchant has menus and the deal's minimum spend is 0. Each discount entry becomes a discount
     * line item, and an item already in the booking is skipped. When addToCart() returns true, a
     * package update is posted, and its EUpdate callback adds lineItem.
     */
    private void applyDiscountItems() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective() && deal != null && deal.isUseable() && BookingManager.getInstance().isReady()) {
            if (merchant.getMenus() != null && !merchant.getMenus().isEmpty()) {
                if (deal.getMiniSpend() == 0) {
                    ArrayList<UFOData> list = deal.getDiscountMenuList();
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            DiscountMenu entry = (DiscountMenu) deal.getDiscountMenuList().get(i);
                            UFOMenu menu = (UFOMenu) merchant.getMenu(entry.getItemId());
                            lineItem = new UFOLineItem(menu);
                            lineItem.updateIsDiscountItem(true);
                            if (!BookingManager.getInstance().containsLineItem(lineItem)) {
                                lineItem.checkAddToCart();
                                if (lineItem.addToCart()) {
                                    updatePackageType(AppPreferences.getInstance().getPackageType(parentClassName));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Modifier groups come from the merchant for this menu id, or from the item's defaults when
     * the merchant has none. For an empty cart the merchant must be open now and the item visible
     * in categoryId. For a cart that already has items, the package type must match instead. A
     * successful addToCart() posts the package update that finishes the add.
     */
    public void addMenuToCart(UFOData menu, String categoryId) {
        if (menu != null && menu instanceof UFOMenu) {
            UFOMenu itemData = (UFOMenu) menu;
            lineItem = new UFOLineItem(itemData);
            ArrayList<UFOData> groups = merchant.getModifiersForMenu(itemData.getId());
            if (groups != null && !groups.isEmpty()) {
                lineItem.initGroupToModifiers(groups);
            } else {
                lineItem.initGroupToModifiers(itemData.defaultModifiers());
            }

            lineItem.checkAddToCart();

            if (BookingManager.getInstance().getLineItemCount() == 0) {
                if (!AppUtils.isOpenNow(merchant)) {
                    showAlert(getString(R.string.alert_message_restaurant_is_closed));
                } else if (!itemData.isVisible(categoryId)) {
                    showAlert(getString(R.string.error_message_the_menu_data_is_not_latest_please_refresh_and_try_again));
                } else {
                    if (lineItem.addToCart()) {
                        updatePackageType(AppPreferences.getInstance().getPackageType(parentClassName));
                    }
                }
            } else {
                if (canAddToCurrentBill()) {
                    if (lineItem.addToCart()) {
                        updatePackageType(AppPreferences.getInstance().getPackageType(parentClassName));
                    }
                } else {
                    // The alert names the package type of the existing bill, dine in or take away,
                    // which the current screen's package type does not match.
                    showAlert(getString(R.string.alert_message_pay_existed_bill_first, getString(BookingManager.getInstance().getPackageType() == UFOPackageType.EEatIn ? R.string.text_dine_in : R.string.text_take_away)));
                }
            }
        }
    }

    /**
     * Shows a progress dialog, which handleBookingAction dismisses when the EUpdate result comes
     * back.
     */
    private void updatePackageType(UFOPackageType packageType) {
        showProgressResource(R.string.progress_checking);
        DataEvent event = new DataEvent(merchant, packageType);
        BookingManager.getInstance().postEvent(UFOBookingType.EUpdate, event);
    }

    /**
     * True when the booking has no package type yet or has the same one stored in preferences for
     * parentClassName. For example, a booking set to EEatIn with a takeaway preference returns
     * false.
     */
    private boolean canAddToCurrentBill() {
        return (BookingManager.getInstance().getPackageType() == UFOPackageType.ENone || BookingManager.getInstance().getPackageType() == AppPreferences.getInstance().getPackageType(parentClassName));
    }

    /**
     * Runs after the EUpdate callback and calls addToCart() again on the same item. Regular items
     * must pass canAddItem or the limit alert is shown; discount items skip that check.
     */
    private void addLineItemToCart() {
        if (lineItem.addToCart()) {
            if (!lineItem.isDiscountItem()) {
                if (BookingManager.getInstance().canAddItem(lineItem)) {
                    BookingManager.getInstance().postEvent(UFOBookingType.EAddLineItem, lineItem);
                } else {
                    showAlert(getString(R.string.alert_message_reach_limit));
                }
            } else {
                BookingManager.getInstance().postEvent(UFOBookingType.EAddLineItem, lineItem);
            }
        }
    }

    /**
     * The title is always the cannot-add-to-cart text, and the OK button only closes the dialog.
     * Touches outside do not close it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.alert_title_cannot_add_to_cart);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Posts the result through App.post, the same path search results take back to the list, and
     * handles it later in handleBookingAction.
     */
    @Override
    public void onBookingChanged(UFOBookingType type, boolean success) {
        App.post(new BookingRunnable(type, success));
    }

    /**
     * The success flag is not consulted. EUpdate finishes the add started by updatePackageType.
     * EAddLineItem opens order confirmation for a regular item. For a discount item it marks the
     * booking not ready, which blocks applyDiscountItems' isReady check, and refreshes the cart
     * bar.
     */
    private void handleBookingAction(UFOBookingType type, boolean success) {
        switch (type) {
            case EUpdate:
                dismissProgressDialog();
                addLineItemToCart();
                break;
            case EAddLineItem:
                if (!lineItem.isDiscountItem()) {
                    UFODisplayActivity.launch(getActivity(), UFODisplayType.EConfirmOrder, parentClassName);
                } else {
                    BookingManager.getInstance().setReady(false);
                    updateCartBar();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the tab selection. When restoring, a missing key gives true, the left tab.
        outState.putBoolean("OUT_FOOD_SELECTED", foodSelected);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            foodSelected = savedInstanceState.getBoolean("OUT_FOOD_SELECTED", true);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private enum ResultDisplayType {
        /**
         * The codes of EName and EMenu are the adapter's view types, and ECount's code 2 is the
         * view type count, so any new row kind needs a code below ECount and ECount must be raised
         * to match.
         */
        EName(0),
        EMenu(1),
        ECount(2),
        ENone(0xFF);

        private int code;

        ResultDisplayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Base row of the search list; its type selects the layout and whether the row is clickable.
     */
    private class SearchResult {
        private ResultDisplayType type;

        SearchResult(ResultDisplayType type) {
            this.type = type;
        }

        public ResultDisplayType getType() {
            return type;
        }
    }

    /**
     * Replaced as a whole by UpdateResultsRunnable and not changed in place after that; the
     * adapter and the click handler index into it.
     */
    private ArrayList<SearchResult> searchResults = new ArrayList<>();

    private class NameResult extends SearchResult {
        private String categoryName = "";

        NameResult(String name) {
            super(ResultDisplayType.EName);
            categoryName = name;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    private class MenuResult extends SearchResult {
        private UFOData item;

        MenuResult(UFOData object) {
            super(ResultDisplayType.EMenu);
            item = object;
        }

        public UFOData getItem() {
            return item;
        }
    }

    private static class NameViewHolder {
        TextView name;
    }

    private static class MenuViewHolder {
        ImageView image;
        TextView name;
        TextView price;
    }

    /**
     * Category name rows act as disabled section headers, and menu rows are clickable.
     */
    private class SearchAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < searchResults.size()) {
                return searchResults.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks rely on position instead.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return ResultDisplayType.ECount.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < searchResults.size()) {
                SearchResult result = searchResults.get(position);
                return result.getType().getCode();
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            if (position >= 0 && position < searchResults.size()) {
                SearchResult result = searchResults.get(position);
                switch (result.getType()) {
                    case EMenu:
                        return true;
                    case EName:
                        return false;
                }
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        /**
         * A recycled convertView is cast to the holder for this row's type. getItemViewType keeps
         * the ListView passing views of the matching type only. A position out of range returns
         * convertView as given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= 0 && position < searchResults.size()) {
                SearchResult result = searchResults.get(position);
                switch (result.getType()) {
                    case EName:
                        NameViewHolder nameViewHolder;
                        if (convertView == null) {
                            convertView = View.inflate(getContext(), R.layout.list_item_search_name, null);
                            nameViewHolder = new NameViewHolder();
                            nameViewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
                            convertView.setTag(nameViewHolder);
                        } else {
                            nameViewHolder = (NameViewHolder) convertView.getTag();
                        }
                        if (result instanceof NameResult) {
                            NameResult res = (NameResult) result;
                            nameViewHolder.name.setText(res.getCategoryName().toUpperCase());
                        }
                        break;
                    case EMenu:
                        MenuViewHolder menuViewHolder;
                        if (convertView == null) {
                            convertView = View.inflate(getContext(), R.layout.list_item_search_menu, null);
                            menuViewHolder = new MenuViewHolder();
                            menuViewHolder.image = (ImageView) convertView.findViewById(R.id.image_menu);
                            menuViewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
                            menuViewHolder.price = (TextView) convertView.findViewById(R.id.text_price);
                            convertView.setTag(menuViewHolder);
                        } else {
                            menuViewHolder = (MenuViewHolder) convertView.getTag();
                        }
                        if (result instanceof MenuResult) {
                            MenuResult res = (MenuResult) result;
                            UFOData object = res.getItem();
                            if (object instanceof UFOMenu) {
                                UFOMenu menu = (UFOMenu) object;
                                loadImage(menuViewHolder.image, menu.getImageURL(), UFOImageType.EResource);
                                menuViewHolder.name.setText(menu.getName());
                                // Price text is the menu's symbol followed by its scriptPrice
                                // formatted by AppUtils.formatPrice.
                                String price = menu.symbol() + AppUtils.formatPrice(menu.scriptPrice());
                                menuViewHolder.price.setText(price);
                            }
                        }
                        break;
                }
            }
            return convertView;
        }
    }

    /**
     * Runs on the executor and reads merchant, merchantType and foodSelected when it runs, not
     * when it was created. For each category that has visible menus, it adds a header row followed
     * by the matching visible menus. A category whose own name matches includes all of its visible
     * menus. For example, the query "cof" gives all of "Coffee", or just "Coffee cake" under
     * "Cakes". Matching ignores case.
     */
    private class SearchRunnable implements Runnable {
        private String query;

        private SearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            ArrayList<SearchResult> results = new ArrayList<>();

            if (merchant != null) {
                UFOCategoryType categoryType = UFOCategoryType.ENone;
                if (merchantType == 0) {
                    categoryType = (foodSelected ? UFOCategoryType.EFood : UFOCategoryType.EBeverage);
                } else {
                    categoryType = (foodSelected ? UFOCategoryType.EBeverage : UFOCategoryType.EFood);
                }
                ArrayList<UFOData> list = merchant.getCategoryMenus(parentClassName, categoryType);
                if (list != null && !list.isEmpty()) {
                    for (UFOData object : list) {
                        if (object instanceof CategoryData) {
                            CategoryData category = (CategoryData) object;
                            if (!category.hasNoVisibleMenu(parentClassName, categoryType)) {
                                boolean nameMatched = category.getName().toLowerCase().contains(query.toLowerCase());
                                ArrayList<UFOData> menus = category.getMenusFor(parentClassName, categoryType);
                                ArrayList<SearchResult> matchedResults = new ArrayList<>();
                                for (UFOData data : menus) {
                                    // The cast requires every entry returned by getMenusFor to be
                                    // a UFOMenu.
                                    UFOMenu menu = (UFOMenu) data;
                                    if (menu.isVisible(category.getId())) {
                                        if (nameMatched || menu.getName().toLowerCase().contains(query.toLowerCase())) {
                                            matchedResults.add(new MenuResult(menu));
                                        }
                                    }
                                }

                                if (!matchedResults.isEmpty()) {
                                    results.add(new NameResult(category.getName()));
                                    results.addAll(matchedResults);
                                }
                            }
                        }
                    }
                }
            }

            // Posts even an empty list, so a search with no matches clears earlier rows.
            App.post(new UpdateResultsRunnable(results));
        }
    }

    /**
     * Installs a finished result list and notifies the adapter; it is created only through
     * App.post from SearchRunnable.
     */
    private class UpdateResultsRunnable implements Runnable {
        private ArrayList<SearchResult> results;

        UpdateResultsRunnable(ArrayList<SearchResult> newResults) {
            results = newResults;
        }

        @Override
        public void run() {
            searchResults = results;
            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }
        }
    }

    private class BookingRunnable implements Runnable {
        private UFOBookingType type;
        /**
         * Carries the success flag from onBookingChanged into handleBookingAction.
         */
        private boolean refresh;

        BookingRunnable(UFOBookingType type, boolean refresh) {
            this.type = type;
            this.refresh = refresh;
        }

        @Override
        public void run() {
            handleBookingAction(type, refresh);
        }
    }
}
