/*
 * Shows a user's loyalty progress at one merchant: the amount spent against the merchant's spend
 * target and reward, any reward ready to use, and the loyalty note. The constructor gathers the
 * merchant, its valid loyalty setup and the user's loyalty record before building the views,
 * because setupViews reads all three. A tap outside does not close the dialog; its cancel button
 * dismisses it.
 */
package com.obnerex.patron.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Loyalty;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.MerchantLoyalty;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.ui.common.UFOLoyaltyView;
import com.obnerex.patron.util.AppUtils;

import java.util.Locale;

public class LoyaltyDialog extends PatronDialog implements View.OnClickListener {

	private String merchantName;
	private Loyalty loyaltyReward;
	private Merchant merchant;
	private MerchantLoyalty loyaltyConfig;
	
	public LoyaltyDialog(Context context, String userId, Merchant merchant) {
		super(context);
		merchantName = merchant.getName().toUpperCase();
		this.merchant = merchant;
		// setupViews reads this value without a null check, so the merchant must have a valid
		// loyalty setup.
		loyaltyConfig = this.merchant.getValidLoyalty();
		UFOData record = DataHelpers.getInstance().findLoyalty(userId, merchant.getId());
		// A record of another type is ignored, and the user then counts as having spent nothing.
		if (record != null && record instanceof Loyalty) {
			loyaltyReward = (Loyalty) record;
		}
		// This must run after the fields above are set, since it reads them.
		setupViews();
		this.setCanceledOnTouchOutside(false);
	}

	private void setupViews() {
		View contentView = View.inflate(this.getContext(), R.layout.dialog_loyalty, null);
		this.setContentView(contentView);

		UFOLoyaltyView loyaltyView = (UFOLoyaltyView) contentView.findViewById(R.id.loyaltyView);
		// With no record, progress starts from 0.
		float earnedPrice = (loyaltyReward != null) ? loyaltyReward.getSpend() : 0;
		loyaltyView.setSpendAndEarn(earnedPrice, loyaltyConfig.getSpendAmount(), loyaltyConfig.getReward(), merchant.symbol());
		ImageButton cancelBtn = (ImageButton) contentView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		
		TextView priceText = (TextView) contentView.findViewById(R.id.text_reward_price);
		// The reward line appears only when there is a positive reward to use; INVISIBLE keeps its
		// space so the layout does not shift.
		if (loyaltyReward != null && loyaltyReward.getAvailableReward() > 0) {
			priceText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.dialog_loyalty_off_your_next_bill), merchant.symbol(), AppUtils.formatPrice(loyaltyReward.getAvailableReward())));
		} else {
			priceText.setVisibility(View.INVISIBLE);
		}
		TextView nameText = (TextView) contentView.findViewById(R.id.text_name);
		nameText.setText(AppUtils.getStringById(R.string.dialog_rewards));
		
		TextView noteText = (TextView) contentView.findViewById(R.id.text_note);
		noteText.setText(loyaltyConfig.getDescription());
		// The window is nine tenths of the screen wide, eight tenths tall, and centred.
		this.applyLayout(9, 8, Gravity.CENTER);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cancel: {
				LoyaltyDialog.this.dismiss();
				break;
			}
			default:
				break;
		}
	}
}
