package com.obnerex.patron.data.comparators;

import com.obnerex.patron.ui.settings.countryPicker.Country;

import java.util.Comparator;

/**
 * Orders Country objects by code. Elements of any other type throw ClassCastException.
 */
public class CountryCodeComparator implements Comparator {

	/**
	* Compare two object
	* 
	* @param o1
	* @param o2
	*  
	* @return the compared order
	*/
	@Override
	public int compare(Object o1, Object o2) {
		Country oBase1 = (Country) o1;
		Country oBase2 = (Country) o2;
		return compareCodes(oBase1, oBase2);
	}

	/**
	* Compares the country codes
	* 
	* @param o1
	* @param o2
	*  
	* @return the compared result
	*/
	public int compareCodes(Country o1, Country o2) {
		int result = 0;

		// This is a plain String comparison, so it is case-sensitive and a null code throws.
		result = o1.getCode().compareTo(o2.getCode());
		return result;
	}
	
}
