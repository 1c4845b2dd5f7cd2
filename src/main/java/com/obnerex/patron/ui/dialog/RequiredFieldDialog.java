/*
 * Lets the user pick modifiers for a line item in a dialog before confirming it. The modifier
 * presenter fills the options layout from the line item and calls onModifiersChanged after each
 * change. That call reprices the item and enables Done only while the line item's addToCart check
 * passes. Done notifies the DoneListener, if any, and then closes; the cancel button just closes.
 * When the line item has a menu, the header shows its name, image, currency and price.
 */
package com.obnerex.patron.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.ui.menu.ModifierGroupsPresenter;
import com.obnerex.patron.util.AppUtils;

public class RequiredFieldDialog extends PatronDialog implements View.OnClickListener, ModifierGroupsPresenter.ModifierChangeListener {

	private UFOLineItem lineItem;
	private UFOMenu menu;
	private Button doneButton;
	private TextView priceText;
	private DoneListener doneListener;
	/**
	 * Created with this dialog as its change listener, before the constructor body runs.
	 */
	private ModifierGroupsPresenter optionsController = new ModifierGroupsPresenter(this);

	public interface DoneListener {
		public void onDone();
	}

	public RequiredFieldDialog(Activity context, int theme, UFOLineItem lineItem) {
		super(context, theme);
		// This must come before setupViews, which reads lineItem and menu.
		this.setLineItem(lineItem);
		this.setupViews(context);
	}

	public void setDoneListener(DoneListener listener) {
		doneListener = listener;
	}

	/**
	 * A null line item leaves menu null, and setupViews then skips filling the header.
	 */
	private void setLineItem(UFOLineItem lineItem) {
		this.lineItem = lineItem;
		if (this.lineItem != null) {
			menu = this.lineItem.getMenu();
		}
	}

	private void setupViews(Activity context) {
		View contentView = View.inflate(context, R.layout.dialog_required_field, null);
		this.setContentView(contentView);

		LinearLayout optionsLayout = (LinearLayout) contentView.findViewById(R.id.layout_additional_options);
		// The presenter edits the modifiers of this same line item, which updatePrice then reads.
		optionsController.bindModifierGroups(context, optionsLayout, lineItem);

		doneButton = (Button) contentView.findViewById(R.id.btn_done);
		ImageButton cancelButton = (ImageButton) contentView.findViewById(R.id.btn_cancel);

		TextView nameText = (TextView) contentView.findViewById(R.id.text_name);
		TextView priceCurrencyText = (TextView) contentView.findViewById(R.id.text_price_currency);
		priceText = (TextView) contentView.findViewById(R.id.text_price);
		ImageView menuImage = (ImageView) contentView.findViewById(R.id.image_menu);

		// With no menu, the name, image and price stay as the layout defines them.
		if (menu != null) {
			nameText.setText(menu.getName());
			loadImage(menuImage, menu.getImageURL(), UFOImageType.EResource);
			priceCurrencyText.setText(menu.symbol());
			updatePrice();
		}

		// The window is nine tenths of the screen in both directions; no gravity is given, so the
		// window keeps its own.
		this.applyLayout(9, 9);

		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		this.setCanceledOnTouchOutside(false);
	}

	/**
	 * Price and tax are set up before the sum, so the total reflects the current modifiers.
	 */
	private void updatePrice() {
		if (lineItem != null && priceText != null) {
			lineItem.setupPrice();
			lineItem.setupTax();
		    double total = lineItem.sum(true);
			priceText.setText(AppUtils.formatPrice(total));
		}
	}

	@Override
	public void onModifiersChanged() {
		this.updatePrice();
		
		// Done stays disabled while the line item's addToCart check fails.
		if (lineItem != null && lineItem.addToCart()) {
			doneButton.setEnabled(true);
		} else {
			doneButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_done: {
				// The listener runs before the dialog closes.
				if (doneListener != null) {
					doneListener.onDone();
				}
				RequiredFieldDialog.this.dismiss();
				break;
			}
			case R.id.btn_cancel: {
				RequiredFieldDialog.this.dismiss();
				break;
			}
			default:
				break;
		}
	}
}
