/*
 * Builds its whole layout in code: a vertical LinearLayout with a title, a ListView of cards and
 * an add-card row. The constructor gathers the card list once, with the Google Pay pseudo-card
 * first, followed by the account's cards of the given type. A row tap goes to the
 * CardSelectedListener. The add row calls the AddCardListener and then dismisses. Both listeners
 * are read at tap time, so they can be set after construction.
 */
package com.obnerex.patron.ui.payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOPaymentType;
import com.obnerex.patron.ui.dialog.PatronDialog;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

/**
 * Lists the account's cards of one payment type, plus Google Pay for Stripe when it is available.
 * Tapping a card reports it; the callers dismiss the dialog themselves.
 */
public class CardSelectionDialog extends PatronDialog {

    public interface CardSelectedListener {
        /**
         * The card may be the Google Pay pseudo-card, whose isAndroidPay() is true and which
         * carries no number.
         */
        void onCardSelected(CardPaymentData card);
    }

    public interface AddCardListener {
        void onAddCard();
    }

    private CardSelectedListener cardSelectedListener;
    private AddCardListener addCardListener;

    public CardSelectionDialog(Context context, String paymentType, final CardPaymentData current) {
        super(context);
        // A new list, filled once here, so later changes to the account's cards do not reach an
        // open dialog.
        final ArrayList<CardPaymentData> cards = new ArrayList<>();
        if (App.isAndroidPayAvailable() && UFOPaymentType.EStripe.getValue().equals(paymentType)) {
            CardPaymentData androidPay = new CardPaymentData();
            // The row renderer checks this flag to draw a Google Pay row instead of a numbered
            // card.
            androidPay.setAndroidPay(true);
            cards.add(androidPay);
        }
        Account account = AppPreferences.getInstance().getAccount();
        // With no stored account, or no cards of this type, the list holds only the Google Pay
        // entry or nothing.
        ArrayList<UFOData> list = account != null ? account.getCardsByType(paymentType) : null;
        if (list != null) {
            for (UFOData data : list) {
                // Entries that are not CardPaymentData are skipped.
                if (data instanceof CardPaymentData) {
                    cards.add((CardPaymentData) data);
                }
            }
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.GC00));
        // 16dp in pixels, truncated to an int; for example, 32 at density 2.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView title = new TextView(context);
        title.setText(R.string.dialog_select_card);
        title.setTextColor(context.getResources().getColor(R.color.GC11));
        title.setTextSize(18);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title);

        ListView listView = new ListView(context);
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's.
        listView.setAdapter(new ArrayAdapter<CardPaymentData>(context, 0, cards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled, so each branch below sets every field, and the background
                    // is reset for unmarked rows.
                    convertView = View.inflate(getContext(), R.layout.list_item_credit_card, null);
                }
                CardPaymentData card = getItem(position);
                TextView cardType = (TextView) convertView.findViewById(R.id.text_card_type);
                ImageView cardImage = (ImageView) convertView.findViewById(R.id.image_card);
                TextView cardNumber = (TextView) convertView.findViewById(R.id.text_credit_no);
                if (card.isAndroidPay()) {
                    cardType.setText(R.string.text_google_pay);
                    cardImage.setImageResource(R.mipmap.cc_logo_g_pay);
                    // Cleared so that a recycled row does not keep a previous card's number.
                    cardNumber.setText("");
                } else {
                    // The hint's last four characters are replaced by the card's last digits.
                    String hint = AppUtils.getStringById(R.string.text_card_hint);
                    cardType.setText(card.getCardType());
                    cardImage.setImageResource(AppUtils.getCardLogoRes(card.getCardType()));
                    // The hint must be at least four characters long, or substring throws.
                    cardNumber.setText(hint.substring(0, hint.length() - 4) + card.getLast4());
                }
                // The current card is marked by a tinted row.
                convertView.setBackgroundColor(card.equals(current) ? getContext().getResources().getColor(R.color.GC27) : 0);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (cardSelectedListener != null) {
                    // position indexes the same list given to the adapter, so it names the tapped
                    // row.
                    cardSelectedListener.onCardSelected(cards.get(position));
                }
            }
        });
        // Height 0 with weight 1 gives the list the space left over after the title and add row.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView addCard = new TextView(context);
        addCard.setText(R.string.text_add_credit_Card);
        addCard.setTextColor(context.getResources().getColor(R.color.GC04));
        addCard.setTextSize(16);
        addCard.setPadding(padding, padding, padding, padding);
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addCardListener != null) {
                    addCardListener.onAddCard();
                }
                // The dialog is dismissed even when no listener is set.
                dismiss();
            }
        });
        root.addView(addCard);
        setContentView(root);
        applyLayout(9, 0);
    }

    public void setOnCardSelectedListener(CardSelectedListener listener) {
        this.cardSelectedListener = listener;
    }

    public void setOnAddCardListener(AddCardListener listener) {
        this.addCardListener = listener;
    }
}
