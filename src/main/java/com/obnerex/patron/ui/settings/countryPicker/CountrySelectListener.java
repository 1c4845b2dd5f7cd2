package com.obnerex.patron.ui.settings.countryPicker;

/**
 * Reports the country picked in UFOCountryPicker. flagResId is 0 when no flag exists for it.
 */
public interface CountrySelectListener {
    void onCountrySelected(String countryName, String code, int flagResId);
}
