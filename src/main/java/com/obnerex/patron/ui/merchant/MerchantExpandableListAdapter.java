/*
 * Supplies an ExpandableListView with merchant rows grouped under string titles. The group list
 * and the per-group child lists are parallel: child list i holds the entries shown under title i,
 * so both need the same length and order. Group and child views are inflated once and then
 * recycled through holder objects kept in the view tag, and every bind checks positions against
 * the current lists. Child rows show the name, the description, a distance label that depends on
 * the locale, and an image, with a divider between rows of the same group.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter class for merchant list item
 * Displays merchants grouped under titles
 *
 */
public class MerchantExpandableListAdapter extends BaseExpandableListAdapter {
    private ArrayList<ArrayList<UFOData>> children;
    private ArrayList<String> groups;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Both lists are stored without copying, so groupsTitle.get(i) is the header for
     * merchantsList.get(i) and later changes by the caller show up on the next bind.
     */
    public MerchantExpandableListAdapter(Context context, ArrayList<String> groupsTitle, ArrayList<ArrayList<UFOData>> merchantsList) {
        this.context = context;
        this.groups = groupsTitle;
        this.children = merchantsList;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false: an id changes
        // whenever the lists change.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // Inflation and view lookups happen only for new views; a recycled view reuses the holder
        // found in its tag.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.list_item_merchant_category, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.text_timezone);
            holder.indicatorView = (ImageView) convertView.findViewById(R.id.image_down);
            holder.indicatorView.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        if (groupPosition < groups.size()) {
            holder.titleView.setText(groups.get(groupPosition));
            // Level 2 when expanded and level 1 when collapsed selects the matching state of the
            // indicator image.
            holder.indicatorView.setImageLevel(isExpanded ? 2 : 1);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        //inflate the view
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.list_item_merchant_favorite, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_merchant_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.text_merchant_description);
            holder.distanceView = (TextView) convertView.findViewById(R.id.text_distance);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_merchant);
            holder.dividerView = convertView.findViewById(R.id.line_divider_merchant);
            // The arrow drawable is given explicit bounds because setCompoundDrawables, unlike the
            // intrinsic-bounds variant, draws nothing without them; it is attached once per
            // inflated row and stays on recycled rows.
            Drawable nextDrawable = AppUtils.getDrawableById(R.mipmap.icon_right_golden);
            if(null != nextDrawable) {
                final int nextIconSize = AppUtils.getDimensionPixels(R.dimen.image_next_size);
                nextDrawable.setBounds(0, 0, nextIconSize, nextIconSize);
                holder.distanceView.setCompoundDrawables(null, null, nextDrawable, null);
            }
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Both indices are checked against the current lists, so a stale position returns the
        // recycled view unchanged instead of throwing; only Merchant entries are bound.
        if (groupPosition < children.size()
                && childPosition < children.get(groupPosition).size()) {
            UFOData data = children.get(groupPosition).get(childPosition);
            if (null != data && data instanceof Merchant) {
                Merchant merchant = (Merchant) data;
                holder.nameView.setText(merchant.getName());
                holder.descriptionView.setText(merchant.getDescriptionText());
                String distanceStr = "";
                // A distance is formatted only when a last known location exists and the distance
                // is positive; otherwise the label text ends up empty.
                if (LocationHelpers.getInstance().getLastLocation() != null && merchant.distance() > 0) {
                    // The US locale converts metres to miles with one decimal and a floor of 0.1:
                    // 100 gives 0.062, shown as 0.1 mi, and 3218.688 gives 2.0 mi.
                    if (Locale.getDefault().equals(Locale.US)) {
                        float mile = (float) (merchant.distance() / 1609.344);
                        if (mile < 0.1f) {
                            mile = 0.1f;
                        }
                        distanceStr = String.format(Locale.US, "%.1f mi", mile);
                        holder.distanceView.setVisibility(View.VISIBLE);
                    } else if (merchant.distance() > 1000) {
                        float kilo = (int) (merchant.distance() / 1000);
                        if (kilo > 1000) {
                            holder.distanceView.setVisibility(View.INVISIBLE);
                        } else {
                            distanceStr = String.format(Locale.US,
                                    context.getString(R.string.text_distance_kilometre_format), (int) kilo);
                            holder.distanceView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        float kilo = (int) (merchant.distance() / 1000);
                        distanceStr = String.format(Locale.US,
                                context.getString(R.string.text_distance_metre_format), (int) merchant.distance());
                        holder.distanceView.setVisibility(View.VISIBLE);
                    }

                }
                holder.distanceView.setText(distanceStr);
                // Load image from url and display it
                if (!TextUtils.isEmpty(merchant.getImageUrl())) {
                    UFOImageHelpers.getInstance().displayImage(holder.imageView, merchant.getImageUrl(), UFOImageType.ENone);
                } else {
                    holder.imageView.setImageResource(R.mipmap.menu_default_image);
                }

                
                //show divider line
                if (childPosition < children.get(groupPosition).size()-1) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.INVISIBLE);
                }

            }
        }
        return convertView;
    }


    /**
     * All children are selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

     
    private class GroupViewHolder {
        TextView titleView;
        ImageView indicatorView;
    }

    private class ChildViewHolder {
        TextView nameView;
        TextView descriptionView;
        TextView distanceView;
        ImageView imageView;
        View dividerView;
    }
}
