package com.obnerex.patron.data.comparators;

import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.UFOData;

import java.util.Comparator;

/**
 * Orders UFOData items, placing categories by sort order. Elements that are not UFOData throw
 * ClassCastException.
 */
public class ItemOrderComparator implements Comparator {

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
		return compareItems(oBase1, oBase2);
	}

	/**
	* Compares the items
	* Two categories are compared by sort order, then by name; anything else by name
	*
	* @param o1
	* @param o2
	*  
	* @return the compared result
	*/
	public int compareItems(UFOData o1, UFOData o2) {
		int result = 0;

		// for two categories
		if (o1 instanceof CategoryData && o2 instanceof CategoryData) {
			CategoryData c1 = (CategoryData) o1;
			CategoryData c2 = (CategoryData) o2;
			if (c1.getSortOrder() < c2.getSortOrder())
				result = -1;
			else if (c1.getSortOrder() == c2.getSortOrder())
				result = o1.getName().compareTo(o2.getName());
			else
				result = 1;
		// for two base or one of it is base
		} else {
			result = o1.getName().compareTo(o2.getName());
		}
		return result;
	}
	
}
