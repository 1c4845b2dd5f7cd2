/*
 * Shows a pickable list of US state names in the country-code layout and reports the choice to a
 * weakly held StateSelectListener. Each array entry is cut down to the text before its first
 * comma, and the adapter and the click handler share that one trimmed array. Tapping a row passes
 * that name to the listener and then asks the host to go back. The back button passes an empty
 * string the same way. resumeFragment hides the keyboard using titleView, which setupBackButton
 * sets during onCreateView, so the view must have been created first.
 */
package com.obnerex.patron.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;

import java.lang.ref.WeakReference;

public class UFOSelectStateFragment extends UFOBaseFragment {

    public interface StateSelectListener {
        void onStateSelected(String state);
    }

    /**
     * Held weakly, so this fragment does not keep the listener alive. The caller must keep its own
     * strong reference, or callbacks are silently skipped once the listener is collected.
     */
    private WeakReference<StateSelectListener> listener;

    @Override
    protected String getScreenName() {
        return "UFOSelectStateFragment";
    }

    public static UFOSelectStateFragment newInstance() {
        return new UFOSelectStateFragment();
    }

    public void setListener(StateSelectListener l) {
        listener = new WeakReference<>(l);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_country_code, container, false);
        setupBackButton(v);
        setupStateList(v);
        return v;
    }

    private void setupBackButton(View container) {
        final ImageView backBtn = (ImageView) container.findViewById(R.id.btn_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without a pick still notifies the listener, with an empty string as the
                // result.
                if (listener != null && listener.get() != null) {
                    listener.get().onStateSelected("");
                }
                if (host != null) {
                    host.onBack();
                }
            }
        });
        
        // Stored as a field because resumeFragment needs a view's window token to hide the
        // keyboard. It stays null until onCreateView has run.
        titleView = (TextView) container.findViewById(R.id.text_title);
        titleView.setText(getResources().getString(R.string.title_state));
    }

    private void setupStateList(View container) {
        final ListView listView = (ListView) container.findViewById(R.id.list_country);
        final String[] states = getResources().getStringArray(R.array.us_states);
        // keep only the part before the first comma of each entry
        for (int i=0; i<states.length; i++) {
            // For example, an entry written as "Name,Code" becomes "Name", and an entry with no
            // comma is kept whole.
            states[i] = states[i].split(",")[0];
        }
        // The adapter and the click listener share this trimmed array, so a row position indexes
        // straight into the text shown.
        listView.setAdapter(new StateAdapter(states));
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && listener.get() != null) {
                    // The listener is notified before the host is asked to go back, in the same
                    // order as the back button.
                    listener.get().onStateSelected(states[position]);
                }
                if (host != null) {
                    host.onBack();
                }
            }
        });
    }

    /**
     * Keeps the row's text view in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView stateText;
    }

    private TextView titleView;
    @Override
    public void resumeFragment() {
        super.resumeFragment();
        
        // This needs getActivity() and titleView to be non-null, so it only works while the
        // fragment is attached and after onCreateView.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
    }

    /**
     * Serves the trimmed names to the list. A null array yields zero rows, and each item id is
     * simply its position.
     */
    private class StateAdapter extends BaseAdapter {

        private String[] states;

        StateAdapter(String[] array) {
            states = array;
        }

        @Override
        public int getCount() {
            return states != null ? states.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // No recycled row is available, so a new one is inflated and its holder stored in the
            // tag. Otherwise the recycled row's holder is reused and only its text is replaced.
            if (convertView == null) {
                holder = new ViewHolder();
                v = View.inflate(getActivity(), R.layout.list_item_state, null);
                holder.stateText = (TextView) v.findViewById(R.id.text_state);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            holder.stateText.setText(states[position]);
            return v;
        }
    }
}
