/*
 * Shows nearby or searched merchants as one list, grouped under city headings and ordered by
 * distance, with pull-to-refresh, paging on scroll and a search box. Refresh, load-more and search
 * only ask the DataHelpers singleton for data, and the replies come back through onRequestResult.
 * On success a BuildListRunnable runs on the App executor. It copies whichever merchant list the
 * query field selects, sorts and groups it, and posts an UpdateListRunnable to the main thread,
 * which swaps in the new items and notifies the adapter. The query field is the shared state that
 * decides between the nearby and search paths in refresh, load-more and list building.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.comparators.DistanceComparator;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.RequestCallback;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFORefreshLayout;
import com.obnerex.patron.ui.common.UFOSearchLayout;
import com.obnerex.patron.ui.home.UFOBaseDrawersFragment;
import com.obnerex.patron.ui.home.UFODialogType;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UFOMerchantFragment extends UFOBaseDrawersFragment implements SwipeRefreshLayout.OnRefreshListener,
        RequestCallback, UFORefreshLayout.OnLoadListener {

    // 这里控制ListView显示类型的
    private enum EDisplayType {
        ECategory(0),
        EMerchant(1),
        ECount(2)
        ;

        private int value;

        EDisplayType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }


    private UFORefreshLayout refreshLayout;
    private UFOSearchLayout searchLayout;

    private View headersView;

    private View emptyLayout;
    private TextView emptyText;

    /**
     * An empty query means the nearby list; anything else means search results. It is written on
     * the UI thread and read by BuildListRunnable on the executor.
     */
    private String query = "";

    /**
     * The adapter and the click listener index into this list. UpdateListRunnable replaces the
     * whole reference on the main thread instead of changing it in place.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private MerchantAdapter adapter = null;

    /**
     * Shared by the full sort and the per-city sort in BuildListRunnable.
     */
    private static final DistanceComparator itemComparator = new DistanceComparator();

    /**
     * Any pair where either string is null or empty counts as equal (0), so ("", "b") gives 0.
     * Only two non-empty strings use natural String order, so ("a", "b") is negative.
     */
    private static final Comparator<String> stringComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            int result = 0;
            if (!TextUtils.isEmpty(o1) && !TextUtils.isEmpty(o2)) {
                result = o1.compareTo(o2);
            }
            return result;
        }
    };

    @Override
    protected boolean isFragmentEnabled() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "UFOMerchantFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_merchant, container, false);
        initViews(view);
        return view;
    }

    // 这里进行初始化
    protected void initViews(View view) {
        bindHeaders(view);

        setupSearch(view);

        refreshLayout = (UFORefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(this);

        setupMerchantList(view);
    }

    private void bindHeaders(View view) {
        headersView = view.findViewById(R.id.merchant_headers);

        ImageButton profileButton = (ImageButton) view.findViewById(R.id.btn_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // homeHost can be null, and the click is then ignored.
                if (homeHost != null) {
                    homeHost.openProfile();
                }
            }
        });
    }

    private void setupMerchantList(View view) {
        // 找到merchant的listView
        FrameLayout merchantListLayout = (FrameLayout) view.findViewById(R.id.layout_merchant);
        setupListView(merchantListLayout);
    }

    private void setupSearch(View view) {
        searchLayout = (UFOSearchLayout) view.findViewById(R.id.search_merchant);
        // headersView is only set in bindHeaders, which is why that call comes first in initViews.
        searchLayout.setViewNeedToHide(headersView);

        searchLayout.setOnStartSearchListener(new UFOSearchLayout.OnStartSearchListener() {
            @Override
            public void onStartSearch() {
                trackEvent("Search venue", "Search");
            }
        });

        searchLayout.setOnTextChangedListener(new UFOSearchLayout.OnTextChangedListener() {
            @Override
            public void onSearchTextChanged(String text) {
                // Non-empty text asks for the first search page (offset 0). The list is rebuilt
                // only when the ESearchMerchants reply reaches onRequestResult. Empty text
                // rebuilds at once from the nearby list, with no request.
                query = text;
                if (!TextUtils.isEmpty(query)) {
                    DataHelpers.getInstance().searchMerchantsPage(query, 0);
                } else {
                    App.getExecutor().execute(new BuildListRunnable());
                }
            }
        });

        searchLayout.setOnSearchCancelListener(new UFOSearchLayout.OnSearchCancelListener() {
            @Override
            public void onSearchCancel() {
                // The query is cleared before the rebuild is queued, so BuildListRunnable reads
                // the nearby merchants.
                query = "";
                App.getExecutor().execute(new BuildListRunnable());
            }
        });
    }


    private void setupListView(View view) {
        // 获得merchant里面的ListView
        ListView listView = (ListView) view.findViewById(R.id.list_merchant);

        // The footer is the load-more indicator. It starts hidden and is shown by onLoadMore, then
        // hidden again by UpdateListRunnable.
        refreshLayout.attachFooter(getContext(), listView, R.layout.listview_footer);
        refreshLayout.setLoading(false);

        // 获得空的merchantlayout布局
        View layoutEmpty = view.findViewById(R.id.layout_empty_merchant);
        listView.setEmptyView(layoutEmpty);

        // 获得空的merchant里面的设置layout
        emptyLayout = layoutEmpty.findViewById(R.id.layout_setting);
        emptyText = (TextView) layoutEmpty.findViewById(R.id.layout_empty);
        Button settingButton = (Button) layoutEmpty.findViewById(R.id.btn_setting);
        // 没有定位信息时显示定位设置
        emptyLayout.setVisibility(LocationHelpers.getInstance().getLastLocation() == null ? View.VISIBLE : View.INVISIBLE);
        emptyText.setVisibility(emptyLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 进入系统设置
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // getActivity is null once the fragment is detached; the settings intent is then
                // dropped.
                if (getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        });

        adapter = new MerchantAdapter();
        listView.setAdapter(adapter);

        // 实现滚动事件
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                // Swipe-to-refresh stays enabled only while the list sits at its very top:
                // position 0 is first and its row's top is at 0, or no child exists yet. Otherwise
                // the pull gesture would fight normal upward scrolling inside the list.
                View v = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (v == null || v.getTop() == 0)) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions outside items are ignored. Category rows are disabled in isEnabled, so
                // in practice only EMerchant rows reach the switch and open the details screen.
                if (position >= 0 && position < UFOMerchantFragment.this.items.size()) {
                    ListItem item = UFOMerchantFragment.this.items.get(position);
                    switch (item.getType()) {
                        case EMerchant:
                            if (item instanceof MerchantItem) {
                                Merchant merchant = ((MerchantItem) item).getMerchant();
                                if (merchant != null && host != null) {
                                    // 进入商家详情
                                    host.pushFragment(UFOMerchantFragment.this, UFOMerchantDetailsFragment.newInstance(merchant.getId()));
                                }
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Opens the details screen for a merchant id. It does nothing if the id is null or no host is
     * attached.
     */
    public void openMerchantDetails(String id) {
        if (id != null && host != null) {
            host.pushFragment(this, UFOMerchantDetailsFragment.newInstance(id));
        }
    }

    /**
     * View holders are stored in the row's tag, so a recycled row skips findViewById. Each row
     * type has its own holder class, matched by getItemViewType.
     */
    private static class CategoryHolder {
        TextView titleText;
    }

    private static class MerchantHolder {
        ImageView logoImage;
        TextView nameText;
        TextView descriptionText;
        TextView distanceText;
    }

    /**
     * A header row whose name is the upper-cased city key built in addToGroup.
     */
    private class CategoryItem extends ListItem {
        String name;

        CategoryItem(String name) {
            super(EDisplayType.ECategory);
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    private class MerchantItem extends ListItem {
        Merchant merchant;

        MerchantItem(Merchant m) {
            super(EDisplayType.EMerchant);
            merchant = m;
        }

        Merchant getMerchant() {
            return merchant;
        }
    }

    /**
     * Base row type; the stored EDisplayType drives view type, click handling and enabled state.
     */
    private class ListItem {
        private EDisplayType dtype;

        ListItem(EDisplayType dt) {
            dtype = dt;
        }

        EDisplayType getType() {
            return dtype;
        }
    }

    /**
     * Clears the spinner only if it is showing. It is safe to call before the views exist, since
     * refreshLayout may still be null.
     */
    private void hideRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }
    }

    // 显示merchant
    private class MerchantAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).getType().getValue();
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return EDisplayType.ECount.getValue();
        }

        /**
         * Every row reports id 0; BaseAdapter's default hasStableIds is false, so ids are not used
         * to track rows.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position >= 0 && position < items.size()) {
                ListItem item = items.get(position);
                switch (item.getType()) {
                    case EMerchant:
                        return true;
                    case ECategory:
                        return false;
                }
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // For a position outside items, convertView is returned unchanged, which may be null.
            if (position >= 0 && position < items.size()) {

                // 获得当前的场所记录
                ListItem item = items.get(position);
                switch (item.getType()) {
                    case ECategory: {
                        CategoryHolder holder;
                        if (convertView == null) {
                            convertView = View.inflate(getActivity(), R.layout.list_item_merchant_category, null);
                            holder = new CategoryHolder();
                            holder.titleText = (TextView) convertView.findViewById(R.id.text_timezone);

                            convertView.setTag(holder);
                        } else {
                            holder = (CategoryHolder) convertView.getTag();
                        }
                        if (item instanceof CategoryItem) {
                            CategoryItem categoryItem = (CategoryItem) item;
                            holder.titleText.setText(categoryItem.getName());
                        }
                        break;
                    }
                    case EMerchant: {
                        MerchantHolder merchanHolder;
                        if (convertView == null) {
                            convertView = View.inflate(getContext(), R.layout.list_item_merchant, null);
                            merchanHolder = new MerchantHolder();

                            merchanHolder.logoImage = (ImageView) convertView.findViewById(R.id.image_merchant);
                            merchanHolder.nameText = (TextView) convertView.findViewById(R.id.text_merchant_name);
                            merchanHolder.descriptionText = (TextView) convertView.findViewById(R.id.text_merchant_description);
                            merchanHolder.distanceText = (TextView) convertView.findViewById(R.id.text_distance);

                            // 加载图片
                            Drawable nextDrawable = AppUtils.getDrawableById(R.mipmap.icon_right_golden);
                            if (nextDrawable != null) {

                                int sizeImage = AppUtils.getDimensionPixels(R.dimen.image_next_size);
                                nextDrawable.setBounds(0, 0, sizeImage, sizeImage);
                                // 场所界面距离右侧空出来的
                                merchanHolder.distanceText.setCompoundDrawables(null, null, nextDrawable, null);
                            }

                            convertView.setTag(merchanHolder);
                        } else {
                            merchanHolder = (MerchantHolder) convertView.getTag();
                        }

                        if (item instanceof MerchantItem) {
                            // 显示商家信息
                            Merchant merchant = ((MerchantItem) item).getMerchant();
                            if (merchant != null) {
                                loadImage(merchanHolder.logoImage, merchant.getImageUrl(), UFOImageType.ENone);
                                merchanHolder.nameText.setText(merchant.getName());
                                merchanHolder.descriptionText.setText(merchant.getDescriptionText());

                                // s stays empty when there is no location or the distance is not
                                // positive, which clears any text left from a recycled row.
                                String s = "";
                                if (LocationHelpers.getInstance().getLastLocation() != null && merchant.distance() > 0) {

                                    // In the US locale the distance is taken as metres and
                                    // converted to miles, with a floor of 0.1. For example 80 m →
                                    // 0.0497 → "0.1 mi", and 3218.688 m → "2.0 mi".
                                    if (Locale.getDefault().equals(Locale.US)){
                                        float miles = (float) (merchant.distance() / 1609.344);
                                        // 大于0.1英里
                                        if (miles < 0.1F) {
                                            miles = 0.1F;
                                        }
                                        s = String.format(Locale.US, "%.1f mi", miles);
                                        merchanHolder.distanceText.setVisibility(View.VISIBLE);
                                    } else {
                                        // 国际化显示
                                        if (merchant.distance() > 1000) {
                                            int km = (int) (merchant.distance() / 1000.);
                                            if (km > 1000) {
                                                merchanHolder.distanceText.setVisibility(View.INVISIBLE);
                                            } else {
                                                s = String.format(Locale.US, getContext().getString(R.string.text_distance_kilometre_format), km);
                                                merchanHolder.distanceText.setVisibility(View.VISIBLE);
                                            }

                                        } else {
                                            int km = (int) (merchant.distance() / 1000.);
                                            s = String.format(Locale.US, getContext().getString(R.string.text_distance_metre_format), (int) merchant.distance());
                                            merchanHolder.distanceText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                merchanHolder.distanceText.setText(s);
                            }
                        }
                        break;
                    }
                }
            }
            return convertView;
        }
    }


    // 刷新事件
    @Override
    public void onRefresh() {
        if (LocationHelpers.getInstance().getLastLocation() == null && !AppUtils.checkActiveSession()) {
            // 刷新后显示
            emptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);

        } else {
            if (TextUtils.isEmpty(query)) {
                DataHelpers.getInstance().loadMerchantsFromOffset(0);
            }
            else {
                DataHelpers.getInstance().searchMerchantsPage(query, 0);
            }

            emptyLayout.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    // 更新空场所页面
    private void updateEmptyState() {
        ArrayList<UFOData> ms = DataHelpers.getInstance().getNearbyMerchants();
        if (ms != null && ms.size() > 0) {
            emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        boolean enableFooter = false;

        // 如果没有定位信息且没有login， 那么禁用刷新
        if (LocationHelpers.getInstance().getLastLocation() != null || AppUtils.checkActiveSession()) {
            if (TextUtils.isEmpty(query) && DataHelpers.getInstance().isMerchantsHasMore()) {
                DataHelpers.getInstance().loadMoreMerchants();
                enableFooter = true;
            }
            if (!TextUtils.isEmpty(query) && DataHelpers.getInstance().isSearchHasMore()) {
                DataHelpers.getInstance().searchMoreMerchants(query);
                enableFooter = true;
            }
        }
        refreshLayout.setLoading(enableFooter);
    }


    @Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object obj) {
        switch (type) {
            case EGetMerchants:
            case EGetFavoriteMerchants:
            case ESearchMerchants:
                hideRefreshing();
                if (code == UFOHttpCode.EOk) {
                    App.getExecutor().execute(new BuildListRunnable());

                    if (dialogListener != null) {
                        dialogListener.showDialog(UFODialogType.EMerchants);
                    }
                    updateEmptyState();
                } else {
                    handleHttpError(code, obj);
                }
                break;
            case EGetDealsCount:
                if (code == UFOHttpCode.EOk) {
                    DataHelpers.getInstance().getMerchantsCount();
                    if (LocationHelpers.getInstance().getLastLocation() != null) {
                    }
                } else {
                    hideRefreshing();
                    handleHttpError(code, obj);
                }
                break;
            case EGetDeals:
                if (code != UFOHttpCode.EOk) {
                    hideRefreshing();
                    handleHttpError(code, obj);
                }
                break;
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // 如果merchant非空， 则显示refresh刷新
        if (!DataHelpers.getInstance().getNearbyMerchants().isEmpty()) {
            App.getExecutor().execute(new BuildListRunnable());
            if (DataHelpers.getInstance().getMerchantsStatus() == UFOLoadStatus.ELoading) {
                refreshLayout.setRefreshing(true);
            }
        } else if (LocationHelpers.getInstance().getLastLocation() != null) {
            // 如果定位信息非空，则显示列表
            refreshLayout.setRefreshing(true);
            emptyLayout.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else if (LocationHelpers.getInstance().isLocationEnabled()) {
            refreshLayout.setRefreshing(true);
            emptyLayout.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }

        if (searchLayout != null){
            // Runs on every resume, whichever branch above was taken, as long as the search layout
            // exists.
            searchLayout.restoreQuery();
        }
    }

    @Override
    public void pauseFragment() {
        // Stops any spinner so it is not left running while the fragment is paused.
        super.pauseFragment();
        stopRefreshing(refreshLayout);
    }

    /**
     * Runs on the main thread. It swaps in a list that is already fully built, so the adapter
     * never sees a list while it is still being built.
     */
    private class UpdateListRunnable implements Runnable {
        private ArrayList<ListItem> items;

        UpdateListRunnable(ArrayList<ListItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            UFOMerchantFragment.this.items = items;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Every rebuild also clears the load-more footer that onLoadMore may have shown.
            refreshLayout.setLoading(false);
        }
    }

    // 为merchant添加分类
    private class BuildListRunnable implements Runnable {

        @Override
        public void run() {
            ArrayList<ListItem> buildList = new ArrayList<>();
            // 首先拷贝到清单里面去
            ArrayList<UFOData> allItems = new ArrayList<>(TextUtils.isEmpty(query) ? DataHelpers.getInstance().getNearbyMerchants() : DataHelpers.getInstance().getSearchMerchants());

            // 用map将其进行分类统计
            Map<String, ArrayList<Merchant>> groupMap = new LinkedHashMap<>();

            // 比较所有的场所距离
            Collections.sort(allItems, itemComparator);

            for (UFOData data : allItems) {
                if (data instanceof Merchant) {
                    Merchant merchant = (Merchant) data;
                    if (merchant.getServiceType() != UFOServiceType.ENone) {
                        // 添加分类
                        addToGroup(groupMap, merchant);
                    }
                }
            }

            // 对分类的结果进行显示
            List<String> keyList = new ArrayList<>(groupMap.keySet());
            if (!keyList.isEmpty()) {
                for (String key : keyList) {
                    // A null key gets no header row, but its merchants are still listed.
                    if (key != null) {
                        buildList.add(new CategoryItem(key));
                    }
                    ArrayList<Merchant> categoryList = groupMap.get(key);
                    if (categoryList != null) {
                        // Each group was filled in distance order already; sorting is skipped for
                        // single-merchant groups.
                        if (categoryList.size() > 1) {
                            // 将其进行排序
                            Collections.sort(categoryList, itemComparator);
                        }

                        for (Merchant m : categoryList) {
                            buildList.add(new MerchantItem(m));
                        }
                    }
                }
            }
            // The finished list goes to the main thread, because the adapter and views may only be
            // touched there.
            App.runOnMainThread(new UpdateListRunnable(buildList));
        }
    }

    /**
     * Builds the group key from the city. stateKey must be non-null, since length() is called on
     * it. For a US merchant in a US state, the state is lower-cased, stripped of spaces and passed
     * to lookupLocalizedText. A non-null result replaces the state name after ", ", and a null
     * result keeps the raw state. For example city "Austin", state "New York" looks up "newyork";
     * a result of "NY" gives "AUSTIN, NY", and null gives "AUSTIN, NEW YORK". An empty state or a
     * non-US merchant gives just "AUSTIN".
     */
    private void addToGroup(Map<String, ArrayList<Merchant>> groupMap, Merchant merchant) {
        String cityKey = merchant.getCity();
        String stateKey = merchant.getState();

        if (stateKey.length() > 0) {
            Context context = getContext();
            if (merchant.isUsCountry(context)) {
                if (merchant.isUsState(context)) {
                    String s = stateKey.toLowerCase().replaceAll(" ", "");
                    String stateCode = merchant.lookupLocalizedText(context, s);
                    if (stateCode != null) {
                        stateKey = stateCode;
                        cityKey = cityKey + ", " + stateKey;
                    } else {
                        cityKey = cityKey + ", " + stateKey;
                    }
                }
            }
        }

        // upper case the key names
        cityKey = cityKey.toUpperCase();

        // add merchant to map
        ArrayList<Merchant> matchingList = groupMap.get(cityKey);
        // The first merchant of a new key creates its list; later ones append in the order they
        // arrive.
        if (matchingList == null) {
            matchingList = new ArrayList<>();
            groupMap.put(cityKey, matchingList);
        }

        matchingList.add(merchant);
    }
}
