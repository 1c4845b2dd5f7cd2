/*
 * Fills a ListView from DataHelpers' deal list. The list is reloaded on every resume and after
 * each related request result. Loading copies the list on the shared executor and posts the copy
 * to the UI thread, where the adapter is updated and any deal the home activity is waiting to show
 * is opened. Row taps and pending deals open a DealDetailDialog. Choosing a deal there starts a
 * claim behind a progress dialog. Bookmark taps toggle the favorite state. onRequestResult turns
 * the replies into navigation, error handling or another reload.
 */
package com.obnerex.patron.ui.deals;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFODrawableCenterTextView;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.ui.home.UFOHomeActivity;
import com.obnerex.patron.ui.merchant.UFOMerchantDetailsFragment;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

/**
 * Root of the home Deals tab. Lists the deals of the loaded merchants (DataHelpers.getDeals),
 * opens a deal pushed by a notification, and leads to the user's favorite deals.
 */
public class UFODealsFragment extends UFORequestUpdateFragment implements
        DealDetailDialog.DealSelectedListener, DealAdapter.BookmarkListener {
    /**
     * Replaced as a whole by loadDeals on the UI thread. Row clicks index into it, so it must hold
     * the same items that were handed to the adapter.
     */
    private ArrayList<UFOData> deals = new ArrayList<>();

    /**
     * Null until onCreateView runs, which is why loadDeals checks it.
     */
    private DealAdapter adapter;

    @Override
    protected String getScreenName() {
        return "UFODealsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deals, container, false);

        view.findViewById(R.id.btn_my_deals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through host, so the tap does nothing while host is null.
                if (host != null) {
                    host.replaceFragment(UFODealsFragment.this, UFOMyDealsFragment.newInstance());
                }
            }
        });

        ListView list = (ListView) view.findViewById(R.id.list_deals);
        adapter = new DealAdapter(getContext());
        adapter.setBookmarkListener(this);
        list.setAdapter(adapter);
        // The empty layout shows whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.layout_empty_deals));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position outside the current list, or an item that is not a UFODeal, is
                // ignored.
                if (position >= 0 && position < deals.size() && deals.get(position) instanceof UFODeal) {
                    showDeal((UFODeal) deals.get(position));
                }
            }
        });

        return view;
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // Reloading on each resume picks up deals that changed while another screen was shown.
        loadDeals();
    }

    private void loadDeals() {
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A copy, so the adapter never sees the shared list change under it.
                ArrayList<UFOData> items = DataHelpers.getInstance().getDeals();
                final ArrayList<UFOData> copy = items != null ? new ArrayList<>(items) : new ArrayList<UFOData>();

                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deals = copy;
                        if (adapter != null) {
                            adapter.setItems(deals);
                        }
                        // Called after every load, so a deal that is not loaded yet is retried on
                        // each later reload.
                        showPendingDeal();
                    }
                });
            }
        });
    }

    private void showDeal(UFODeal deal) {
        if (getActivity() != null) {
            DealDetailDialog dialog = new DealDetailDialog(getActivity(), deal);
            dialog.setListener(this);
            dialog.show();
        }
    }

    /**
     * Opens the deal a notification asked for, once it is among the loaded deals. It stays pending
     * until then.
     */
    private void showPendingDeal() {
        // This is also false when the fragment is detached, because getActivity is then null.
        if (getActivity() instanceof UFOHomeActivity) {
            UFOHomeActivity homeActivity = (UFOHomeActivity) getActivity();
            String dealId = homeActivity.getDealId();

            if (homeActivity.isDealPending() && !TextUtils.isEmpty(dealId)) {
                UFOData data = DataHelpers.getInstance().getDealById(dealId);

                if (data instanceof UFODeal) {
                    // The flag is cleared before showing, so later reloads do not open the same
                    // deal again.
                    homeActivity.setDealPending(false);
                    showDeal((UFODeal) data);
                }
            }
        }
    }

    @Override
    public void onDealSelected(UFOData data) {
        if (data instanceof UFODeal) {
            // The result arrives as EClaimDeal in onRequestResult, which closes this progress
            // dialog.
            DataHelpers.getInstance().claimDeal(data);
            showProgressResource(R.string.dialog_please_wait);
        }
    }

    @Override
    public void onBookmarkClick(UFODeal deal, UFODrawableCenterTextView view) {
        // Disabled and greyed out while the favorite request runs. This handler does not enable it
        // again.
        view.setEnabled(false);
        view.setTextColor(AppUtils.getColorById(R.color.GC37));

        // Add or remove is chosen from DataHelpers' favorite state for this deal's id.
        if (!DataHelpers.getInstance().isFavoriteDeal(deal.getId())) {
            DataHelpers.getInstance().addFavoriteDeal(deal);
        } else {
            DataHelpers.getInstance().removeFavoriteDeal(deal);
        }
    }

    @Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object object) {
        switch (type) {
            case EClaimDeal:
                // The progress dialog from onDealSelected closes on success and on failure alike.
                dismissProgressDialog();

                if (code == UFOHttpCode.EOk) {
                    // As in UFOMyDealsFragment, the venue opens only when its merchant is cached.
                    if (object instanceof ClaimedDeal) {
                        String merchantId = ((ClaimedDeal) object).getMerchantId();

                        if (!TextUtils.isEmpty(merchantId) && host != null
                                && DataHelpers.getInstance().getMerchantById(merchantId) != null) {
                            host.replaceFragment(this, UFOMerchantDetailsFragment.newInstance(merchantId));
                        }
                    }
                } else {
                    handleHttpError(code, object, type);
                }
                break;

            // As in UFOMyDealsFragment: an added favorite refetches the deal (its new favorite
            // count), and then, like a removed one, the favorites list.
            case EAddFavoriteDeal:
            case EDeleteFavoriteDeal:
            case EGetDeal:
                if (code != UFOHttpCode.EOk) {
                    handleHttpError(code, object, type);
                } else if (type == UFORequestType.EAddFavoriteDeal && object instanceof UFODeal) {
                    DataHelpers.getInstance().loadDeal(((UFODeal) object).getMerchantId(), ((UFODeal) object).getId());
                } else {
                    DataHelpers.getInstance().loadFavoriteDealsPage();
                }
                // The list reloads after each of these results, whether it succeeded or failed.
                loadDeals();
                break;

            // The deal lists are rebuilt from the merchants these bring.
            case EGetMerchants:
            case ESearchMerchants:
            case EGetFavoriteDeals:
                loadDeals();
                break;
        }
    }
}
