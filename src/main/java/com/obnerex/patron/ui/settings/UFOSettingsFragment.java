/*
 * Shows a settings list with three rows (change password, edit profile, logout) and reacts to taps
 * on them. The first two rows push a child screen through the host. Logout first asks for
 * confirmation. On confirm it shows a progress dialog, signs out of Facebook when needed, and
 * starts the logout through DataHelpers with this fragment as the SimpleCallback. When the
 * callback arrives, LogoutRunnable runs on the UI thread: it closes the progress dialog, marks the
 * activity result as a logout, and pops this screen. Both the adapter and the click listener read
 * rows by position from settingsTypes, so that list decides what each row shows and what a tap on
 * it does.
 */
package com.obnerex.patron.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.SimpleCallback;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.util.AppPreferences;

import java.util.ArrayList;

public class UFOSettingsFragment extends UFOBaseFragment implements SimpleCallback
{
    /**
     * Ordered rows of the list; the adapter and the item click listener both index it by position,
     * so they agree only while it is not changed after initList.
     */
    private ArrayList<ESettingsType> settingsTypes = new ArrayList<>();

    @Override
    protected String getScreenName() {
        return "UFOSettingsFragment";
    }

    public static UFOSettingsFragment newInstance() {
        return new UFOSettingsFragment();
    }

	public UFOSettingsFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

        styleTitle(view);
        // Fills settingsTypes before the adapter is attached in initList, so the list sees all
        // rows when it first lays out.
        populateSettings();
        initCancelButton(view);
        initList(view);
		return view;
	}

    private void styleTitle(View view) {
        TextView textView = (TextView)view.findViewById(R.id.text_title);
        textView.setTextColor(getResources().getColor(R.color.GC63));
        textView.getPaint().setFakeBoldText(true);
    }

    /**
     * The order added here is the display order: position 0 is change password, 1 is edit profile,
     * 2 is logout.
     */
    private void populateSettings() {
        settingsTypes.add(ESettingsType.EChangePassword);
        settingsTypes.add(ESettingsType.EEditMyProfile);
        settingsTypes.add(ESettingsType.ELogout);
    }
	
	private void initCancelButton(View view) {
        ImageButton btn = (ImageButton) view.findViewById(R.id.btn_cancel);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no host attached the tap does nothing.
                if (host != null) {
                    host.popFragment();
                }
            }
        });
    }
	
	private void initList(View view) {
	    ListView listView = (ListView)view.findViewById(R.id.list_settings);
	    listView.setAdapter(new SettingsAdapter());
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Positions outside settingsTypes are ignored. For example, a tap at position 1
                // maps to EEditMyProfile and pushes the edit-profile screen.
                if (pos >= 0 && pos < settingsTypes.size()) {
                    ESettingsType type = settingsTypes.get(pos);
                    switch (type) {
                        case EChangePassword:
                            if (host != null) {
                                host.pushFragment(UFOSettingsFragment.this, UFOSettingsChangePwdFragment.newInstance());
                            }
                            break;
                        case EEditMyProfile:
                            if (host != null) {
                                host.pushFragment(UFOSettingsFragment.this, UFOSettingsEditMyProfileFragment.newInstance());
                            }
                            break;
                        case ELogout:
                            // Logout opens a dialog instead of a new screen, so nothing is pushed
                            // here.
                            showLogoutDialog();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Only the positive button starts a logout; the negative button's empty handler just lets the
     * dialog close.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.alert_title_are_your_sure_to_logout);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The progress dialog opened here stays up until LogoutRunnable dismisses it after
                // DataHelpers reports completion.
                showProgressResource(R.string.progress_logout);
                // Also sign out of Facebook when the account is linked to it
                if (AppPreferences.getInstance().getAccount() != null && !TextUtils.isEmpty(AppPreferences.getInstance().getAccount().getFacebookId())) {
                    LoginManager.getInstance().logOut();
                }
                // Passing this fragment as the SimpleCallback makes onComplete the end of the
                // logout flow.
                DataHelpers.getInstance().logout(UFOSettingsFragment.this);
            }
        });
        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onComplete() {
        // The work is posted through App.runOnUiThread so that the dialog, activity and host calls
        // in LogoutRunnable run on the UI thread, whatever thread reports completion.
        App.runOnUiThread(new LogoutRunnable());
    }

    /**
     * Steps run in order: close the progress dialog, set the activity result, then leave the
     * screen.
     */
    private class LogoutRunnable implements Runnable {
        @Override
        public void run() {
            dismissProgressDialog();
            setLogoutResult();
            if (host != null) {
                host.popFragment();
            }
        }
    }

    private void setLogoutResult() {
        Intent intent = new Intent();
        // The result is RESULT_OK with the boolean extra EXTRA_LOGOUT set to true; getActivity()
        // must still return an activity when this runs.
        intent.putExtra("EXTRA_LOGOUT", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Holds one row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class SettingsItemHolder {
        TextView label;
        ImageView arrow;
    }

    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return settingsTypes.size();
        }

        @Override
        public Object getItem(int i) {
            Object item = null;
            if (i >= 0 && i < settingsTypes.size()) {
                item = settingsTypes.get(i);
            }
            return item;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the enum's stored viewType, or 0 when the position is outside the list.
            int viewType = 0;
            if (position >= 0 && position < settingsTypes.size()) {
                viewType = settingsTypes.get(position).viewType;
            }
            return viewType;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            ESettingsType type;
            SettingsItemHolder holder;

            // For an out-of-range position, convertView is returned unchanged and may be null.
            if (pos >= 0 && pos < settingsTypes.size()) {
                type = settingsTypes.get(pos);
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.list_item_settings, null);
                    holder = new SettingsItemHolder();
                    holder.label = (TextView)convertView.findViewById(R.id.text_content);
                    holder.arrow = (ImageView)convertView.findViewById(R.id.image_next);
                    convertView.setTag(holder);
                } else {
                    holder = (SettingsItemHolder)convertView.getTag();
                }

                switch (type) {
                    case EChangePassword:
                        holder.label.setText(R.string.text_change_password);
                        holder.arrow.setVisibility(View.VISIBLE);
                        break;

                    case EEditMyProfile:
                        holder.label.setText(R.string.text_edit_my_profile);
                        holder.arrow.setVisibility(View.VISIBLE);
                        break;

                    case ELogout:
                        holder.label.setText(R.string.text_logout);
                        // The logout row hides the arrow because it opens a dialog rather than
                        // another screen.
                        holder.arrow.setVisibility(View.GONE);
                        break;
                }
            }
            return convertView;
        }
    }

    /**
     * Each constant stores its own viewType number. ECount holds 3 and is never added to
     * settingsTypes, so it never appears as a row.
     */
    private enum ESettingsType {
        EChangePassword(0),
        EEditMyProfile(1),
        ELogout(2),
        ECount(3);

        private int viewType;

        ESettingsType(int cellType) {
            this.viewType = cellType;
        }
    }
}
