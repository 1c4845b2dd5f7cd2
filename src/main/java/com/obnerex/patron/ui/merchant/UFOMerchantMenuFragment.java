/*
 * Shows a merchant's food or beverage menu as a category header, a drop-down list of categories,
 * and two child fragments in one host frame, of which one is shown at a time. The whole-menu
 * fragment serves the EAll entry, and the single-category fragment serves favorites, recent,
 * others and individual categories. The merchant id and menu type come from the arguments, and the
 * root view is inflated once and reused on later onCreateView calls. On resume, on updateUI and
 * after certain request results, a CategoryLoader is passed to App.e().execute. It builds the
 * entry list from the cached Merchant and hands a CategoriesUpdater to App.a. That updater swaps
 * the list, keeps the same selection where it can, and shows the selected entry's fragment.
 * Pull-to-refresh asks the cached merchant to request fresh data.
 */
package com.obnerex.patron.ui.merchant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOMerchantLoadType;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFOSwipeRefreshLayout;
import com.obnerex.patron.ui.home.UFOMenuBaseFragment;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class UFOMerchantMenuFragment extends UFOMenuBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        FragmentSelectionListener {

    private ImageView expandIcon;
    /**
     * Any type other than EFood, including ENone, is queried as EBeverage, because both
     * setupCategoryFragments and CategoryLoader test only for EFood.
     */
    private RMenuType menuType = RMenuType.ENone;
    private CategorySpinnerAdapter categoryAdapter;
    private UFOSwipeRefreshLayout swipeRefresh;
    private View categoriesButton;
    private TextView categoryNameText;
    private FrameLayout categoriesHost;

    /**
     * Stays null until the first CategoriesUpdater runs. It is then replaced as a whole, never
     * changed in place, and the popup adapter holds the same list reference.
     */
    private ArrayList<CategoryItem> categoryItems = null;
    /**
     * This is the class name of the grandparent fragment. It is passed as a filter key to every
     * Merchant and CategoryData query, and stays null when there is no grandparent.
     */
    private String parentClassName;

    private Merchant merchant;

    private View rootView;
    /**
     * Built on the first header click and reused for every later one.
     */
    private PopupWindow categoryPopup;


    private UFOMerchantCategoryFragment categoryFragment;
    private UFOMerchantALLCategoryFragment allCategoryFragment;

    private String merchantId = "";
    /**
     * Tracks whether the popup is open and drives the selected state of the expand icon in
     * updateCategoryHeader.
     */
    private boolean expanded = false;
    /**
     * Index into categoryItems of the entry named in the header. It resets to 0 when the merchant
     * id changes, and after a reload it follows the same entry or falls back to 0.
     */
    private int selectedIndex = 0;

    @Override
    protected String getScreenName() {
        return UFOMerchantMenuFragment.class.getSimpleName();
    }

    /**
     * The id and type code go into the arguments, which readArguments reads back on the first
     * onCreateView.
     */
    public static UFOMerchantMenuFragment newInstance(String merchantId, RMenuType fragmentType) {
        UFOMerchantMenuFragment fragment = new UFOMerchantMenuFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_ID", merchantId);
        args.putInt("EXTRA_TYPE", fragmentType.getCode());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getClassName() {
        // This uses the same format as buildFragmentTag, so EFood gives "UFORMenuFragmentEFood". A
        // tag built before the fragment exists therefore matches this instance.
        return "UFORMenuFragment" + menuType;
    }

    public static String buildFragmentTag(RMenuType navType) {
        return "UFORMenuFragment" + navType;
    }

    /**
     * The override neither writes to the bundle nor calls super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void readArguments() {
        Bundle args = getArguments();

        if (args != null) {
            // An absent or unknown code becomes ENone through fromCode.
            menuType = RMenuType.fromCode(args.getInt("EXTRA_TYPE", RMenuType.ENone.getCode()));
            merchantId = args.getString("EXTRA_ID", "");
            // The merchant is looked up by id. onRefresh and CategoryLoader do nothing with it
            // when it is null.
            merchant = getCachedData(merchantId);
        }

        // Both levels are checked, so parentClassName is set only when this fragment is nested two
        // deep.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null) {
            parentClassName = getParentFragment().getParentFragment().getClass().getName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root view must be detached from its old container first, because Android throws
        // when a view that already has a parent is added again. Argument reading and setup
        // therefore run only on the first call.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            readArguments();
            rootView = inflater.inflate(R.layout.fragment_merchant_menu, container, false);

            setupSwipeRefresh(rootView);
            setupCategoriesButton(rootView);
        }
        return rootView;
    }

    public void setMerchantId(String merchantId) {
        Log.d("UFORMenuFragment", "update - MerchantId: " + merchantId);
        // Switching to a different merchant resets the selection to the first entry. Setting the
        // same id keeps the selection, but it still reloads the cached merchant and collapses the
        // header.
        if (!this.merchantId.equals(merchantId)) {
            selectedIndex = 0;
        }

        this.merchantId = merchantId;
        merchant = getCachedData(this.merchantId);
        expanded = false;
    }

    private void setupSwipeRefresh(View root) {
        swipeRefresh = (UFOSwipeRefreshLayout)root.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        // This moves the refresh spinner's end position down by the dimension resource, with no
        // scaling.
        swipeRefresh.setProgressViewOffset(false, 0, AppUtils.getDimensionPixels(R.dimen.merchant_details_refresh_top));
    }

    private void setupCategoriesButton(View root) {
        categoriesButton = root.findViewById(R.id.btn_show_categories);
        categoryNameText = (TextView)categoriesButton.findViewById(R.id.text_category_name);
        expandIcon = (ImageView)categoriesButton.findViewById(R.id.image_expand);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled before the header is redrawn so the icon reflects the open
                // state. Closing the popup by any route sets it back to false through the dismiss
                // listener.
                expanded = !expanded;
                updateCategoryHeader(false);
                showCategoryPopup(categoriesButton);
            }
        });

        categoriesHost = (FrameLayout)root.findViewById(R.id.categories_host);
        // Order matters here: setupCategoryFragments fills the two fields that
        // attachCategoryFragments adds to the transaction.
        setupCategoryFragments();
        attachCategoryFragments();
    }

    private void setupCategoryFragments() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(UFOMerchantALLCategoryFragment.class.getName());
        UFOCategoryType cateType = menuType == RMenuType.EFood ? UFOCategoryType.EFood : UFOCategoryType.EBeverage;
        // If the child manager already holds the tagged fragment, it is reused and re-pointed at
        // this merchant and type. A new one only gets this fragment as its scroll listener.
        if (fragment != null && fragment instanceof UFOMerchantALLCategoryFragment) {
            allCategoryFragment = (UFOMerchantALLCategoryFragment)fragment;
            allCategoryFragment.setMerchant(merchantId, cateType, this);
        } else {
            allCategoryFragment = UFOMerchantALLCategoryFragment.newInstance(merchantId, cateType);
            allCategoryFragment.setScrollListener(this);
        }

        fragment = fm.findFragmentByTag(UFOMerchantCategoryFragment.class.getName());
        if (fragment != null && fragment instanceof UFOMerchantCategoryFragment) {
            categoryFragment = (UFOMerchantCategoryFragment)fragment;
            categoryFragment.updateMerchant(merchantId,"", UFOMerchantCategoryFragment.DisplayType.ENone, cateType, this);
        } else {
            categoryFragment = UFOMerchantCategoryFragment.newInstance(merchantId,"", cateType);
            categoryFragment.setScrollListener(this);
        }
    }

    private void attachCategoryFragments() {
        FragmentManager fm = getChildFragmentManager();

        List<Fragment> fs = fm.getFragments();
        // Fragments are added only when the child manager holds none, so restored fragments are
        // not added twice. The initial state shows the whole-menu fragment and hides the
        // single-category one.
        if (fs == null || fs.isEmpty()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.categories_host, categoryFragment, UFOMerchantCategoryFragment.class.getName());
            ft.add(R.id.categories_host, allCategoryFragment, UFOMerchantALLCategoryFragment.class.getName());
            ft.hide(categoryFragment);
            ft.show(allCategoryFragment);

            // Allows the commit even after the host's state has been saved.
            ft.commitAllowingStateLoss();
        }
    }

    private void showCategory(final CategoryItem item) {
        // A null item or a detached fragment ends the call before any fragment manager is touched.
        if (item == null || !isAdded())
            return;

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentByTag(UFOMerchantALLCategoryFragment.class.getName());
        Fragment fragment1 = fm.findFragmentByTag(UFOMerchantCategoryFragment.class.getName());
        // Both tagged fragments must already be in the child manager. If either is missing, the
        // transaction is dropped without a commit.
        if (fragment != null && fragment instanceof UFOMerchantALLCategoryFragment) {
            allCategoryFragment = (UFOMerchantALLCategoryFragment)fragment;
        } else {
            return;
        }

        if (fragment1 != null && fragment1 instanceof UFOMerchantCategoryFragment) {
            categoryFragment = (UFOMerchantCategoryFragment)fragment1;
        } else {
            return;
        }

        // The four single-category display types reuse one fragment, fed with the entry's
        // categoryId. Any other display type, such as ENone, commits an empty transaction.
        switch (item.displayType) {
            case ECategory:
            case EFavorites:
            case EOthers:
            case ERecent:
                categoryFragment.updateMerchant(item.merchantId, item.categoryId, item.displayType, item.categoryType, this);
                ft.hide(allCategoryFragment);
                ft.show(categoryFragment);
                break;

            case EAll:
                allCategoryFragment.setMerchant(item.merchantId, item.categoryType, this);
                ft.hide(categoryFragment);
                ft.show(allCategoryFragment);
                break;
        }

        ft.commitAllowingStateLoss();
    }

    private void updateCategoryHeader(boolean updateContent) {
        // With no entries the header text and icon are left unchanged.
        if (categoryItems == null || categoryItems.isEmpty())
            return;

        // An out-of-range index skips the text and content update, but the icon below is still
        // refreshed.
        if (selectedIndex >= 0 && selectedIndex < categoryItems.size()) {
            CategoryItem item = categoryItems.get(selectedIndex);
            categoryNameText.setText(item.name.toUpperCase());
            if (updateContent)
                showCategory(item);
        }

        expandIcon.setSelected(expanded);
    }

    /**
     * The adapter is created from the current categoryItems on first use. Later lists reach it
     * through setItems in CategoriesUpdater.
     */
    private void showCategoryPopup(View anchor) {
        if (categoryPopup == null) {
            View content = View.inflate(getContext(), R.layout.popup_choose_categoy, null);
            ListView list = (ListView)content.findViewById(R.id.list_categories);
            categoryAdapter = new CategorySpinnerAdapter(categoryItems);
            list.setAdapter(categoryAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks outside the current list bounds are ignored.
                    if (position >= 0 && position < categoryItems.size()) {
                        // Only a different entry swaps the child fragment. Picking the current
                        // entry again just collapses the header and closes the popup.
                        boolean updateContent = selectedIndex != position;
                        selectedIndex = position;
                        expanded = false;
                        updateCategoryHeader(updateContent);

                        // The dismiss call is wrapped in a Runnable given to App.a. It rechecks
                        // isShowing because the popup may already be closed when the Runnable
                        // runs.
                        App.a(new Runnable() {
                            @Override
                            public void run() {
                                if (categoryPopup != null && categoryPopup.isShowing())
                                    categoryPopup.dismiss();
                            }
                        });
                    }
                }
            });

            categoryPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryPopup.setBackgroundDrawable(AppUtils.getDrawableCompat(R.drawable.shape_popup_choose_category_background));
            categoryPopup.setOutsideTouchable(false);
            categoryPopup.setTouchable(true);
            categoryPopup.setFocusable(true);
            // Whichever way the popup closes, this resets the flag and redraws the header without
            // switching content.
            categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    expanded = false;
                    updateCategoryHeader(false);
                }
            });
        }

        // Calls update on the existing window before it is anchored below the header button with
        // no offset.
        categoryPopup.update();
        categoryPopup.showAsDropDown(anchor, 0, 0);
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
        // Child fragments resume before the spinner is stopped and the menu list is rebuilt.
        resumeChildFragments();

        Log.d("UFORMenuFragment", "MerchantId: " + merchantId);

        stopRefreshing(swipeRefresh);
        loadMenu();
    }

    @Override
    public void onFragmentSelected(Fragment fragment, boolean selected) {
        // A child's selection event toggles pull-to-refresh only if that child is the one
        // currently visible.
        if (categoryFragment.isVisible() && fragment instanceof UFOMerchantCategoryFragment)
            swipeRefresh.setEnabled(selected);

        if (allCategoryFragment.isVisible() && fragment instanceof UFOMerchantALLCategoryFragment)
            swipeRefresh.setEnabled(selected);
    }

    @Override
    public void onRefresh() {
        // Without a cached merchant nothing is requested, and the spinner is hidden at once.
        if (merchant != null) {
            // Time windows, the restaurant and category data are requested in sequence. The
            // spinner is hidden later, when the EGetMenuItems result arrives in onRequestResult.
            DataHelpers.getInstance().loadTimeWindows(merchant);
            DataHelpers.getInstance().loadRestaurant(merchant.getId(), 0L);
            merchant.setLoadType(UFOMerchantLoadType.ECategories);
            merchant.requestData();
        } else {
            hideRefreshing();
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The list is rebuilt before the update receiver is registered. pauseFragment unregisters
        // it again.
        loadMenu();
        registerUpdateReceiver();
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        pauseChildFragments();
        unregisterUpdateReceiver();
    }

    private void hideRefreshing() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    private void loadMenu() {
        // Without an attached activity no loader is scheduled, so no UI updates are posted.
        if (getActivity() != null) {
            App.e().execute(new CategoryLoader());
        }
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode httpCode, Object object) {
        switch (requestType) {
            // The spinner is hidden whatever the outcome. Only a successful response triggers a
            // rebuild, and a failure goes to handleHttpError.
            case EGetMenuItems: {
                hideRefreshing();
                if (httpCode == UFOHttpCode.EOk)
                    App.e().execute(new CategoryLoader());
                else
                    handleHttpError(httpCode, object);
                break;
            }
            case EGetTimeWindows:
                if (httpCode != UFOHttpCode.EOk)
                    handleHttpError(httpCode, object);
                break;
            case EGetTimeWindow:
                if (httpCode == UFOHttpCode.EOk) {
                    Log.d("UFORMenuFragment", "EGetTimeWindow");
                    loadMenu();
                } else {
                    handleHttpError(httpCode, object);
                }
                break;
            case EGetCategories:
                if (httpCode != UFOHttpCode.EOk)
                    handleHttpError(httpCode, object);
                break;
            case EGetMenuItem:
                // Only a successful result carrying a UFOMenu for this merchant triggers a
                // rebuild. Other EGetMenuItem results, including failures, are ignored without
                // error handling.
                if (httpCode == UFOHttpCode.EOk && object instanceof UFOMenu) {
                    UFOMenu menu = (UFOMenu) object;
                    if (merchantId.equals(menu.getMerchantId()))
                        App.e().execute(new CategoryLoader());
                }
                break;
            case EGetModifierGroups:
                if (httpCode != UFOHttpCode.EOk)
                    handleHttpError(httpCode, object);
                break;
        }
    }

    /**
     * Builds entries in a fixed order: a "menu categories" EAll entry when the merchant has any
     * menu, then Favorites, then Recent orders, then one entry per category. For example, a
     * merchant with menus, no favorites, some recent orders, category A with visible menus and
     * category B without gives [menu categories, Recent orders, A].
     */
    private class CategoryLoader implements Runnable {
        @Override
        public void run() {
            ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();
            String name;

            // Without a cached merchant the list stays empty, which makes the updater hide the
            // header and the host.
            if (merchant != null) {
                ArrayList<UFOData> categories;
                UFOCategoryType categoryType = (menuType == RMenuType.EFood) ? UFOCategoryType.EFood : UFOCategoryType.EBeverage;
                categories = merchant.getCategoryMenus(parentClassName, categoryType);
                ArrayList<UFOData> merchantMenu = merchant.getMenus();
                ArrayList<UFOData> menus;

                if (merchantMenu != null && !merchantMenu.isEmpty()) {
                    name = AppUtils.getStringById(R.string.text_menu_categories);
                    items.add(new CategoryItem(name, merchantId, "", categoryType, UFOMerchantCategoryFragment.DisplayType.EAll));
                }

                menus = merchant.getDefaultMenusByCategory(parentClassName, categoryType);
                if (menus != null && !menus.isEmpty()) {
                    name = AppUtils.getStringById(R.string.text_favorites);
                    items.add(new CategoryItem(name, merchantId, "", categoryType, UFOMerchantCategoryFragment.DisplayType.EFavorites));
                }

                menus = merchant.getRecentMenusByCategory(parentClassName, categoryType);
                if (menus != null && !menus.isEmpty()) {
                    name = AppUtils.getStringById(R.string.text_recent_orders);
                    items.add(new CategoryItem(name, merchantId, "", categoryType, UFOMerchantCategoryFragment.DisplayType.ERecent));
                }

                if (categories != null) {
                    // The loop runs over a copy, so later changes to the merchant's own list
                    // cannot reach this iterator.
                    categories = new ArrayList<UFOData>(categories);

                    for (UFOData item : categories) {
                        if (!(item instanceof CategoryData))
                            continue;

                        CategoryData category = (CategoryData)item;

                        // Categories with no visible menu, or with an empty menu list for this
                        // parent and type, get no entry.
                        if (category.hasNoVisibleMenu(parentClassName, categoryType))
                            continue;

                        menus = category.getMenusFor(parentClassName, categoryType);
                        if (menus.size() > 0)
                            items.add(new CategoryItem(category.getName(), merchantId, category.getId(), categoryType, UFOMerchantCategoryFragment.DisplayType.ECategory));
                    }
                }
            }

            // An empty list is handed over too, so the UI always reflects the latest load.
            App.a(new CategoriesUpdater(items));
        }
    }

    /**
     * Applies a freshly built list and keeps the previously selected entry selected where it can.
     * The existing comment marks it as run on the UI thread.
     */
    private class CategoriesUpdater implements Runnable {
        private ArrayList<CategoryItem> items;

        CategoriesUpdater(ArrayList<CategoryItem> items) {
            this.items = items;
        }

        @Override
        public void run() {     // UI thread
            // The selected entry is captured before the list is replaced, since selectedIndex
            // refers to the old list.
            CategoryItem previous = (categoryItems != null && selectedIndex >= 0 && selectedIndex < categoryItems.size())
                    ? categoryItems.get(selectedIndex) : null;
            categoryItems = items;

            int index = 0;
            if (previous != null) {
                for (int i = 0; i < categoryItems.size(); i++) {
                    CategoryItem item = categoryItems.get(i);
                    // Entries match on display type, category id and merchant id; the name is
                    // ignored. For example, if Recent was at index 2 and the new list is [menu
                    // categories, Favorites, Recent], the index stays 2. If Recent is gone, it
                    // falls back to 0.
                    if (item.displayType == previous.displayType && item.categoryId.equals(previous.categoryId)
                            && item.merchantId.equals(previous.merchantId)) {
                        index = i;
                        break;
                    }
                }
            }
            selectedIndex = index;

            // An empty list removes the header from layout but only hides the host, so the host
            // keeps its space.
            if (categoryItems.isEmpty()) {
                categoriesButton.setVisibility(View.GONE);
                categoriesHost.setVisibility(View.INVISIBLE);
            } else {
                categoriesButton.setVisibility(View.VISIBLE);
                categoriesHost.setVisibility(View.VISIBLE);

                // The adapter exists only once the popup has been opened.
                if (categoryAdapter != null)
                    categoryAdapter.setItems(categoryItems);

                // This always re-shows the selected entry's fragment, even when the selection did
                // not change.
                updateCategoryHeader(true);
            }
        }
    }

    /**
     * Fills the popup list. The selected row is highlighted by comparing each position with the
     * fragment's selectedIndex.
     */
    private class CategorySpinnerAdapter extends BaseAdapter {
        private ArrayList<CategoryItem> items;

        CategorySpinnerAdapter(ArrayList<CategoryItem> items) {
            this.items = items;
        }

        void setItems(ArrayList<CategoryItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // getCount treats a null list as empty. getItem and getView read the list directly.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids do not identify entries.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;

            // An out-of-range position or a missing context returns convertView unchanged, without
            // binding.
            if (position >= 0 && position < items.size() && getContext() != null) {
                CategoryItem item = items.get(position);
                CategoryViewHolder holder = null;

                if (convertView == null) {
                    root = View.inflate(getContext(), R.layout.list_item_spinner_category, null);
                    holder = new CategoryViewHolder();
                    holder.nameView = (TextView)root.findViewById(R.id.text_name);
                    root.setTag(holder);
                } else {
                    root = convertView;
                    holder = (CategoryViewHolder)convertView.getTag();
                }

                holder.nameView.setText(item.name.toUpperCase());
                holder.nameView.setSelected(position == selectedIndex);
            }

            return root;
        }
    }

    private static class CategoryViewHolder {
        TextView nameView;
    }

    /**
     * categoryId is the empty string for the menu categories, Favorites and Recent entries, and a
     * category's id for ECategory entries.
     */
    private class CategoryItem {
        String name;
        String merchantId;
        String categoryId;
        UFOCategoryType categoryType;
        UFOMerchantCategoryFragment.DisplayType displayType;

        CategoryItem(String name, String merchantId, String categoryId, UFOCategoryType categoryType,
                     UFOMerchantCategoryFragment.DisplayType displayType) {
            this.name = name;
            this.merchantId = merchantId;
            this.categoryId = categoryId;
            this.categoryType = categoryType;
            this.displayType = displayType;
        }
    }

    /**
     * The type's code is what travels in the fragment arguments. fromCode does a linear search and
     * maps any code it does not find to ENone.
     */
    public enum RMenuType {
        EFood (0xFF01),
        EBeverage (0xFF02),
        ENone (0xFFFF);

        private int code;

        RMenuType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static RMenuType fromCode(int code) {
            RMenuType[] types = RMenuType.values();

            for (RMenuType typ : types) {
                if (typ.getCode() == code)
                    return typ;
            }

            return RMenuType.ENone;
        }
    }


}
