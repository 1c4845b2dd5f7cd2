package com.obnerex.patron.data.comparators;

import com.obnerex.patron.data.UFOData;

import java.util.Comparator;

/**
 * Orders UFOData items by ascending distance, so the nearest item comes first.
 */
public class DistanceComparator implements Comparator {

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
		return compareDistance(oBase1, oBase2);
	}

	/**
	* Compares the distance
	* Small one at the top
	*
	* @param o1
	* @param o2
	*  
	* @return the compared result
	*/
	public int compareDistance(UFOData o1, UFOData o2) {
		int result = 0;
		
		double d1 = o1.distance();
		double d2 = o2.distance();
		
		// Equal distances fall back to a case-sensitive name comparison, so ties sort by name
		// instead of input order.
		if (d1 < d2)
			result = -1;
		else if (d1 == d2)
			// if the distance is the same, then by name as default
			result = o1.getName().compareTo(o2.getName());
		else
			result = 1;
		
		return result;
	}
	
}
