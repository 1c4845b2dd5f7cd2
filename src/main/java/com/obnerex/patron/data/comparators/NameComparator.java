package com.obnerex.patron.data.comparators;

import com.obnerex.patron.data.UFOData;

import java.util.Comparator;

/**
 * Orders UFOData items alphabetically by name, ignoring case.
 */
public class NameComparator implements Comparator {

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
		UFOData oBase1 = (UFOData) o1;
		UFOData oBase2 = (UFOData) o2;
		return compareNames(oBase1, oBase2);
	}

	/**
	* Compares the names
	* 
	* @param o1
	* @param o2
	*  
	* @return the compared result
	*/
	public int compareNames(UFOData o1, UFOData o2) {
		final int result;
		// Lower-casing both names makes "apple" and "Apple" compare equal. A null name throws
		// NullPointerException.
		String name1 = o1.getName().toLowerCase();
		String name2 = o2.getName().toLowerCase();
    	result = name1.compareTo(name2);
		return result;
	}
	
}
