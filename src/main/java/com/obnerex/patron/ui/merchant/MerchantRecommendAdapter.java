/*
 * Binds a list of menu entries into a RecyclerView of fixed-width cards that show an image, a
 * name, a price and a discount badge. Each item view is created with the adapter as its click
 * listener, and bindItem stores the bound entry in the view tag. onClick then hands that entry to
 * the registered OnMenuClickListener, together with the source name and the price flag given at
 * construction. Card and image widths are derived from the screen width when each holder is built.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter to populate data for recommend items
 *
 */
class MerchantRecommendAdapter extends RecyclerView.Adapter
                implements View.OnClickListener {
    private static String TAG = "UFOGalleryAdapter";
    private ArrayList<UFOData> items = new ArrayList<UFOData>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Set once per adapter: true prices every item with getRecentPrice and false with
     * getDefaultPrice; the flag is also passed on to the click callback.
     */
    private boolean showRecentPrice;
    private String sourceName = "";

    // call back interface
    private WeakReference<OnMenuClickListener> listener = null;

    /**
     * Interface to handle menu click
     */
    public interface OnMenuClickListener {
        /**
         * Receives the clicked view, the entry taken from its tag, and the adapter's source name
         * and price flag.
         */
        public void onMenuClick(View view, UFOData menu, String sourceName, boolean showRecentPrice);
    }

    /**
     * Adapter constructor to initialize
     *
     * @param context   - context
     * @param data      - data source for recommend items
     * @param showRecentPrice - flag to decide which price to display
     */
    MerchantRecommendAdapter(Context context, ArrayList<UFOData> data, String titleSource, boolean showRecentPrice) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The caller's list is kept without copying, so getItemCount and bindItem follow later
        // changes to it.
        this.items = data;
        this.showRecentPrice = showRecentPrice;
        this.sourceName = titleSource;
    }

    public void setOnMenuClickListener(OnMenuClickListener callback) {
        // Held weakly, so the adapter does not keep the listener alive; once the listener is
        // collected, onClick does nothing.
        this.listener = new WeakReference<OnMenuClickListener>(callback);
    }


    @Override
    public void onClick(View v) {
        if (null != listener && null != listener.get()) {
            OnMenuClickListener callback = listener.get();
            // bindItem sets the tag for every position, so it holds the entry this view currently
            // shows.
            UFOData menu = (UFOData) v.getTag();
            callback.onMenuClick(v, menu, sourceName, showRecentPrice);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,  int position) {
        // The cast holds because onCreateViewHolder only ever creates RecommendViewHolder
        // instances.
        bindItem((RecommendViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecommendViewHolder(parent, viewType);
    }

    public RecommendViewHolder createRecommendViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_merchant_recommend_item,
                parent, false);
        // A single listener, the adapter itself, serves all item views; the clicked item is told
        // apart through the view tag.
        view.setOnClickListener(this);
        return new RecommendViewHolder(view);
    }

    public  void bindItem(RecommendViewHolder holder, final int position) {
        UFOData data = items.get(position);
        UFOMenu item = null;
        // Only UFOMenu entries fill the views, but any entry is still stored in the tag below.
        if (data instanceof UFOMenu) {
            item = (UFOMenu) data;
            if (!TextUtils.isEmpty(item.getImageURL())) {
                UFOImageHelpers.getInstance().displayImage(holder.imageView, item.getImageURL(), UFOImageType.EResource);
            } else {
                holder.imageView.setImageResource(R.mipmap.menu_default_image);
            }
            holder.nameView.setText(item.getName());
            String priceStr;
            if (showRecentPrice) {
                priceStr = item.symbol() + AppUtils.formatPrice(item.getRecentPrice());
            } else {
                priceStr = item.symbol() + AppUtils.formatPrice(item.getDefaultPrice());
            }
            holder.priceView.setText(priceStr);

            UFOData deal = item.getDiscountDeal();
            View discountView = holder.discountView;
            // The discount badge shows only for a UFODeal that reports itself usable; with no deal
            // or another type it is set to GONE, so it takes no space.
            if (null != deal && (deal instanceof UFODeal)) {
                boolean useable = ((UFODeal) deal).isUseable();
                discountView.setVisibility(useable?View.VISIBLE:View.GONE);
            } else {
                discountView.setVisibility(View.GONE);
            }
        }
        holder.itemView.setTag(data);
    }
    
    /**
     * View holder for list item
     */
    static class RecommendViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView imageView;
        TextView nameView;
        TextView priceView;
        View discountView;

        RecommendViewHolder(View view) {
            super(view);
            root = view;
            imageView = (ImageView)root.findViewById(R.id.image_menu);
            // Sizing runs only when the root has layout params, which it gets from being inflated
            // against the parent.
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (null != lp) {
                int padding = AppUtils.getDimensionPixels(R.dimen.menu_category_image_padding);
                int screenWidth = AppUtils.getScreenWidth();
                // Card width is three tenths of the screen width minus four paddings, multiplied
                // before dividing to keep integer precision: a 1080 px screen with 20 px padding
                // gives 3 * 1000 / 10 = 300 px, and the image is made square at that size.
                int imageSize = 3 * (screenWidth - 4 * padding) / 10;
                lp.width = imageSize;
                root.setLayoutParams(lp);

                LinearLayout.LayoutParams imageLP = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                if (null != imageLP) {
                    imageLP.width = imageSize;
                    imageLP.height = imageSize;
                    imageView.setLayoutParams(imageLP);
                }
            }
            nameView = (TextView)root.findViewById(R.id.text_name);
            priceView = (TextView)root.findViewById(R.id.text_price);
            discountView = root.findViewById(R.id.layout_discount);
        }
    }

}
