/*
 * Shows a list of countries with their codes, reports the tapped country to a listener and then
 * asks the host to go back. onCreateView inflates the layout, adds a back button and title to the
 * toolbar, and fills the list from AppUtils.getCountryList through an inner adapter that reuses
 * rows with a view holder. The listener is held through a WeakReference, so this fragment does not
 * keep its caller reachable. pauseFragment drops the listener, so setListener must be called again
 * after a pause for later taps to be reported.
 */
package com.obnerex.patron.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.settings.countryPicker.Country;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UFOCountryCodeFragment extends UFOBaseFragment {

    /**
     * Set by setListener and cleared in pauseFragment; each use checks both the reference and its
     * target for null.
     */
    private WeakReference<OnCountrySelectedListener> listener;

    @Override
    protected String getScreenName() {
        return "UFOCountryCodeFragment";
    }

    public static UFOCountryCodeFragment newInstance() {
        return new UFOCountryCodeFragment();
    }

    public void setListener(OnCountrySelectedListener listener) {
        this.listener = new WeakReference<OnCountrySelectedListener>(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_country_code, container, false);

        setupToolbar(view);

        setupCountryList(view);

        return view;
    }

    private void setupToolbar(View view) {
        final ImageView buttonBack = (ImageView) view.findViewById(R.id.btn_back);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back tap does nothing while host is null.
                if (host != null) {
                    host.onBack();
                }
            }
        });
        final TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        textTitle.setText(getResources().getString(R.string.text_phone_region));
    }

    private void setupCountryList(View view) {
        final ListView countryList = (ListView) view.findViewById(R.id.list_country);

        // The click listener and the adapter share this one list, so a clicked position indexes
        // the same country that row shows.
        final ArrayList<Country> countries = AppUtils.getCountryList(getContext());
        final CountryAdapter adapter = new CountryAdapter(countries);

        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is reported first and the screen is then closed. With no listener,
                // or one that has been collected, a tap still goes back without reporting
                // anything.
                if (listener != null && listener.get() != null) {
                    listener.get().onCountrySelected(countries.get(position));
                }
                if (host != null) {
                    host.onBack();
                }
            }
        });
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        listener = null;
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }

    private class CountryAdapter extends BaseAdapter {

        private ArrayList<Country> countries;

        CountryAdapter(ArrayList<Country> countries) {
            this.countries = countries;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of failing.
            return countries != null ? countries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; the click handler reads from countries directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            CountryViewHolder holder = null;
            // A new row is inflated only when there is no recycled view, and its two text views
            // are cached in the tag. A recycled row reuses that holder, so findViewById runs once
            // per row view.
            if (v == null) {
                holder = new CountryViewHolder();
                v = View.inflate(getActivity(), R.layout.list_item_country_code, null);
                holder.codeView = (TextView) v.findViewById(R.id.text_code);
                holder.countryView = (TextView) v.findViewById(R.id.text_country);
                v.setTag(holder);
            } else {
                holder = (CountryViewHolder) v.getTag();
            }

            holder.codeView.setText(countries.get(position).getCode());
            holder.countryView.setText(countries.get(position).getName());

            return v;
        }
    }

    private class CountryViewHolder {
        TextView codeView;
        TextView countryView;
    }
}
