package com.obnerex.patron.ui.settings.countryPicker;

/**
 * One entry of R.array.country_codes ("ISO,phoneCode,Name"), built by AppUtils.getCountryList.
 * Fields start empty, never null, because the lookups in AppUtils call equals on them.
 */
public class Country {
    private String isoCode = "";
    private String phoneCode = "";
    private String name = "";

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The calling code, shown beside the name in the lists and used to sort them.
     */
    public String getCode() {
        return phoneCode;
    }

    public String getDialCode() {
        return phoneCode;
    }

    public String getRegionName() {
        return name;
    }
}
