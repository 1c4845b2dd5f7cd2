/*
 * Search bar that switches between a tappable hint zone and an edit zone holding an EditText, a
 * clear button and a cancel button. Tapping the hint notifies the start listener, plays an
 * animation and, 500 ms later, switches to search mode and shows the keyboard. Losing focus
 * without a submitted search, the cancel button and resetSearch all switch back. Each text change
 * is passed to the text listener and kept in query so restoreQuery can put it back. The
 * searchSubmitted flag makes the IME search action hide the keyboard while the next focus loss
 * leaves search mode as it is.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;

public class UFOSearchLayout extends FrameLayout {

    private TextView searchHintView;
    private TextView cancelButton;
    private LinearLayout editZone;
    private FrameLayout hintZone;
    private EditText searchEdit;
    private ImageView clearButton;

    private OnSearchListener searchListener;
    private OnTextChangedListener textChangedListener;
    private OnSearchCancelListener cancelListener;
    private OnStartSearchListener startSearchListener;

    /**
     * Optional view that is hidden in search mode and shown otherwise; cancel button visibility
     * changes only while it is set.
     */
    private View viewToHide;

    /**
     * Set by the IME search action and reset by the next focus loss, so it affects a single focus
     * change.
     */
    private boolean searchSubmitted;
    /**
     * Last text seen by the watcher, kept for restoreQuery.
     */
    private String query;

    public UFOSearchLayout(Context context) {
        super(context);
        searchSubmitted = false;
        query = "";
        initViews(context);
    }

    public UFOSearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchSubmitted = false;
        query = "";
        initViews(context);
    }

    public UFOSearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        searchSubmitted = false;
        query = "";
        initViews( context);
    }

    public interface OnSearchListener {
    }

    public interface OnTextChangedListener {
        void onSearchTextChanged(String query);
    }

    public interface OnSearchCancelListener {
        void onSearchCancel();
    }

    public interface OnStartSearchListener {
        void onStartSearch();
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.textChangedListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    public void setOnSearchCancelListener(OnSearchCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnStartSearchListener (OnStartSearchListener listener) {
        this.startSearchListener = listener;
    }

    private void initViews(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated straight into this FrameLayout, so the lookups below need these ids in that
        // layout.
        inflater.inflate(R.layout.search_layout, this, true);
        clearButton = (ImageView) findViewById(R.id.clear_btn);
        hintZone = (FrameLayout) findViewById(R.id.hint_zone);
        searchHintView = (TextView) findViewById(R.id.search_hint);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        editZone = (LinearLayout) findViewById(R.id.edit_zone);

        // The same hint goes on the hint label and as the EditText hint.
        setSearchHint(context.getString(R.string.search_hint));

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Only focus loss matters: without a submit it leaves search mode and hides the
                // keyboard; after a submit it just clears the flag and stays in search mode.
                if (!focus) {
                    if (!searchSubmitted) {
                        setSearchMode(false);
                        hideKeyboard();
                    } else {
                        searchSubmitted = false;
                    }
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text; the listener is called before
                // query is updated.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (textChangedListener != null) {
                    textChangedListener.onSearchTextChanged(s.toString());
                }
                query = s.toString();
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the search action is consumed; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchSubmitted = true;
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the watcher, so the listener receives "", the clear button hides
                // and query becomes empty.
                searchEdit.setText("");
            }
        });

        hintZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(startSearchListener != null) {
                    startSearchListener.onStartSearch();
                }
                // The start listener runs before the animation begins.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.search_translate);
                searchHintView.startAnimation(animation);
                Runnable showEditTask = new Runnable() {
                    @Override
                    public void run() {
                        setSearchMode(true);
                        showKeyboard();
                        searchHintView.clearAnimation();
                    }
                };
                // The mode switch always waits 500 ms after the tap; clearAnimation then puts the
                // hint label back from wherever the animation left it.
                getHandler().postDelayed(showEditTask, 500);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelListener != null) {
                    // The cancel listener is called before the reset, while the old text is still
                    // in the field.
                    cancelListener.onSearchCancel();
                }
                resetSearch();
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is passed to each inner control so none of them responds while the layout
        // is disabled.
        super.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        searchEdit.setEnabled(enabled);
        hintZone.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    public void resetSearch() {
        // Clearing focus first runs the focus listener, which consumes any leftover
        // searchSubmitted so it cannot carry into the next search.
        if(searchEdit.hasFocus()) {
            searchEdit.clearFocus();
        }
        // Runs the watcher, so the text listener also receives an empty query.
        searchEdit.setText("");
        setSearchMode(false);
        hideKeyboard();
    }

    public void setViewNeedToHide(View view) {
        viewToHide = view;
    }

    public void setSearchHint(String hint) {
        searchHintView.setText(hint);
        searchEdit.setHint(hint);
    }

    public void restoreQuery() {
        // Setting the text also runs the watcher and the text listener; only a non-empty query
        // moves the cursor to the end and enters search mode.
        searchEdit.setText(query);
        if (!TextUtils.isEmpty(query)) {
            searchEdit.setSelection(query.length());
            setSearchMode(true);
        }
    }

    private void setSearchMode(boolean isSearchMode) {
        // The two visibilities are always opposite: search mode shows the edit zone and hides the
        // hint.
        int editZoneVisibility = isSearchMode ? View.VISIBLE : View.GONE;
        int searchHintVisibility = isSearchMode ? View.GONE : View.VISIBLE;
        if(viewToHide != null) {
            viewToHide.setVisibility(searchHintVisibility);
            cancelButton.setVisibility(editZoneVisibility);
        }
        hintZone.setVisibility(searchHintVisibility);
        editZone.setVisibility(editZoneVisibility);
    }

    private void showKeyboard() {
        // The field is made focusable in touch mode first, so requestFocus can take effect from a
        // touch.
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(searchEdit, 0);
    }

    public void hideKeyboard() {
        // Without a window token (view detached) there is no window to hide the keyboard from, so
        // the call is skipped.
        if(searchEdit.getWindowToken() != null) {
            InputMethodManager mgr = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    public void clickCancel() {
        // Runs the same path as a real tap: cancel listener, then resetSearch.
        cancelButton.performClick();
    }
}
