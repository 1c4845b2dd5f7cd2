/*
 * Lets the user pick allergies from a list, add or remove custom ones, and save the choice to the
 * account and the server. BuildItemsTask builds the rows on the executor: buildItems merges config
 * allergies, stored custom allergies and account allergies, sorts them and puts an add row first.
 * UpdateItemsTask then swaps items and refreshes the adapter on the UI thread. selectedAllergies
 * is shared by the click handler, both dialogs, the adapter and addAllergies, which posts its
 * additions to the UI thread. Confirm stores the selection on the account and calls
 * DataHelpers.updateProfile. onRequestResult then leaves through handleSkip or shows the error,
 * and displayType, read in onCreateView, picks the skip label and where skip goes.
 */
package com.obnerex.patron.ui.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOConfig;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.ui.guide.UFOGuideFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOLoginAllergiesFragment extends UFORequestUpdateFragment {

    /**
     * Shared by all instances; it orders rows by their text without regard to case.
     */
    private static ItemComparator sortComparator = new ItemComparator();
    private ItemAdapter adapter;

    private ListView allergiesList;

    /**
     * Only the first resume builds with select true, so account or stored allergies are added to
     * the selection once. Later resumes rebuild the rows and leave the selection as the user left
     * it.
     */
    private boolean hasLoaded = false;

    /**
     * Stays ENone until readArguments reads the arguments.
     */
    private UFOAllergiesType displayType = UFOAllergiesType.ENone;

    /**
     * Names from the config. addAllergies uses it to decide whether a name becomes a plain toggle
     * row or a removable custom row.
     */
    private ArrayList<String> profileAllergies = new ArrayList<>();
    /**
     * Rows the adapter reads. The list is replaced only on the UI thread by UpdateItemsTask and is
     * never changed in place.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Names currently checked. setupList swaps it for the account's list when the account has one.
     */
    private ArrayList<String> selectedAllergies = new ArrayList<>();

    @Override
    protected String getScreenName() {
        return "UFOLoginAllergiesFragment";
    }

    public static UFOLoginAllergiesFragment newInstance(int displayType) {
        final UFOLoginAllergiesFragment fragment = new UFOLoginAllergiesFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_DISPLAY_TYPE", displayType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void readArguments() {
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to ENone's code 255, and fromCode maps any unknown code to
            // ENone as well.
            displayType = UFOAllergiesType.fromCode(bundle.getInt("EXTRA_DISPLAY_TYPE", UFOAllergiesType.ENone.getCode()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setupButtons, whose switch depends on displayType.
        readArguments();

        final View view = inflater.inflate(R.layout.fragment_login_allergies, container, false);

        setupList(view);
        setupButtons(view);

        return view;
    }

    private void setupButtons(View view) {
        final Button btnSkip = (Button) view.findViewById(R.id.btn_skip);
        // For ENone neither case matches, so the button keeps the label from the layout.
        switch (displayType) {
            case ELogin: {
                btnSkip.setText(R.string.btn_skip);
                break;
            }
            case ESettings: {
                btnSkip.setText(R.string.btn_cancel);
                break;
            }
        }
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSkip();
            }
        });

        final Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing account is updated and saved. Without one, a new Account gets the
                // selection and is stored. In both cases the profile JSON is built from that
                // account's allergies array.
                Account account = AppPreferences.getInstance().getAccount();
                if (account != null) {
                    account.setAllergies(selectedAllergies);
                    AppPreferences.getInstance().saveAccount();
                } else {
                    account = new Account();
                    account.setAllergies(selectedAllergies);
                    AppPreferences.getInstance().setAccount(account);
                }
                final JSONObject profile = Account.createAllergiesJson(account.getAllergiesArray());
                // The progress dialog is dismissed in onRequestResult when the update result
                // arrives.
                showProgressResource(R.string.progress_updating);
                DataHelpers.getInstance().updateProfile(account, profile);
            }
        });
    }

    private void handleSkip() {
        // From login, the guide is shown unless hasGuided. Settings and ENone just finish
        // the activity.
        switch (displayType) {
            case ELogin: {
                if (host != null) {
                    // hasGuided is set before the guide is shown, so the guide appears only once.
                    // On ELogin nothing happens while host is null.
                    if (!AppPreferences.getInstance().hasGuided()) {
                        AppPreferences.getInstance().setHasGuided(true);
                        host.showFragment(this, UFOGuideFragment.newInstance());
                    } else {
                        getActivity().finish();
                    }
                }
                break;
            }
            default: {
                getActivity().finish();
                break;
            }
        }
    }

    private void setupList(View view) {
        allergiesList = (ListView) view.findViewById(R.id.list_allergies);
        adapter = new ItemAdapter();
        allergiesList.setAdapter(adapter);

        allergiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the current items are ignored.
                if (position >= 0 && position < items.size()) {
                    final ListItem item = items.get(position);
                    switch (item.getType()) {
                        // Plain rows toggle: an absent name is added and its icon selected; a
                        // present one is removed and its icon cleared. Tapping "Milk" twice leaves
                        // the selection as it was.
                        case EAllergiesItem: {
                            final String allergy = item.getText();
                            boolean checked = false;
                            if (!selectedAllergies.contains(allergy)) {
                                selectedAllergies.add(allergy);
                                checked = true;
                            } else {
                                selectedAllergies.remove(allergy);
                            }
                            updateCheckState(position, checked);
                            break;
                        }
                        case EEditItem: {
                            // Custom rows are not toggled on tap; tapping one asks whether to
                            // remove it.
                            confirmRemoveAllergy(item.getText());
                            break;
                        }
                        case EAddItem: {
                            showAddDialog();
                            break;
                        }
                    }
                }
            }
        });

        // Runs before the first build, so the account's selection is in place when the rows are
        // first drawn.
        final Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.getAllergies() != null) {
            selectedAllergies = account.getAllergies();
        }
    }

    /**
     * Only a row that is on screen is redrawn here; rows off screen pick up their state in getView
     * from selectedAllergies. With first visible 5 and position 7, child 2 is updated.
     */
    private void updateCheckState(int position, boolean checked) {
        final int first = allergiesList.getFirstVisiblePosition();
        final int last = allergiesList.getLastVisiblePosition();
        if (position >= first && position <= last) {
            final View v = allergiesList.getChildAt(position - first);
            if (v != null) {
                final ImageView alertIcon = (ImageView) v.findViewById(R.id.image_alert);
                alertIcon.setSelected(checked);
            }
        }
    }

    private void confirmRemoveAllergy(final String allergy) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.alert_title_remove_custom_dietary_restriction);
        dialog.setMessage(getString(R.string.alert_message_removing_custom_dietary_restriction_format, allergy));
        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton(R.string.btn_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name leaves both the selection and the stored custom list. The rebuild
                // passes false so the selection is not refilled from the account.
                if (!TextUtils.isEmpty(allergy)) {
                    if (selectedAllergies.contains(allergy)) {
                        selectedAllergies.remove(allergy);
                    }
                    AppPreferences.getInstance().removeAllergy(allergy);
                    App.getExecutor().execute(new BuildItemsTask(false));
                }
            }
        });
        dialog.create().show();
    }

    private void showAddDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.alertDialog);
        builder.setTitle(R.string.alert_title_other_dietary_restriction);
        View v = View.inflate(getActivity(), R.layout.dialog_allergies_input, null);
        builder.setView(v);
        final EditText input = (EditText) v.findViewById(R.id.edit_allergies);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only zero-length text is skipped; whitespace-only text is added. An existing
                // name is not added to the selection again, and the rows still show it once because
                // addAllergies skips equal items.
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (!selectedAllergies.contains(text)) {
                        selectedAllergies.add(text);
                    }
                    AppPreferences.getInstance().addAllergy(text);
                    // Rebuild with select false; the new name was already added to the selection
                    // above.
                    App.getExecutor().execute(new BuildItemsTask(false));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Copies the config list into profileAllergies. An empty config list clears it, and a missing
     * config or list keeps the previous contents.
     */
    private void loadProfileAllergies() {
        final UFOConfig config = AppPreferences.getInstance().getConfig();
        if (config != null && config.getAllergies() != null) {
            ArrayList<String> allergies = config.getAllergies();
            if (!allergies.isEmpty()) {
                profileAllergies = new ArrayList<>(allergies);
            } else {
                profileAllergies.clear();
            }
        }
    }

    /**
     * Runs on the executor. Config names come first as plain rows, then stored custom names, then
     * the account's names when the account is effective, otherwise the stored names again. Only
     * that last pass may select names. Repeats are dropped by ListItem.equals, so each name
     * appears once. The add row is inserted after sorting so it stays first whatever its text.
     */
    private ArrayList<ListItem> buildItems(boolean select) {
        final ArrayList<ListItem> newList = new ArrayList<>();
        loadProfileAllergies();
        if (profileAllergies != null && !profileAllergies.isEmpty()) {
            for (String allergy : profileAllergies) {
                newList.add(new ListItem(DisplayType.EAllergiesItem, allergy));
            }
        }
        final JSONArray array = AppPreferences.getInstance().getAllergies();
        // This pass never selects; it only makes sure stored custom names get rows.
        addAllergies(newList, array, false);
        final Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            addAllergies(newList, account.getAllergiesArray(), select);
        } else {
            addAllergies(newList, array, select);
        }

        Collections.sort(newList, sortComparator);
        // add 'other food ingredient' row at the top of the list
        newList.add(0, new ListItem(DisplayType.EAddItem, AppUtils.getStringById(R.string.allergies_add_food_ingredient)));

        return newList;
    }

    private void addAllergies(ArrayList<ListItem> items, JSONArray array, boolean select) {
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); ++i) {
                    final String a = array.getString(i);
                    // Example: with config ["Milk"] and array ["Milk", "Kiwi"], Milk gets a plain
                    // row and Kiwi a removable custom row.
                    boolean custom = !profileAllergies.contains(a);
                    final ListItem item = new ListItem(custom ? DisplayType.EEditItem : DisplayType.EAllergiesItem, a);
                    // Within one build a name's type always follows from profileAllergies, so a
                    // name never gets two rows of different types.
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                    if (select) {
                        // selectedAllergies is read and changed on the UI thread, so additions
                        // from this background pass are posted there rather than made directly.
                        App.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!selectedAllergies.contains(a)) {
                                    selectedAllergies.add(a);
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error ends this array's loop; rows added before it are kept.
            e.printStackTrace();
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
        // hasLoaded flips right after the first post, so only that first build selects names.
        App.getExecutor().execute(new BuildItemsTask(!hasLoaded));
        hasLoaded = true;
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode httpCode, Object data) {
        switch (requestType) {
            case EUpdateProfile: {
                dismissProgressDialog();
                // On success the screen is left the same way as a skip; on failure the error
                // handling is delegated and the user stays on this screen.
                if (httpCode == UFOHttpCode.EOk) {
                    handleSkip();
                } else {
                    handleHttpError(httpCode, data);
                }
                break;
            }
        }
    }

    /**
     * The codes are what newInstance stores in the arguments and what fromCode reads back.
     */
    public enum UFOAllergiesType {
        ELogin(0),
        ESettings(1),
        ENone(255);

        private int code;

        UFOAllergiesType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over all values; any code with no match gives ENone.
         */
        public static UFOAllergiesType fromCode(int value) {
            UFOAllergiesType[] types = UFOAllergiesType.values();
            for (UFOAllergiesType type : types) {
                if (type.getCode() == value) {
                    return type;
                }
            }
            return ENone;
        }
    }

    private static class AddItemViewHolder {
        TextView addLabel;
    }

    private static class EditItemViewHolder {
        TextView nameView;
    }

    private static class AllergyViewHolder {
        TextView nameView;
        ImageView alertIcon;
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            // ECount's code 3 is the number of row types, so the type codes 0 to 2 returned below
            // stay within the range the list requires.
            return DisplayType.ECount.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).getType().getCode();
            }
            // Out-of-range positions fall back to the base type.
            return super.getItemViewType(position);
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Because getItemViewType separates the row types, a recycled view always comes from the
         * same type and its tag casts to the matching holder. For an out-of-range position v is
         * returned unchanged.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (position >= 0 && position < items.size()) {
                final ListItem item = items.get(position);
                switch (item.getType()) {
                    case EAllergiesItem: {
                        AllergyViewHolder holder = null;
                        if (v == null) {
                            v = View.inflate(getActivity(), R.layout.list_item_allergies, null);
                            holder = new AllergyViewHolder();
                            holder.nameView = (TextView) v.findViewById(R.id.text_allergies_name);
                            holder.alertIcon = (ImageView) v.findViewById(R.id.image_alert);
                            v.setTag(holder);
                        } else {
                            holder = (AllergyViewHolder) v.getTag();
                        }
                        holder.nameView.setText(item.getText());
                        // The checked icon is set from the selection on every bind, so recycled
                        // rows never keep a stale state.
                        if (selectedAllergies.contains(item.getText())) {
                            holder.alertIcon.setSelected(true);
                        } else {
                            holder.alertIcon.setSelected(false);
                        }
                        break;
                    }
                    case EEditItem: {
                        EditItemViewHolder holder = null;
                        if (v == null) {
                            v = View.inflate(getActivity(), R.layout.list_item_allergies_edit, null);
                            holder = new EditItemViewHolder();
                            holder.nameView = (TextView) v.findViewById(R.id.text_allergies_name);
                            v.setTag(holder);
                        } else {
                            holder = (EditItemViewHolder) v.getTag();
                        }
                        holder.nameView.setText(item.getText());
                        break;
                    }
                    case EAddItem: {
                        AddItemViewHolder holder = null;
                        if (v == null) {
                            v = View.inflate(getActivity(), R.layout.list_item_allergies_add, null);
                            holder = new AddItemViewHolder();
                            holder.addLabel = (TextView) v.findViewById(R.id.text_allergies_add);
                            v.setTag(holder);
                        } else {
                            holder = (AddItemViewHolder) v.getTag();
                        }
                        holder.addLabel.setText(item.getText());
                        break;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Null items compare as equal.
     */
    private static class ItemComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ListItem) o1, (ListItem) o2);
        }

        public int compareItems(ListItem item1, ListItem item2) {
            if (item1 != null && item2 != null) {
                return item1.getText().compareToIgnoreCase(item2.getText());
            }
            return 0;
        }
    }

    private enum DisplayType {
        EAllergiesItem(0),
        EEditItem(1),
        EAddItem(2),
        ECount(3);

        private int code;

        DisplayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public class UpdateItemsTask implements Runnable {
        private ArrayList<ListItem> newItems;

        UpdateItemsTask(ArrayList<ListItem> newItems) {
            this.newItems = newItems;
        }

        @Override
        public void run() {
            // Runs on the UI thread, so the list swap and the adapter refresh happen together with
            // no build in between.
            items = newItems;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class BuildItemsTask implements Runnable {

        private boolean refresh = false;

        BuildItemsTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void run() {
            // Built off the UI thread; only the result is handed back to it.
            final ArrayList<ListItem> newItems = buildItems(refresh);
            App.runOnUiThread(new UpdateItemsTask(newItems));
        }
    }

    /**
     * One list row: its display type and its text. Two rows are equal only when both type and text
     * match.
     */
    public class ListItem {
        private DisplayType type;
        private String text = "";

        ListItem(DisplayType type, String text) {
            this.type = type;
            this.text = text;
        }

        DisplayType getType() {
            return type;
        }

        String getText() {
            return text;
        }

        @Override
        public boolean equals(final Object obj) {
            boolean equals = false;
            if (this != obj) {
                if (obj instanceof ListItem) {
                    ListItem item = (ListItem) obj;
                    if (type == item.type && text.equals(item.text)) {
                        equals = true;
                    }
                }
            } else {
                equals = true;
            }
            return equals;
        }
    }
}
