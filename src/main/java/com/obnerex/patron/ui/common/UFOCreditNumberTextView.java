/*
 * Text view that keeps the caller's text as given, shows it grouped in fours and masks the
 * displayed characters. setText stores the raw value, with null stored as empty, and hands super a
 * copy with a space after every fourth character up to the sixteenth. getText returns the stored
 * raw value, not the grouped one. A transformation method wraps what is displayed in
 * MaskedCharSequence, which shows the last four characters and turns every other non-space
 * character into a bullet.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Credit number view which masks the number
 */
public class UFOCreditNumberTextView extends AppCompatTextView {

    private CharSequence text;

    public UFOCreditNumberTextView(Context context) {
        super(context);
        setMaskTransformation();

    }

    public UFOCreditNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaskTransformation();
    }

    public UFOCreditNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaskTransformation();
    }

    @Override
    public void setText(final CharSequence text, TextView.BufferType type) {

        // Null is stored as empty so that formatCardNumber can call toString on it.
        this.text = text == null ? "" : text;
        super.setText(
            formatCardNumber(this.text),
            type
        );
    }

    @Override
    public CharSequence getText() {

        return text;
    }

    private void setMaskTransformation() {

        //apply transformation on the textview
        this.setTransformationMethod(new TransformationMethod() {

            @Override
            public CharSequence getTransformation(CharSequence source, View view) {

                return new MaskedCharSequence(source);
            }

            @Override
            public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
            }
        });
    }

    private CharSequence formatCardNumber(CharSequence input) {

        // Existing spaces are removed before regrouping. "1234567890123456" becomes "1234 5678
        // 9012 3456", with no trailing space because index 15 is the last one.
        final String originalString = input.toString().trim().replaceAll(" ", "");
        final int length = originalString.length();
        final StringBuilder number = new StringBuilder();

        for (int i = 0; i < length; i++) {
            number.append(originalString.charAt(i));

            if ((i == 3 || i == 7 || i == 11 || i == 15) && (i != length - 1)) {
                number.append(" ");
            }
        }

        return number.toString();
    }

    private class MaskedCharSequence implements CharSequence {

        private final CharSequence source;

        MaskedCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public char charAt(int index) {

            char showedChar = ' ';

            // The last four positions show through and the rest are bulleted with spaces kept.
            // "1234 5678 9012 3456" (length 19) displays as "•••• •••• •••• 3456". Text of four
            // characters or fewer is fully bulleted.
            if (source.length() > 4 && index < source.length() && index > source.length() - 5) {
                showedChar = source.charAt(index);
            } else if (source.charAt(index) != ' ') {
                showedChar = '\u2022';
            }

            return showedChar;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The sub-range is built from the masked characters, so it stays masked exactly as
            // in the full text.
            final StringBuilder masked = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                masked.append(charAt(i));
            }
            return masked.toString();
        }
    }
}
