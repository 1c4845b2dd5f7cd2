/*
 * Compound input row of logo, label and edit text, inflated from a layout and used for card
 * number, expiry and CVC entry with optional masking. setup sets the label, hint, input type and
 * length filters, and installs a TextWatcher. The watcher first notifies the text-change listener,
 * then either passes the change to the security-mode listener or reformats it by type. Formatters
 * rewrite the field with setText, which re-enters the watcher: the card path skips that re-entry
 * with skipNextChange, and the expiry and CVC paths act only when the text grew. The real
 * characters are kept in rawText and recovered from masked text by unmask.
 */
package com.obnerex.patron.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

public class UFOEditTextView extends LinearLayout {

    private static int MAX_CARD_LENGTH = 19;
    /**
     * 5 fits "MM/YY" and 4 fits the longest CVC; the card field gets no length filter.
     */
    private static int MAX_EXPIRY_LENGTH = 5;
    private static int MAX_CVC_LENGTH = 4;

    private EditText editText;
    private ImageView logoView;
    private TextView nameView;
    private LinearLayout backgroundLayout;

    private final String separator = " ";
    /**
     * The unmasked text as the formatters last produced it, without separators for cards; unmask
     * and getEditTextString both read it.
     */
    private String rawText;
    /**
     * Set just before formatCardNumber rewrites the field, so that the re-entrant watcher call is
     * dropped.
     */
    private boolean skipNextChange = false;
    private char maskChar = '\u2022';
    private boolean securityMode = false;

    private OnSecurityModeUpdateListener securityModeListener;
    private OnTextChangeListener textChangeListener;
    private EditTextType type = EditTextType.NONE;

    public interface OnSecurityModeUpdateListener {
        void onUpdateSecurityMode();
    }

    public interface OnTextChangeListener {
        void onEditTextChanged(final UFOEditTextView view, Editable editable);
    }

    public UFOEditTextView(final Context context) {

        super(context);
        initViews(context);
    }

