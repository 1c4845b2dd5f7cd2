/*
 * Lists the user's favorite deals and lets them open, claim or bookmark each one. Each
 * resumeFragment reads the favorites on App's executor in LoadDealsRunnable, then swaps them into
 * the list on the UI thread through RefreshRunnable. Tapping a row opens DealDetailDialog with
 * this fragment as its claim listener. onRequestResult chains DataHelpers requests so that a
 * successful favorite change ends in an EGetFavoriteDeals result, which reloads this list. A
 * successful claim opens the merchant's details when that merchant is known locally.
 */
package com.obnerex.patron.ui.deals;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFODrawableCenterTextView;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.ui.merchant.UFOMerchantDetailsFragment;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

public class UFOMyDealsFragment extends UFORequestUpdateFragment implements
        DealDetailDialog.DealSelectedListener, DealAdapter.BookmarkListener {
    /**
     * This is replaced as a whole by RefreshRunnable on the UI thread, together with the adapter
     * items, after LoadDealsRunnable loads the list on an executor thread.
     */
    private ArrayList<UFOData> deals;

    private DealAdapter adapter;

    @Override
    protected String getScreenName() {
        return "UFOMyDealsFragment";
    }

    public static UFOMyDealsFragment newInstance() {
        return new UFOMyDealsFragment();
    }

    public UFOMyDealsFragment() {
        // Starts empty so the field is non-null before the first load replaces it.
        deals = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_deals, container, false);

        setupBackButton(view);

        setupList(view);

        return view;
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        loadDeals();
    }

    private void setupBackButton(View root) {
        ImageButton btnBack = (ImageButton) root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    host.canGoBack();
                }
            }
        });
    }

    private void setupList(View root) {
        ListView list = (ListView) root.findViewById(R.id.list_my_deals);
        View emptyLayout = root.findViewById(R.id.layout_empty_my_deals);

        adapter = new DealAdapter(getContext());
        adapter.setBookmarkListener(this);

        list.setAdapter(adapter);
        list.setEmptyView(emptyLayout);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    // Reads from `deals`, which RefreshRunnable sets together with the adapter
                    // items, so the position matches the tapped row.
                    UFOData data = deals.get(position);

                    if (data != null && data instanceof UFODeal) {
                        UFODeal deal = (UFODeal) data;
                        DealDetailDialog dialog = new DealDetailDialog(getActivity(), deal);
                        dialog.setListener(UFOMyDealsFragment.this);
                        // With this set, the dialog closes on its next favorites-list result
                        // instead of rebuilding its page.
                        dialog.setDismissOnFavorite(true);
                        dialog.show();
                    }
                }
            }
        });
    }

    private void loadDeals() {
        App.getExecutor().execute(new LoadDealsRunnable());
    }

    @Override
    public void onDealSelected(UFOData data) {
        if (data != null && data instanceof UFODeal) {
            UFODeal deal = (UFODeal) data;
            DataHelpers.getInstance().claimDeal(deal);
            // The progress indicator stays up until the EClaimDeal result, which dismisses it in
            // onRequestResult on success and on failure.
            showProgressResource(R.string.dialog_please_wait);
        }
    }

    @Override
    public void onBookmarkClick(UFODeal deal, UFODrawableCenterTextView view) {
        view.setEnabled(false);
        view.setTextColor(AppUtils.getColorById(R.color.GC37));

        // Adding goes through addFavoriteDeal. The EAddFavoriteDeal result then records the
        // favorite locally.
        if (!DataHelpers.getInstance().isFavoriteDeal(deal.getId())) {
            DataHelpers.getInstance().addFavoriteDeal(deal);
        } else {
            DataHelpers.getInstance().removeFavoriteDeal(deal);
        }
    }

    private void openMerchantDetails(String merchantId) {
        if (host != null) {
            UFOMerchantDetailsFragment frag = UFOMerchantDetailsFragment.newInstance(merchantId);
            host.replaceFragment(this, frag);
        }
    }

    @Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object object) {
        switch (type) {
            case EClaimDeal: {
                dismissProgressDialog();

                if (code == UFOHttpCode.EOk) {
                    if (object != null && object instanceof ClaimedDeal) {
                        ClaimedDeal claimed = (ClaimedDeal) object;
                        String merchantId = claimed.getMerchantId();

                        // Details open only for a non-empty merchant id that DataHelpers already
                        // holds; otherwise a successful claim causes no navigation.
                        if (!TextUtils.isEmpty(merchantId)) {
                            Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(merchantId);

                            if (merchant != null) {
                                openMerchantDetails(claimed.getMerchantId());
                            }
                        }
                    }
                } else {
                    handleHttpError(code, object, type);
                }
            }
            break;

            case EAddFavoriteDeal: {
                if (code == UFOHttpCode.EOk) {
                    if (object instanceof UFOData) {
                        UFODeal deal = (UFODeal) object;

                        DataHelpers.getInstance().loadDeal(deal.getMerchantId(), deal.getId());
                    }
                } else {
                    handleHttpError(code, object, type);
                }
            }
            break;

            case EDeleteFavoriteDeal: {
                if (code == UFOHttpCode.EOk) {
                    // A removal is followed by a favorites-page request, whose EGetFavoriteDeals
                    // result reloads the list.
                    DataHelpers.getInstance().loadFavoriteDealsPage();
                } else {
                    handleHttpError(code, object, type);
                }
            }
            break;

            case EGetFavoriteDeals: {
                // The list is re-read from DataHelpers even when the request failed, so it shows
                // whatever favorites are held locally, and the error is reported afterwards.
                loadDeals();

                if (code != UFOHttpCode.EOk) {
                    handleHttpError(code, object, type);
                }
            }
            break;

            case EGetDeal: {
                if (code == UFOHttpCode.EOk) {
                    // A successful EGetDeal, as requested after an added favorite, requests the
                    // favorites page; the resulting EGetFavoriteDeals reloads this list.
                    DataHelpers.getInstance().loadFavoriteDealsPage();
                } else {
                    handleHttpError(code, object, type);
                }
            }
            break;
        }
    }

    private class LoadDealsRunnable implements Runnable {
        @Override
        public void run() {
            ArrayList<UFOData> loaded = DataHelpers.getInstance().getFavoriteDeals();

            // The list is handed to the UI thread rather than assigned here, so `deals` and the
            // adapter items change together on one thread.
            App.runOnUiThread(new RefreshRunnable(loaded));
        }
    }

    private class RefreshRunnable implements Runnable {
        private final ArrayList<UFOData> loaded;

        RefreshRunnable(ArrayList<UFOData> loaded) {
            this.loaded = loaded;
        }

        @Override
        public void run() {
            deals = loaded;
            // The adapter is null until setupList has run from onCreateView.
            if (adapter != null) {
                adapter.setItems(deals);
            }
        }
    }
}
