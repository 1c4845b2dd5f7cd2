/*
 * Gives the merchant's current local time in whole seconds, using the merchant's time zone.
 */
package com.obnerex.patron.data.script;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.helpers.UFORealTimeHelper;

import java.util.Date;
import java.util.TimeZone;

public class UFOScMerchant {

	private Merchant mMerchant;
	
	public UFOScMerchant(Merchant merchant) {
		mMerchant = merchant;
	}

	public long getTime() {
		TimeZone tz = TimeZone.getTimeZone(mMerchant.getTimezone());
		long t = UFORealTimeHelper.getInstance().getCurrentDate().getTime();
	    // Adds the zone offset at that instant, including daylight saving; a 7,200,000 ms offset
	    // adds 7200 s.
	    Date currentLocalTime = new Date(t + (tz.getOffset(t)));
	    return currentLocalTime.getTime()/1000;
	}
    
}
