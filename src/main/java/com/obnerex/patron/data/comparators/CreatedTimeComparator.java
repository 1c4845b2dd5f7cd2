package com.obnerex.patron.data.comparators;

import com.obnerex.patron.data.UFOData;

import java.util.Comparator;

/**
 * Orders UFOData items newest first by created time only.
 */
public class CreatedTimeComparator implements Comparator {

	/**
	* Compare two object
	* 
	* @param o1
	* @param o2
	*  
	* @return the compared order, -1, 0, or 1
	*/
	@Override
	public int compare(Object o1, Object o2) {
		UFOData oBase1 = (UFOData) o1;
		UFOData oBase2 = (UFOData) o2;
		return compareCreatedTimes(oBase1, oBase2);
	}

	/**
	* Compares the created time
	* Newly created item will appear at the top
	* 
	* @param o1
	* @param o2
	*  
	* @return the compared result
	*/
	public int compareCreatedTimes(UFOData o1, UFOData o2) {
		int result = 0;
		
		long t1 = o1.getCreatedTime();
		long t2 = o2.getCreatedTime();
		
		// The result is reversed for descending order. For example, t1=50 and t2=80 gives 1, so o2
		// sorts first.
		if (t1 < t2)
			result = 1;
		else if (t1 == t2)
			result = 0;
		else
			result = -1;
		
		return result;
	}
	
}
