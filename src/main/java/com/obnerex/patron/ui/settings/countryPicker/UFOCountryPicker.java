/*
 * Shows a dialog that lists country names and reports the tapped one to a listener. newInstance
 * puts the title in the fragment's arguments, and onCreateView reads it back. onCreateView then
 * loads the countries from AppUtils.getCountryList and fills a plain one-line list with their
 * names, in the same order. A tap maps the row position back to that same Country list, looks up a
 * flag resource from the country's name, and passes name, code and flag to the listener set
 * through setListener. Without a listener, a tap does nothing.
 */
package com.obnerex.patron.ui.settings.countryPicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

/**
 * Dialog listing the countries of R.array.country_codes (through AppUtils.getCountryList). A tap
 * reports the country to the listener; the caller dismisses the dialog.
 */
public class UFOCountryPicker extends DialogFragment {
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    private CountrySelectListener listener;

    public static UFOCountryPicker newInstance(String title) {
        UFOCountryPicker picker = new UFOCountryPicker();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_country_picker, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.text_title);
        // Without arguments, as when the fragment is made by its constructor instead of
        // newInstance, the title is empty.
        titleText.setText(getArguments() != null ? getArguments().getString(EXTRA_TITLE) : "");

        final ArrayList<Country> countries = AppUtils.getCountryList(getContext());
        // Names are kept in the order of countries, so a row position indexes both lists alike.
        ArrayList<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.getName());
        }

        ListView list = (ListView) view.findViewById(R.id.list_country);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Country country = countries.get(position);
                    // Flags are looked up by the lower-cased name, e.g. "flag_canada"; 0 when none.
                    int flagResId = AppUtils.getIntFieldByName("flag_" + country.getName().toLowerCase());
                    // The code passed on is getCode, the calling code, not the ISO code.
                    listener.onCountrySelected(country.getName(), country.getCode(), flagResId);
                }
            }
        });

        return view;
    }
}
