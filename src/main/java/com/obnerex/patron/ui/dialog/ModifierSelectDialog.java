/*
 * Shows a titled list of UFOData choices in a dialog, lets the user tick up to a limit, and hands
 * the ticked entries to a SelectionListener when Done is pressed. The constructor copies any
 * preselected entries, then buildView wires the list, adapter and buttons. Row clicks go through
 * toggleSelection, which edits the selected list and the tapped row's mark. The adapter redraws
 * marks from that same list whenever rows are rebound. Cancel closes without calling the listener.
 */
package com.obnerex.patron.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ModifierSelectDialog extends PatronDialog {
    private SelectionListener listener;
    private ListView listView;
    /**
     * Ticked entries in tick order, so index 0 is the oldest and is the one evicted at the limit;
     * membership uses UFOData.equals through contains and remove.
     */
    private ArrayList<UFOData> selected = new ArrayList<UFOData>();
    private ArrayList<UFOData> items = new ArrayList<UFOData>();
    /**
     * Upper bound on ticked entries; at 0 the eviction test never passes, so the selection is
     * unbounded.
     */
    private int maxSelect = 0;
    private String title;

    public ModifierSelectDialog(Activity activity, int theme,
                                ArrayList<UFOData> items, int maxSelect, ArrayList<UFOData> selected, String title) {
        super(activity, theme);
        this.title = title;
        this.maxSelect = maxSelect;
        // The caller's list is copied, so ticking here leaves it untouched.
        if (selected != null) {
            this.selected.addAll(selected);
        }
        buildView(activity, items);
    }

    public void setListener(SelectionListener l) {
        listener = l;
    }

    private void buildView(Activity context, ArrayList<UFOData> list) {
        items = list;
        View v = View.inflate(getContext(), R.layout.dialog_select, null);
        ((TextView)v.findViewById(R.id.text_modifier_group_name)).setText(title);
        listView = (ListView) v.findViewById(R.id.dialog_item_list);
        ModifierAdapter adapter = new ModifierAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {
                // pos indexes items directly because the adapter's getItem returns null.
                if (items == null || items.isEmpty())
                    return;
                try {
                    toggleSelection(items.get(pos), arg1);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });

        TextView cancel = (TextView) v.findViewById(R.id.text_cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                dismiss();
            }});

        TextView done = (TextView) v.findViewById(R.id.text_done);
        done.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // The listener receives this dialog's own selected list, not a copy.
                dismiss();
                if (listener != null) {
                    listener.onSelectionDone(selected);
                }
            }});

        // With a null or empty list the adapter keeps no items and reports zero rows.
        if (items != null && ! items.isEmpty()) {
            adapter.setItems(items);
        }
        setContentView(v);
        applyLayout(9, 0, new int[]{Gravity.CENTER});
    }

    private static class SelectItemHolder {
        TextView nameView;
        ImageView checkView;
    }

    /**
     * A ticked entry is unticked; otherwise, if the list is full, the oldest tick is dropped
     * first. With maxSelect 2 and [A, B] ticked, tapping C leaves [B, C], while tapping B leaves
     * [A]; maxSelect 1 acts as a single choice.
     */
    private void toggleSelection(UFOData item, View view) {
        SelectItemHolder holder = (SelectItemHolder)view.getTag();
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            // The size() > 0 test keeps a maxSelect of 0 from matching an empty list.
            if (selected.size() > 0 && selected.size() == maxSelect) {
                UFOData tmp = selected.get(0);
                selected.remove(0);
                if (listView != null && items != null && items.contains(tmp)) {
                    // the list only holds views for the visible rows
                    View itemView = listView.getChildAt(items.indexOf(tmp) - listView.getFirstVisiblePosition());
                    // A row scrolled out of view has no child here; getView corrects its mark when
                    // it is rebound.
                    if (itemView != null) {
                        SelectItemHolder h = (SelectItemHolder)itemView.getTag();
                        if (h != null) {
                            h.checkView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            selected.add(item);
        }
        // Set from final membership, covering both the tick and untick paths.
        holder.checkView.setVisibility(selected.contains(item)?View.VISIBLE:View.INVISIBLE);
    }

    private class ModifierAdapter extends BaseAdapter {
        ArrayList<UFOData> items;
        public void setItems(ArrayList<UFOData> items) {
            this.items = items;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectItemHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.dialog_select_item, null);

                holder = new SelectItemHolder();
                holder.checkView = (ImageView) convertView
                        .findViewById(R.id.image_check);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_name);

                convertView.setTag(holder);
            } else {
                holder = (SelectItemHolder) convertView.getTag();
            }

            UFOData data = this.items.get(position);
            String text = data.getName();
            double price = data.scriptPrice();
            // Only a positive price is shown, giving the name followed by "(+", the symbol, the
            // formatted price and ")".
            if (price > 0) {
                String priceTxt = data.symbol()+ AppUtils.formatPrice(price);
                text = String.format(Locale.getDefault(), "%s(+%s)", text, priceTxt);
            }
            holder.nameView.setText(text);
            // Recycled rows carry the previous row's mark, so it is reset on every bind.
            holder.checkView.setVisibility(selected.contains(data)?View.VISIBLE:View.INVISIBLE);

            return convertView;
        }
    }

    public static interface SelectionListener {
        public void onSelectionDone(ArrayList<UFOData> selected);
    }
}
