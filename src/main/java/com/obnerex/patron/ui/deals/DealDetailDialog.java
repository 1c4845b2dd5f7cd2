/*
 * Shows one deal, or a swipeable set of deals, in a dialog whose pages let the user close it,
 * claim the deal, toggle it as a favorite, or share its image through Facebook, Twitter or a
 * chooser of local apps. DealPagerAdapter builds each page, and onPageSelected keeps the `deal`
 * field pointing at the visible deal, which is the deal onClick acts on. Image sharing reuses the
 * deal's cached image file, or first downloads it on App's executor and then calls the matching
 * share method. The dialog registers with DataHelpers in onCreate. Request results are posted to
 * the UI thread as ResultAction, which either dismisses the dialog or rebuilds the pages.
 */
package com.obnerex.patron.ui.deals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.RequestCallback;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.dialog.PatronDialog;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.guide.UFOViewPagerAdapter;
import com.obnerex.patron.ui.home.UFOHomeActivity;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DealDetailDialog extends PatronDialog implements View.OnClickListener, RequestCallback {
    /**
     * Held weakly, so the dialog does not keep the listener alive; onClick reads it through get()
     * for the claim action.
     */
    private WeakReference<DealSelectedListener> listenerRef;

    public interface DealSelectedListener {
        void onDealSelected(UFOData data);
    }

    private ViewPager pager;
    private LinearLayout indicatorLayout;
    /**
     * True only for the single-deal constructor; a successful claim then dismisses the dialog
     * instead of refreshing the pages.
     */
    private boolean singleDeal;

    private UFOTransformer pageTransformer;
    private DealPagerAdapter pagerAdapter;
    private Activity activity;
    private UFODeal deal;
    /**
     * Page data for the pager; its indices match both pager positions and indicator dot indices,
     * and entries are cast to UFODeal wherever they are read.
     */
    private ArrayList<UFOData> deals;
    /**
     * Dot currently drawn as selected; null until the first page change, because setupViews draws
     * dot 0 as selected without recording it here.
     */
    private Button selectedDot;
    /**
     * When true, a favorites-list result dismisses the dialog instead of rebuilding the pages.
     */
    private boolean dismissOnFavorite;

    /**
     * Wraps the single deal in a list so the pager, indicator and click handling work the same way
     * for both constructors.
     */
    public DealDetailDialog(Activity activity, UFODeal deal) {
        super(activity, R.style.dialog);

        this.activity = activity;
        this.deal = deal;

        deals = new ArrayList<>();
        deals.add(deal);

        singleDeal = true;
    }

    public DealDetailDialog(Activity activity, ArrayList<UFOData> deals) {
        super(activity, R.style.dialog);

        this.activity = activity;
        this.deals = deals;
        // The list must hold at least one entry, since get(0) throws IndexOutOfBoundsException on
        // an empty list; onPageSelected later moves `deal` as the user swipes.
        this.deal = (UFODeal) deals.get(0);

        singleDeal = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
        setCanceledOnTouchOutside(false);

        // Pairs with unregisterCallbacks in onStop.
        DataHelpers.getInstance().registerCallbacks(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DataHelpers.getInstance().unregisterCallbacks(this);

        // Only a UFOHomeActivity host has its deal id and pending flag reset when the dialog
        // stops; other hosts are left untouched.
        if (activity instanceof UFOHomeActivity) {
            UFOHomeActivity homeActivity = (UFOHomeActivity) activity;

            homeActivity.setDealId("");
            homeActivity.setDealPending(false);
        }
    }

    @Override
    public void onRequestCompleted(UFORequestType type, UFOHttpCode code, Object object) {
        // Claim results act only on EOk, while favorites-list results act on any code; for
        // example, a failed EClaimDeal leaves the dialog as it is.
        switch (type) {
            case EClaimDeal:
            case EGetClaimDeals:
                if (code == UFOHttpCode.EOk) {
                    // ResultAction touches views, so it is handed to App.runOnUiThread rather than
                    // run on the calling thread.
                    App.runOnUiThread(new ResultAction(1));
                }
                break;

            case EGetFavoriteDeals:
                App.runOnUiThread(new ResultAction(0));
                break;
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);

        // Setting a dismiss listener detaches this dialog from DataHelpers callbacks at that
        // moment, not at dismissal, so later results no longer reach onRequestCompleted.
        DataHelpers.getInstance().unregisterCallbacks(this);
    }

    /**
     * Action 0 follows a favorites-list result and is decided by dismissOnFavorite; action 1
     * follows a successful claim result and is decided by singleDeal. In both cases the
     * alternative to dismissing is a pager refresh that rebuilds every page.
     */
    private class ResultAction implements Runnable {
        private int action;

        ResultAction(int action) {
            this.action = action;
        }

        @Override
        public void run() {
            switch (action) {
                case 0:
                    if (dismissOnFavorite) {
                        dismiss();
                    } else {
                        pagerAdapter.refresh();
                    }
                    break;

                case 1:
                    if (singleDeal) {
                        dismiss();
                    } else {
                        pagerAdapter.refresh();
                    }
                    break;
            }
        }
    }

    public void setListener(DealSelectedListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    private void setupViews() {
        View root = View.inflate(getContext(), R.layout.dialog_deal_detail, null);
        setContentView(root);

        pager = (ViewPager) root.findViewById(R.id.pager_deals);
        pageTransformer = new UFOTransformer();
        // Pages are drawn in normal order; UFOTransformer raises incoming pages to the front
        // itself.
        pager.setPageTransformer(false, pageTransformer);
        pagerAdapter = new DealPagerAdapter(deals);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once a scroll settles at offset 0, every attached page goes through the
                // transformer at position 0, which clears any translationX left from the swipe.
                if (positionOffset == 0) {
                    final int count = pager.getChildCount();

                    for (int i = 0; i < count; i++) {
                        pageTransformer.transformPage(pager.getChildAt(i), 0.0f);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (selectedDot != null) {
                    selectedDot.setBackgroundResource(R.mipmap.icon_dot_normal);
                } else {
                    selectedDot = (Button) indicatorLayout.getChildAt(position - 1);
                    selectedDot.setBackgroundResource(R.mipmap.icon_dot_normal);
                }

                Button newSelected = (Button) indicatorLayout.getChildAt(position);
                newSelected.setBackgroundResource(R.mipmap.icon_dot_select);
                selectedDot = newSelected;

                // Keeps `deal` on the visible page, so the share, bookmark and claim handlers act
                // on the deal the user is looking at.
                deal = (UFODeal) deals.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicatorLayout = (LinearLayout) root.findViewById(R.id.paging_indicator);
        // Dots are added only when there is more than one deal, so a single deal shows no
        // indicator. Each dot takes the pixel size of the normal dot bitmap, and dot 0 starts
        // selected to match the pager's first page.
        if (deals.size() > 1) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_dot_normal);

            for (int i = 0; i < deals.size(); i++) {
                Button dot = new Button(activity);
                dot.setLayoutParams(new ViewGroup.LayoutParams(icon.getWidth(), icon.getHeight()));

                if (i == 0) {
                    dot.setBackgroundResource(R.mipmap.icon_dot_select);
                } else {
                    dot.setBackgroundResource(R.mipmap.icon_dot_normal);
                }

                indicatorLayout.addView(dot);
            }
        }

        applyLayout(9, 9, new int[]{Gravity.CENTER});
    }

    public void setDismissOnFavorite(boolean dismissOnFavorite) {
        this.dismissOnFavorite = dismissOnFavorite;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_share_tw:
                // Reuses an image file saved on the deal by an earlier download. Otherwise
                // ImageDownloadTask fetches it, stores it on the deal and shares it by action
                // code: 1 for Twitter, 0 for Facebook, 2 for the local chooser.
                if (deal.getImageFile() != null) {
                    shareToTwitter(deal.getImageFile());
                } else {
                    App.getExecutor().execute(new ImageDownloadTask(deal.getImageUrl(), 1));
                }

                break;

            case R.id.btn_share_facebook:
                if (deal.getImageFile() != null) {
                    shareToFacebook(deal.getImageFile());
                } else {
                    App.getExecutor().execute(new ImageDownloadTask(deal.getImageUrl(), 0));
                }

                break;

            case R.id.layout_claim_deal:
                if (listenerRef != null) {
                    listenerRef.get().onDealSelected(deal);
                    break;
                }
                // without a listener this falls through to the bookmark handling

            case R.id.btn_bookmark: {
                Account account = AppPreferences.getInstance().getAccount();

                // Without an effective account the welcome screen opens and no favorite change is
                // made.
                if (account == null || !account.isEffective()) {
                    UFODisplayActivity.launch(activity, UFODisplayType.EWelcome, false);
                } else {
                    // A deal with an empty id is neither added nor removed. The button stays
                    // disabled until its page is rebuilt, because createView enables the bookmark
                    // view again.
                    if (!TextUtils.isEmpty(deal.getId())) {
                        if (!DataHelpers.getInstance().isFavoriteDeal(deal.getId())) {
                            DataHelpers.getInstance().addFavoriteDeal(deal);
                        } else {
                            DataHelpers.getInstance().removeFavoriteDeal(deal);
                        }
                        view.setEnabled(false);
                    }
                }
            }
            break;

            case R.id.btn_share_local:
                if (deal.getImageFile() != null) {
                    shareViaIntent(deal.getImageFile());
                } else {
                    App.getExecutor().execute(new ImageDownloadTask(deal.getImageUrl(), 2));
                }
                break;
        }
    }

    private class ImageDownloadTask implements Runnable {
        private String imageUrl;
        private int action;
        /**
         * Captures the deal shown when the task is created, so a swipe during the download does
         * not change which deal receives the image file or supplies the share text.
         */
        private final UFODeal deal = DealDetailDialog.this.deal;

        private ImageDownloadTask(String imageUrl, int action) {
            this.imageUrl = imageUrl;
            this.action = action;
        }

        @Override
        public void run() {
            try {
                imageUrl = UFOImageHelpers.getInstance().buildImageUrl(imageUrl, UFOImageType.EResource);

                // get() blocks until Glide finishes the download, which is why this runs on App's
                // executor; any exception is caught below and ends the task without sharing.
                File bitmapFile = (File) Glide.with(App.getAppContext()).load(imageUrl)
                        .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                deal.setImageFile(bitmapFile);

                switch (action) {
                    case 1:
                        shareToTwitter(bitmapFile, deal);
                        break;

                    case 0:
                        shareToFacebook(bitmapFile);
                        break;

                    case 2:
                        shareViaIntent(bitmapFile, deal);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class DealPagerAdapter extends UFOViewPagerAdapter {
        private ArrayList<UFOData> deals;

        DealPagerAdapter(ArrayList<UFOData> deals) {
            this.deals = deals;
        }

        private void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager treat every page as changed on
            // notifyDataSetChanged, so refresh() rebuilds the pages with current claim and
            // bookmark state from DataHelpers.
            return POSITION_NONE;
        }

        @Override
        public View createView(int position, ViewPager pager) {
            UFODeal deal = (UFODeal) deals.get(position);

            ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.item_deal_detail, null);

            ImageButton btnCancel = (ImageButton) root.findViewById(R.id.btn_cancel);
            // Every button on the page routes to the dialog's onClick, which uses the `deal` field
            // rather than this position's deal.
            btnCancel.setOnClickListener(DealDetailDialog.this);

            ImageView imgDeal = (ImageView) root.findViewById(R.id.img_deal);
            loadImage(imgDeal, deal.getImageUrl(), UFOImageType.EResource);

            ImageView imgVenue = (ImageView) root.findViewById(R.id.img_venue);
            Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(deal.getMerchantId());
            // The venue image loads only when DataHelpers already holds the merchant; otherwise
            // the view keeps its layout default.
            if (merchant != null) {
                loadImage(imgVenue, merchant.getImageUrl(), UFOImageType.ENone);
            }

            TextView textDealName = (TextView) root.findViewById(R.id.text_deal_name);
            textDealName.setText(deal.getTitle());

            TextView textVenueName = (TextView) root.findViewById(R.id.text_venue_name);
            textVenueName.setText(deal.getVenueName());

            TextView textDescription = (TextView) root.findViewById(R.id.text_description);
            textDescription.setText(deal.getDescription());

            ImageView imgFacebook = (ImageView) root.findViewById(R.id.btn_share_facebook);
            imgFacebook.setOnClickListener(DealDetailDialog.this);

            ImageView imgTwitter = (ImageView) root.findViewById(R.id.btn_share_tw);
            imgTwitter.setOnClickListener(DealDetailDialog.this);

            ImageView imgShare = (ImageView) root.findViewById(R.id.btn_share_local);
            imgShare.setOnClickListener(DealDetailDialog.this);

            View layoutClaim = root.findViewById(R.id.layout_claim_deal);
            layoutClaim.setOnClickListener(DealDetailDialog.this);

            ClaimedDeal tempAvailableDeal = DataHelpers.getInstance().getAvailableDeal(deal.getMerchantId());
            UFODeal availableDeal = tempAvailableDeal == null ? null : tempAvailableDeal.getDeal();

            // The claim area is hidden only when the merchant's available claimed deal is this
            // same deal and is still usable; another deal from the same merchant, or this deal
            // once unusable, shows it.
            if (availableDeal != null && availableDeal.getId().equals(deal.getId()) &&
                    availableDeal.isUseable()) {
                layoutClaim.setVisibility(View.GONE);
            } else {
                layoutClaim.setVisibility(View.VISIBLE);
            }

            ImageView imgBookmark = (ImageView) root.findViewById(R.id.btn_bookmark);
            imgBookmark.setOnClickListener(DealDetailDialog.this);
            boolean isFavoriteDeal = DataHelpers.getInstance().isFavoriteDeal(deal.getId());
            imgBookmark.setEnabled(true);
            // Image level 0 is used for a favorite deal and 1 otherwise; setEnabled(true) undoes
            // the disabling done in onClick whenever the page is rebuilt.
            imgBookmark.setImageLevel(isFavoriteDeal ? 0 : 1);

            return root;
        }

        @Override
        public int getCount() {
            return deals.size();
        }
    }

    private void shareToFacebook(File bitmapFile) {
        if (bitmapFile != null) {
            // A null file shares nothing; if the Facebook app's package is missing, a confirm
            // dialog offers to open its store page instead.
            boolean installed = AppUtils.isPackageInstalled(activity, "com.facebook.katana");

            if (installed) {
                ShareDialog share = new ShareDialog(activity);
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(Uri.fromFile(bitmapFile))
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                share.show(content);
            } else {
                showConfirmDialog(R.string.alert_message_please_install_and_login_to_facebook_first, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.openUrl(activity, "market://details?id=com.facebook.katana");
                    }
                });
            }
        }
    }

    private void shareToTwitter(File bitmapFile) {
        shareToTwitter(bitmapFile, deal);
    }

    private void shareToTwitter(File bitmapFile, UFODeal deal) {
        if (bitmapFile != null) {
            boolean installed = AppUtils.isPackageInstalled(activity, "com.twitter.android");

            if (installed) {
                TweetComposer.Builder builder = new TweetComposer.Builder(activity);
                // Tweet text joins venue and title with " - "; venue "Cafe" and title "Half price"
                // give "Cafe - Half price".
                builder.text(deal.getVenueName() + " - " + deal.getTitle());
                builder.image(Uri.fromFile(bitmapFile));
                builder.show();
            } else {
                showConfirmDialog(R.string.alert_message_please_install_and_login_to_twitter_first, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.openUrl(activity, "market://details?id=com.twitter.android");
                    }
                });
            }
        }
    }

    private void shareViaIntent(File bitmapFile) {
        shareViaIntent(bitmapFile, deal);
    }

    private void shareViaIntent(File bitmapFile, UFODeal deal) {
        if (bitmapFile != null) {
            // Inserting the decoded bitmap into MediaStore yields a content URI string that other
            // apps can open; if the insert returns null, the share stops here.
            Bitmap icon = BitmapFactory.decodeFile(bitmapFile.getPath());
            String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                    icon, null, null);
            if (path == null) {
                return;
            }
            Uri uri = Uri.parse(path);

            final List<Intent> intentShareList = new ArrayList<>();
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            List<ResolveInfo> resolveInfoList = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);

            if (!resolveInfoList.isEmpty()) {
                for (ResolveInfo resInfo : resolveInfoList) {
                    ActivityInfo info = resInfo.activityInfo;

                    // Only activities whose class name contains one of these three substrings get
                    // an explicit intent carrying the share text and image.
                    if (info.name.contains("mess") || info.name.contains("mail") || info.name.contains("bluetooth")) {
                        Intent intentShare = new Intent(Intent.ACTION_SEND);
                        intentShare.setType("image/*");
                        intentShare.putExtra(Intent.EXTRA_TEXT, deal.getVenueName() + " - " + deal.getTitle());
                        intentShare.putExtra(Intent.EXTRA_STREAM, uri);
                        intentShare.setClassName(info.packageName, info.name);
                        intentShareList.add(intentShare);
                    }
                }
            }
            // show chooser
            if (!intentShareList.isEmpty()) {
                // The first matching intent becomes the chooser's main target, and the rest go in
                // EXTRA_INITIAL_INTENTS; with three matches, one is the base and two are extras.
                // With no matches, no chooser opens.
                Intent chooserIntent = Intent.createChooser(intentShareList.remove(0),
                        AppUtils.getStringById(R.string.text_please_select));

                if (chooserIntent != null) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            intentShareList.toArray(new Parcelable[]{}));
                    activity.startActivity(chooserIntent);
                }
            }
        }
    }
}
