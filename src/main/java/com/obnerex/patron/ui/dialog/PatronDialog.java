/*
 * Base class for the app's dialogs, using the app's dialog style unless a theme is passed.
 * Subclasses build their own content and then call applyLayout to size the window in tenths of the
 * screen. loadImage falls back to a placeholder image, and showConfirmDialog opens an OK/Cancel
 * prompt whose OK button runs a callback.
 */
package com.obnerex.patron.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obnerex.patron.R;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.util.AppUtils;

public class PatronDialog extends Dialog {
	
	/**
	 * Called when the user taps OK in showConfirmDialog.
	 */
	public interface ConfirmListener {
		public void onConfirm();
	}

	private Context context;
	
	public PatronDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	public PatronDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
	}
	
	/**
	 * Example: on a 1080-pixel-wide screen, widthWeight 9 gives 1080 * 9 / 10 = 972 pixels, with
	 * integer division dropping any remainder. Only the first gravity value is used; passing none
	 * leaves gravity unchanged.
	 */
	protected void applyLayout(int widthWeight, int heightWeight, int... gravity) {
		Window window = this.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// 宽高按屏幕尺寸的十分之几设置，为0时保持原值
			if (widthWeight != 0) {
				lp.width = AppUtils.getScreenWidth() * widthWeight / 10;
			}
			
			if (heightWeight != 0) {
				lp.height = AppUtils.getScreenHeight() * heightWeight / 10;
			}
			
			if (gravity.length > 0) {
				lp.gravity = gravity[0];
			}
			window.setAttributes(lp);
		}
	}
	
	/**
	 * Asks for the soft keyboard to be shown when the window gets focus.
	 */
	public void adjustSoftInput() {
		Window window = this.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	/**
	 * TextUtils.isEmpty counts null as empty, so both null and empty URLs fall back to the
	 * placeholder.
	 */
	protected void loadImage(ImageView imageView, String url, UFOImageType imageType) {
		if (!TextUtils.isEmpty(url)) {
			UFOImageHelpers.getInstance().displayImage(imageView, url, imageType);
		} else {
			if (imageView != null) {
				imageView.setImageResource(R.mipmap.menu_default_image);
			}
		}
	}
	
	/**
	 * OK runs the callback only if one is given, so a null listener is allowed; Cancel only closes
	 * the prompt.
	 */
	protected void showConfirmDialog(int textId, final ConfirmListener confirmListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getContext());
		alertBuilder.setMessage(textId);
		alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmListener != null) {
					confirmListener.onConfirm();
				}
			}
		});
		
		alertBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog dialog = alertBuilder.create();
		// A tap outside the prompt does not close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