    public UFOEditTextView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initViews(context);
    }

    public UFOEditTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {

        // Attached to this layout; the four ids below must exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.ufo_edit_text_view, this, true);

        logoView = (ImageView) findViewById(R.id.image_edit_logo);
        nameView = (TextView) findViewById(R.id.text_edit_name);
        editText = (EditText) findViewById(R.id.edit_text);
        backgroundLayout = (LinearLayout) findViewById(R.id.layout_background);
    }

    public void setOnUpdateSecurityModeListener(final OnSecurityModeUpdateListener listener) {

        securityModeListener = listener;
    }

    public void setOnTextChangeListener(final OnTextChangeListener listener) {

        textChangeListener = listener;
    }

    public enum EditTextType {
        CARD,
        EXPIRY,
        CVC,
        NONE
    }

    /**
     * Each call adds another TextWatcher to the field.
     */
    public void setup(final int imgRes, final String name, final EditTextType type, final String hint) {

        this.type = type;

        // A resource id of 0 or an empty name leaves that view as the layout defines it.
        if (imgRes != 0) {
            logoView.setImageResource(imgRes);
            logoView.setVisibility(VISIBLE);
        }
        if (!TextUtils.isEmpty(name)) {

            nameView.setText(name);
            nameView.setVisibility(VISIBLE);
        }
        editText.setHint(hint);
        editText.setHintTextColor(AppUtils.getColorById(R.color.GC05));
        editText.addTextChangedListener(new TextWatcher() {

            // Captured before every change; the watcher's checks compare the new text against it.
            String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                previousText = s.toString();
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // The listener runs before any formatting, so it sees the text as typed.
                if (textChangeListener != null) {
                    textChangeListener.onEditTextChanged(
                        UFOEditTextView.this,
                        editable
                    );
                }

                // In security mode with a listener, any real change goes to that listener and
                // formatting is skipped for that change.
                if (securityMode && securityModeListener != null && !editable.toString().equals(previousText)) {
                    securityModeListener.onUpdateSecurityMode();
                } else {
                    switch (type) {
                        case CARD:
                            formatCardNumber(editable);
                            break;
                        case EXPIRY:
                            // Growth only, so deleting back from "12/" to "12" does not add the
                            // slash again.
                            if (previousText.length() < editable.length()) {

                                formatExpiry(editable);
                            }
                            break;
                        case CVC:
                            if (previousText.length() < editable.length() && securityMode) {
                                maskCvc(editable);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        switch (type) {
            case CARD:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case EXPIRY:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_EXPIRY_LENGTH)});
                break;
            case CVC:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CVC_LENGTH)});
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    private void formatExpiry(final Editable editable) {

        // In security mode, typing "2" after a masked "••" for raw "02" gives "••2", unmasked to
        // "022", then "02/2", shown as "••/•".
        rawText = unmask(editable.toString());

        if (securityMode) {

            if (rawText.length() > 2 && rawText.charAt(2) != '/') {
                rawText = rawText.substring(0, 2) + "/" + rawText.substring(2);
            }

            final int length = rawText.length();
            final StringBuilder number = new StringBuilder();

            //create for stars for password security, ie 02/22
            for (int i = 0; i < length; i++) {

                if (i == 2) {
                    number.append("/");
                } else {
                    number.append(String.valueOf(maskChar));
                }
            }

            editText.setText(number.toString());
            editText.setSelection(number.length());
        } else {
            // Without masking, the slash is added as soon as two characters are present: "12"
            // becomes "12/" with the cursor at the end.
            if (editable.length() == 2) {

                final String date = editable + "/";
                editText.setText(date);
                editText.setSelection(editable.length() + 1);
            }
        }
    }

    private void maskCvc(final Editable editable) {

        // Every character becomes a bullet: raw "12" followed by a typed "3" shows "••3", which
        // unmasks to "123" and is shown as "•••".
        rawText = unmask(editable.toString());

        final int length = rawText.length();
        final StringBuilder number = new StringBuilder();

        //create fours stars for pw security 1234
        for (int i = 0; i < length; i++) {
            number.append(String.valueOf(maskChar));
        }

        editText.setText(number.toString());
        editText.setSelection(number.length());
    }

    private void formatCardNumber(final Editable editable) {

        // setText below re-enters this method through the watcher; the flag drops exactly that one
        // call.
        if (skipNextChange) {
            skipNextChange = false;
            return;
        }

        skipNextChange = true;

        // Spaces are removed before unmasking, so the indices match rawText, which is also stored
        // without spaces.
        final String originalString = unmask(editable.toString().trim().replaceAll(" ", ""));
        final int length = originalString.length();
        final StringBuilder number = new StringBuilder();

        rawText = originalString;

        //iterate each character of the card number
        for (int i = 0; i < length; i++) {

            // In security mode all but the last four digits are masked: "4111111111111111" shows
            // as "•••• •••• •••• 1111".
            if (securityMode && length > 4 && i < length - 4) {
                number.append(maskChar);
            } else {
                number.append(originalString.charAt(i));
            }

            //if index is 4, 8, 12,

            //or if current index is not last, add a space
            if ((i == 3 || i == 7 || i == 11 || i == 15) && (i != length - 1)) {
                number.append(separator);
            }
        }

        final int cLength = number.length();

        editText.setText(number.toString());
        editText.setSelection(cLength);
    }

    /**
     * Each mask character at position i is replaced by rawText's character at i when one exists;
     * other characters pass through. With rawText "12", "••3" gives "123".
     */
    private String unmask(final String shown) {

        final StringBuilder raw = new StringBuilder();
        for (int i = 0; i < shown.length(); i++) {
            final char c = shown.charAt(i);
            raw.append(c == maskChar && rawText != null && i < rawText.length() ? rawText.charAt(i) : c);
        }
        return raw.toString();
    }


    /**
     * NEXT moves focus to the field passed as owner and shows its keyboard; DONE hides the soft
     * input. Returning false lets the default editor-action handling run as well.
     */
    public void bindEditorActions(final UFOEditTextView owner,
                                  final Activity activity) {

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (editText.isFocused()) {
                        editText.clearFocus();
                        owner.focusAndShowKeyboard(activity);
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editText.isFocused()) {
                        editText.clearFocus();
                        AppUtils.hideSoftInput(
                            activity,
                            editText
                        );
                    }
                }
                return false;
            }
        });
    }

    public void focusAndShowKeyboard(final Activity activity) {

        // A zero-delay post runs after the current event has finished, so focus is requested after
        // the clearFocus above. Handler() binds to the calling thread's looper, so this must be
        // called from such a thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                switch (type) {
                    case EXPIRY:
                        //no soft keyboard for the expiry field
                        break;

                    default:
                        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                        break;
                }

            }
        }, 0);
    }

    /**
     * Affects only later changes; text already in the field is not re-masked.
     */
    public void setSecurityMode(final boolean securityMode) {

        this.securityMode = securityMode;
    }

    public String getEditTextString() {

        // In security mode this returns rawText, which only the formatters set. Until a formatter
        // has run, the field's text is returned.
        return securityMode && rawText != null ? rawText.trim() : editText.getText().toString().trim();
    }

    public EditText getEditText() {

        return editText;
    }

    public void setLogo(final int imgRes) {

        logoView.setImageResource(imgRes);
        logoView.setVisibility(VISIBLE);
    }

    public ImageView getLogo() {

        return logoView;
    }

    /**
     * input must not be null. setText runs through the watcher from setup, so card text is
     * regrouped just as typed text is.
     */
    public void setEditTextString(final String input) {

        if (editText != null) {
            editText.setText(input);
            editText.setSelection(input.length());
        }
    }

    public void setImeOptions(final int imeAction) {

        editText.setImeOptions(imeAction);
    }

    /**
     * Replaces the input type that setup chose for the field's type.
     */
    public void setInputType(final int type) {

        editText.setInputType(type);
    }

    public LinearLayout getLayout() {

        return backgroundLayout;
    }
}
