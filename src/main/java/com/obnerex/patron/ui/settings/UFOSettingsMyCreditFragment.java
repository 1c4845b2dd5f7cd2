/*
 * Lists the saved payment cards of the stored account, deletes a card after a long press and
 * confirmation, and opens the add-card screen from a button. loadCards copies the card map's
 * values from AppPreferences into cards, then into the adapter's own list. It runs whenever the
 * fragment resumes and after a successful delete. A delete goes from confirmRemove to deleteCard
 * to DataHelpers.unbindCard, and its outcome comes back in onRequestResult as EUnbindCard, which
 * closes the progress dialog and either reloads the list or hands the error on. Adding a card
 * requires a last known location; without one the user is offered the location settings.
 */
package com.obnerex.patron.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.common.UFOCreditNumberTextView;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class UFOSettingsMyCreditFragment extends UFORequestUpdateFragment implements View.OnClickListener
{
    /**
     * The fragment's list of cards, indexed by the long-pressed position. The adapter keeps a
     * separate copy filled from it, so both have the same order after loadCards.
     */
    private ArrayList<UFOData> cards;
    private CreditCardAdapter adapter;
    /**
     * Set only while a confirmed deletion is being sent.
     */
    private CardPaymentData selectedCard;

    @Override
    protected String getScreenName() {
        return "UFOSettingsMyCreditFragment";
    }

    public static UFOSettingsMyCreditFragment newInstance() {
        return new UFOSettingsMyCreditFragment();
    }

	public UFOSettingsMyCreditFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_my_credit_card, container, false);

        initBackButton(view);
        initTitle(view);
		initList(view);
		initAddButton(view);
		return view;
	}

	@Override
	public void resumeFragment() {
		super.resumeFragment();

		// The adapter exists only after initList has run in onCreateView, so no reload happens
		// before the list view is built.
		if (adapter != null) {
			loadCards();
		}
	}

	private void initBackButton(View view) {
		ImageButton btn = (ImageButton)view.findViewById(R.id.btn_back);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(this);
	}
	
	private void initTitle(View view) {
	    TextView titleView = (TextView)view.findViewById(R.id.text_title);
	    titleView.setText(getString(R.string.item_my_credit_card));
	    titleView.setTextColor(getResources().getColor(R.color.GC63));
	    titleView.getPaint().setFakeBoldText(true);
	}
	
	private void initAddButton(View view) {
	    Button btn = (Button)view.findViewById(R.id.btn_add_credit_card);
	    btn.setOnClickListener(this);
	}

	private void loadCards() {
		Account account = AppPreferences.getInstance().getAccount();
		// Created on first load so that confirmRemove and setCards always get a list after
		// loadCards has run.
		if (cards == null) {
			cards = new ArrayList<UFOData>();
		}

		// If there is no account, or it is not effective, cards keeps its earlier contents, and
		// those are still pushed to the adapter below.
		if (account != null && account.isEffective()) {
			HashMap<String, UFOData> map = account.getCardMap();
			if (map != null) {
				cards.clear();
			    // Row order follows the HashMap's value iteration, not the order in which the
			    // cards were added.
			    cards.addAll(map.values());
            } else {
                cards.clear();
            }
		}

		if (adapter != null) {
			adapter.setCards(cards);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initList(View view) {
	    ListView lv = (ListView)view.findViewById(R.id.list_credit_card);
	    RelativeLayout emptyView = (RelativeLayout)view.findViewById(R.id.empty_view);
	    // The ListView shows emptyView whenever the adapter's count is 0.
	    lv.setEmptyView(emptyView);

		adapter = new CreditCardAdapter();
	    lv.setAdapter(adapter);
	    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
	            confirmRemove(i);
	            // Returning true consumes the long press, so no ordinary click is also delivered.
	            return true;
	        }
	    });
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			if (host != null) {
			    host.popFragment();
			}
			break;

		case R.id.btn_add_credit_card:
		    if (host != null) {
                // With no last known location the add-card screen is not opened; confirming the
                // dialog opens the location settings instead.
                if (LocationHelpers.getInstance().getLastLocation() == null) {
                    showConfirmTextDialog("", getString(R.string.alert_message_on_location), new UFOBaseFragment.ActionCallback() {
                        @Override
                        public void onAction() {
                            openLocationSettings();
                        }
                    });
                } else {
                    host.pushFragment(this, UFOSettingsEditCreditCardFragment.newInstance());
                }
		    }
			break;
		}
	}
	
	private void confirmRemove(final int position) {
	    // Positions outside the current cards list are ignored, and no dialog is shown for them.
	    if (cards != null && position >= 0 && position < cards.size()) {
            final UFOData target = cards.get(position);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.alert_title_remove_credit_card);

            String text = getString(R.string.alert_message_remove_credit_card, getCardLabel(target));
            alert.setMessage(text);

            alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            alert.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The card shown in the dialog is used, because the list may have been
                    // reloaded while the dialog was open.
                    selectedCard = null;
                    // Only CardPaymentData entries can be deleted; confirming on any other UFOData
                    // sends nothing.
                    if (target instanceof CardPaymentData) {
                        selectedCard = (CardPaymentData) target;
                    }
                    if (selectedCard != null) {
                        showProgressDialog(getString(R.string.progress_delete));
                        deleteCard(selectedCard);
                        trackEvent("Delete card", "Delete");
                    }
                }
            });
            alert.create().show();
        }
	}
	
	/**
	 * Sends an unbind request for the account with the card's putBody(); the outcome arrives in
	 * onRequestResult as EUnbindCard. Nothing is sent when the account is missing or not
	 * effective.
	 */
	private void deleteCard(CardPaymentData card) {
	    Account account = AppPreferences.getInstance().getAccount();
	    if (account != null && account.isEffective()) {
	        DataHelpers.getInstance().unbindCard(account, card.putBody());
	    }
	}
	
	private String getCardLabel(UFOData target) {
        // The hint's last four characters are replaced by the card's last digits
        String result = AppUtils.getStringById(R.string.text_card_hint);
        // The hint must have at least four characters, or substring throws. For example, a
        // 19-character hint keeps its first 15 characters before getLast4() is appended.
        result = result.substring(0, result.length() - 4);

        if (target instanceof CardPaymentData) {
            CardPaymentData creditCard = (CardPaymentData) target;
            // Any other kind of item gets only the shortened hint, with nothing appended.
            result = result + creditCard.getLast4();
        }
        return result;
	}
	
	@Override
    protected void onRequestResult(UFORequestType type, UFOHttpCode httpCode, Object obj) {
        switch (type) {
            // Other request types reaching this fragment are ignored.
            case EUnbindCard:
                dismissProgressDialog();
                if (httpCode == UFOHttpCode.EOk) {
                    // On EOk the list is rebuilt from the stored account's card map.
                    loadCards();
                } else {
                    // Non-OK codes and the response object are handed to the base class's
                    // handleHttpError.
                    handleHttpError(httpCode, obj);
                }
                break;
        }
    }
	
	private static class CreditCardHolder {
	    TextView cardType;
	    ImageView cardImage;
	    UFOCreditNumberTextView cardNumber;
	}
	
	private class CreditCardAdapter extends BaseAdapter {
	    /**
	     * The adapter's own list, separate from the fragment's; setCards refills it by copying.
	     */
	    private ArrayList<UFOData> cards;
	    
	    CreditCardAdapter() {
            cards = new ArrayList<UFOData>();
        }
	    
	    /**
	     * Clears the list first and then copies, so passing the fragment's cards list does not
	     * share it; a null argument leaves the adapter empty.
	     */
	    void setCards(ArrayList<UFOData> cards) {
	        this.cards.clear();
	        if (cards != null) {
	            this.cards.addAll(cards);
	        }
	    }
	    
        @Override
        public int getCount() {
            if (cards == null) {
                return 0;
            }
            return cards.size();
        }

        @Override
        public Object getItem(int pos) {
            return cards.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            UFOData item = cards.get(pos);
            CreditCardHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item_credit_card, null);
                holder = new CreditCardHolder();
                holder.cardType = (TextView) convertView.findViewById(R.id.text_card_type);
                holder.cardImage = (ImageView) convertView.findViewById(R.id.image_card);
                holder.cardNumber = (UFOCreditNumberTextView) convertView.findViewById(R.id.text_credit_no);
                convertView.setTag(holder);

            } else {
                holder = (CreditCardHolder) convertView.getTag();
            }

            // Only CardPaymentData fills the row: the type text, the logo that
            // AppUtils.getCardLogoRes picks for that type, and the masked number from
            // getCardLabel.
            if (item instanceof CardPaymentData) {
                CardPaymentData addingCard = (CardPaymentData)item;
                holder.cardType.setText(addingCard.getCardType());
                holder.cardImage.setImageResource(AppUtils.getCardLogoRes(addingCard.getCardType()));
                holder.cardNumber.setText(getCardLabel(item));
            }
            return convertView;
        }
	}
}
