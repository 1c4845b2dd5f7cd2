/*
 * Lets the user choose a tip for a bill, with money in cents and the tip rate in tenths of a
 * percent. The rate can come from three preset buttons, from the seek bar, or from a typed amount
 * that is turned back into a rate against the subtotal. The preset values are read from the
 * merchant of the first order in history. Each path updates the tip amount, the percentage label,
 * the seek bar and the shown total, which swaps the initial tip for the new one. Pay hands the
 * rate and amount to the listener and closes the dialog.
 */
package com.obnerex.patron.ui.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.util.AppUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TipDialog extends PatronDialog implements View.OnClickListener {

    private long tipAmount = 0;     //以分为单位
    /**
     * The tip already included in total; updateTotal subtracts it before adding the new tip.
     */
    private long initialTip = 0;
    private long subTotal = 0;
    private long total = 0;
    /**
     * Tenths of a percent, so 150 means 15.0%.
     */
    private double tipPercent = 0;

    private String currencySymbol;
    private TextView totalPriceText;
    private TextView tipPercentageText;
    private EditText tipEditText;
    private TextView tipPriceText;
    private SeekBar tipSeekBar;

    /**
     * Raw preset values: dividing by 10000 gives the percent, so 150000 shows as 15.0%. Levels the
     * merchant does not supply stay 0.
     */
    private double[] tipLevels = {0, 0, 0};

    public TipDialog(Context context, long total, long subTotal, long tipRate, double tipPercent, String symbol) {
        super(context);
        this.tipAmount = tipRate;
        this.initialTip = tipRate;
        // A rate given in percent is stored in tenths, so 15 becomes 150.
        this.tipPercent = tipPercent * 10;
        this.subTotal = subTotal;
        this.total = total;
        this.currencySymbol = symbol;
        // The presets are loaded first because setupViews writes them onto the buttons.
        this.loadTipLevels();
        this.setupViews();
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Tip Select Callback Listener
     */
    private TipSelectedListener listener;

    /**
     * Receives the rate in tenths of a percent and the tip in cents.
     */
    public interface TipSelectedListener {
        void onTipSelected(double tipPercentage, long tipAmount);
    }

    public void setListener(TipSelectedListener listener) {
        this.listener = listener;
    }

    private void loadTipLevels() {
        try {
            // The merchant id of the first unpaid or pending order is used for the merchant lookup.
            String merchantId = HistoryHelper.getInstance().getFirstOrderMerchantId();
            UFOData record = DataHelpers.getInstance().getMerchantById(merchantId);
            if (record != null && record instanceof Merchant) {
                JSONArray suggestions = ((Merchant) record).getTipSuggestions();
                if (suggestions != null && suggestions.length() > 0) {
                    // At most the first three suggestions are used; fewer suggestions leave the
                    // remaining levels at 0.
                    for (int i = 0; i < suggestions.length() && i < tipLevels.length; i++) {
                        // getDouble throws on an entry that is not a number; the catch below then
                        // keeps the levels read so far.
                        tipLevels[i] = suggestions.getDouble(i);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        View contentView = View.inflate(this.getContext(), R.layout.dialog_max_tip_level, null);
        this.setContentView(contentView);
        final LinearLayout background = (LinearLayout) contentView.findViewById(R.id.background);
        ImageButton cancelBtn = (ImageButton) contentView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
        Button tip1Btn = (Button) contentView.findViewById(R.id.btn_tip_percentage_1);
        Button tip2Btn = (Button) contentView.findViewById(R.id.btn_tip_percentage_2);
        Button tip3Btn = (Button) contentView.findViewById(R.id.btn_tip_percentage_3);
        // Example: a level of 150000 gives 150000 / 10000 = 15.0, shown as 15.0%.
        tip1Btn.setText(String.format(Locale.getDefault(), "%.1f%%", tipLevels[0] / 10000));
        tip2Btn.setText(String.format(Locale.getDefault(), "%.1f%%", tipLevels[1] / 10000));
        tip3Btn.setText(String.format(Locale.getDefault(), "%.1f%%", tipLevels[2] / 10000));
        tip1Btn.setOnClickListener(this);
        tip2Btn.setOnClickListener(this);
        tip3Btn.setOnClickListener(this);
        TextView subtotalText = (TextView) contentView.findViewById(R.id.text_sub_total_price);
        totalPriceText = (TextView) contentView.findViewById(R.id.text_total_price);
        tipPercentageText = (TextView) contentView.findViewById(R.id.text_tips_percentage);
        tipEditText = (EditText) contentView.findViewById(R.id.edit_text_tips_price);
        tipPriceText = (TextView) contentView.findViewById(R.id.text_tips_price);
        tipPriceText.setOnClickListener(this);
        background.setOnClickListener(this);
        // Losing focus switches back to the plain amount label. Gaining focus starts typing from
        // zero: the rate is reset, the field cleared, and the tip, seek bar and total recomputed,
        // so the tip becomes 0.
        tipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tipEditText.setVisibility(View.INVISIBLE);
                    tipPriceText.setVisibility(View.VISIBLE);
                } else {
                    tipPercent = 0;
                    // Clearing the text also runs afterTextChanged with empty text, which zeroes
                    // the amount and the rate.
                    tipEditText.setText("");
                    updateTip();
                    updateSeekBar();
                    updateTotal();
                }
            }
        });
        tipEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0 && !TextUtils.isEmpty(s.toString())) {
                    String stringValue = s.toString();
                    // Keeps the cursor at the end after the rewrites below.
                    tipEditText.setSelection(stringValue.length());
                    int dotPosition = stringValue.indexOf('.');
                    if (dotPosition == 0) {
                        // 输入的第一个字符为 . ,前面加0
                        stringValue = "0" + stringValue;
                        // setText runs this watcher again with the new text, which then parses
                        // normally.
                        tipEditText.setText(stringValue);
                    } else {
                        try {
                            // Rounds to whole cents, so "4.35" gives 435. If parsing fails, the
                            // previous amount is kept.
                            tipAmount = Math.round(Double.parseDouble(stringValue) * 100);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Example: "4.356" has its dot at index 1 and 5 - 1 - 1 = 3 digits after
                        // it, so the last digit is dropped. The setText re-enters this watcher,
                        // which parses "4.35" as 435. A dotPosition of -1 means there is no dot,
                        // and the digit check is skipped.
                        if (tipAmount > 99900 || (stringValue.length() - 1 - dotPosition > 2 && dotPosition > -1)) {
                            // 数值大于999.00，或者小数点后面有2位以上数字，去除最后一位
                            stringValue = stringValue.substring(0, stringValue.length() - 1);
                            tipEditText.setText(stringValue);
                        } else if (tipAmount == 99900 && !s.toString().equals(String.valueOf(999))) {
                            // 数值等于999.00时，统一显示为999
                            stringValue = String.valueOf(999);
                            tipEditText.setText(stringValue);
                        }
                    }
                    // Turns the typed amount back into a rate; with a zero subtotal the rate keeps
                    // its last value. Example: 435 cents on a 2900 subtotal gives 435000 / 2900 =
                    // 150, shown as 15.0%.
                    if (subTotal != 0) {
                        tipPercent = Math.round((tipAmount * 1000) / (double) subTotal);
                    }
                } else {
                    // Empty text means no tip.
                    tipAmount = 0;
                    tipPercent = 0;
                }
                tipPriceText.setText(TipDialog.this.currencySymbol + AppUtils.formatPrice(tipAmount));
                tipPercentageText.setText(String.format(Locale.getDefault(),
                        "%.1f%%", (float) tipPercent / 10));
                // updateTip is not called here, so the typed amount is kept rather than recomputed
                // from the rounded rate.
                updateSeekBar();
                updateTotal();
            }
        });
        tipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard acts like a tap on the background, hiding the edit
                    // field and the keyboard.
                    background.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        tipSeekBar = (SeekBar) contentView.findViewById(R.id.tips_seek);
        tipSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only the user's drags count; progress set from code arrives with fromUser false
                // and is ignored here.
                if (fromUser) {
                    // Progress is the rate in tenths of a percent.
                    tipPercent = progress;
                    updateTip();
                    updateTotal();
                }

            }
        });
        // The listener is already attached, but this call is not from the user, so the listener
        // skips it.
        tipSeekBar.setProgress((int) tipPercent);
        // Recomputes the tip from the rate, replacing the amount passed to the constructor.
        this.updateTip();
        subtotalText.setText(currencySymbol + AppUtils.formatPrice(subTotal));
        totalPriceText.setText(currencySymbol + AppUtils.formatPrice(total));
        tipPercentageText.setText(String.format(Locale.getDefault(),
                "%.1f%%", (float) tipPercent / 10));
        tipPriceText.setText(currencySymbol + AppUtils.formatPrice(tipAmount));
        LinearLayout payButton = (LinearLayout) contentView.findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);

        // The window is nine tenths of the screen wide, keeps its height, and is centred.
        this.applyLayout(9, 0, Gravity.CENTER);
    }

    private void updateTip() {
        // The rate is in tenths of a percent, so the product is divided by 1000. Example: 2000
        // cents at 150 gives 2000 * 150 / 1000 = 300 cents.
        tipAmount = Math.round(subTotal * tipPercent / 1000);
        tipPercentageText.setText(String.format(Locale.getDefault(),
                "%.1f%%", (float) tipPercent / 10));
        tipPriceText.setText(currencySymbol + AppUtils.formatPrice(tipAmount));
    }

    private void updateTotal() {
        long correctTotal = total;
        // Example: a total of 2300 with an initial tip of 300 and a new tip of 450 shows 2300 -
        // 300 + 450 = 2450; any result below zero shows 0.
        correctTotal = correctTotal - initialTip + tipAmount;
        correctTotal = (correctTotal > 0) ? correctTotal : 0;
        totalPriceText.setText(currencySymbol + AppUtils.formatPrice(correctTotal));
    }

    private void updateSeekBar() {
        tipSeekBar.setProgress((int) tipPercent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_tip_percentage_1: {
                // Example: a level of 150000 gives 150000 / 10000 * 10 = 150, that is 15.0%.
                tipPercent = (tipLevels[0] / 10000) * 10;
                updateTip();
                updateTotal();
                this.updateSeekBar();
                tipPriceText.setVisibility(View.VISIBLE);
                tipEditText.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.btn_tip_percentage_2: {
                tipPercent = (tipLevels[1] / 10000) * 10;
                updateTip();
                updateTotal();
                this.updateSeekBar();
                tipPriceText.setVisibility(View.VISIBLE);
                tipEditText.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.btn_tip_percentage_3: {
                tipPercent = (tipLevels[2] / 10000) * 10;
                updateTip();
                updateTotal();
                this.updateSeekBar();
                tipPriceText.setVisibility(View.VISIBLE);
                tipEditText.setVisibility(View.INVISIBLE);
                break;
            }
            // Switches to the edit field and opens the keyboard; when the field was not already
            // focused, requesting focus runs the focus listener's reset.
            case R.id.text_tips_price: {
                tipPriceText.setVisibility(View.INVISIBLE);
                tipEditText.setVisibility(View.VISIBLE);
                tipEditText.requestFocus();
                showKeyboard(getContext(), tipEditText);
                break;
            }
            case R.id.background: {
                tipPriceText.setVisibility(View.VISIBLE);
                tipEditText.setVisibility(View.INVISIBLE);
                hideKeyboard(this.getContext(), tipEditText);
                break;
            }
            case R.id.btn_cancel:
                this.dismiss();
                break;
            case R.id.btn_pay: {
                if (listener != null) {
                    // Sends the rate in tenths of a percent and the tip in cents.
                    listener.onTipSelected(tipPercent, tipAmount);
                }
                this.dismiss();
                break;
            }

            default:
                break;

        }
    }

    // 隐藏虚拟键盘
    public static void hideKeyboard(Context context, EditText view) {
        // A failed cast of the system service is caught and logged.
        try {
            if (context != null && view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (ClassCastException exception) {
            exception.printStackTrace();
        }

    }

    // 显示虚拟键盘
    public static void showKeyboard(Context ctx, EditText view) {
        if (ctx != null && view != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard
            // does.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }
}
