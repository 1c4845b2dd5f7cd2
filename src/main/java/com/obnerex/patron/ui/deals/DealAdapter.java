/*
 * Binds a list of deals to list rows and reuses row views through a holder stored as each row's
 * tag. setItems replaces the backing list and redraws. getView fills each row with the deal's
 * image, its merchant's image (looked up by merchant id), the title, venue name, description and
 * favourite count. It colours and selects the count by whether the deal is a favourite. Taps on
 * the count go to a weakly held bookmark listener, which receives the deal and the count view so
 * it can update that view itself.
 */
package com.obnerex.patron.ui.deals;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.ui.common.UFODrawableCenterTextView;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DealAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setItems is called; getCount treats that as an empty list.
     */
    private ArrayList<UFOData> items;
    /**
     * Held weakly, so the adapter does not keep the listener alive; the caller must keep its own
     * reference to it.
     */
    private WeakReference<BookmarkListener> listenerRef;

    public DealAdapter(Context context) {
        this.context = context;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        ImageView dealImage;
        ImageView venueImage;
        TextView nameText;
        TextView venueNameText;		//提供商户名称控件
        View bookmarkLayout;
        TextView descriptionText;
        UFODrawableCenterTextView bookmarkCountText;
    }

    public interface BookmarkListener {
        public void onBookmarkClick(UFODeal deal, UFODrawableCenterTextView bookmarkCountText);
    }

    /**
     * Keeps the caller's list itself rather than a copy, then tells the list to redraw its rows.
     */
    public void setItems(ArrayList<UFOData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setBookmarkListener(BookmarkListener bookmarkListener) {
        listenerRef = new WeakReference<BookmarkListener>(bookmarkListener);
    }

    /**
     * A null or empty URL shows the placeholder image; otherwise the image helper loads the URL
     * with the given type.
     */
    private void loadImage(ImageView imageView, String url, UFOImageType imageType) {
        if (!TextUtils.isEmpty(url)) {
            UFOImageHelpers.getInstance().displayImage(imageView, url, imageType);
        } else {
            if (imageView != null) {
                imageView.setImageResource(R.mipmap.menu_default_image);
            }
        }
    }

    @Override
    public int getCount() {
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its holder is stored as the tag; a recycled row reuses that
        // holder.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.list_item_deal, null);
            holder = new ViewHolder();
            holder.dealImage = (ImageView) convertView.findViewById(R.id.img_deal);
            holder.venueImage = (ImageView) convertView.findViewById(R.id.img_venue);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_deal_name);
            holder.venueNameText = (TextView) convertView.findViewById(R.id.text_venue_name);
            holder.bookmarkLayout = convertView.findViewById(R.id.layout_deal_bookmark);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.text_deal_description);
            // The count view is searched for inside the bookmark layout, not the whole row.
            holder.bookmarkCountText = (UFODrawableCenterTextView) holder.bookmarkLayout.findViewById(R.id.text_bookmark_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These final copies let the click listener below use this row's holder and deal.
        final ViewHolder clickHolder = holder;
        // Every item shown must be a UFODeal, because the cast has no check.
        final UFODeal deal = (UFODeal) this.getItem(position);

        // Determine if it's a bookmark deal
        boolean isBookmarkDeal = DataHelpers.getInstance().isFavoriteDeal(deal.getId());
        loadImage(holder.dealImage, deal.getImageUrl(), UFOImageType.EResource);
        Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(deal.getMerchantId());
        // An unknown merchant gives an empty URL, so loadImage shows the placeholder.
        String merchantImageUrl = (merchant != null) ? merchant.getImageUrl() : "";
        loadImage(holder.venueImage, merchantImageUrl, UFOImageType.ENone);
        holder.nameText.setText(deal.getTitle());
        holder.venueNameText.setText(deal.getVenueName());
        holder.bookmarkCountText.setText(String.valueOf(deal.getFavoriteCount()));
        // The favourite state drives both the count's colour here and its selected state below.
        holder.bookmarkCountText.setTextColor(AppUtils.getColorById(isBookmarkDeal ? R.color.GC64 : R.color.GC63));
        holder.descriptionText.setText(deal.getDescription());

        // Setup bookmarks
        holder.bookmarkCountText.setEnabled(true);
        holder.bookmarkCountText.setSelected(isBookmarkDeal);

        // The listener is set again on every bind, so a recycled row reports the deal it now
        // shows, not the one it was created for.
        holder.bookmarkCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps do nothing until setBookmarkListener has been called.
                if (listenerRef != null) {
                    listenerRef.get().onBookmarkClick(deal, clickHolder.bookmarkCountText);
                }
            }
        });
        return convertView;
    }
}
