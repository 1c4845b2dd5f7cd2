/*
 * Collects a log report off the main thread and then offers it by email with the zip attached.
 * onStart shows a progress dialog, onBackground calls LogCollector.prepareReport with the app
 * version name, and onFinish opens an email chooser and hides the dialog, all ordered by
 * ReportRunner. The crashReport flag only picks the subject's leading text. On Lollipop and later
 * the chooser is narrowed to apps whose activity class name contains "mail".
 */
package com.obnerex.patron.crashreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportEmailer extends ReportRunner{


	private static String TAG = ReportEmailer.class.getSimpleName();

	private Activity activity;
	private String logPath = "";
	private ProgressDialog progressDialog = null;
	private boolean crashReport = false;

	public ReportEmailer(Activity activity, boolean crashReport) {
		this.activity = activity;
		this.crashReport = crashReport;
        // Holds the app version name; it is passed to prepareReport and placed in the subject.
        logPath = AppUtils.getVersionName();
	}

	/**
	 * Subject is report-type text + app name + " Android " + version + " - " + formatted date; the
	 * attachment is the singleton's current zip path, so prepareReport must have run first.
	 */
	private Intent buildEmailIntent(String LogPath) {
		Calendar calendar = Calendar.getInstance();
		String sDateTime = AppUtils.formatDateTime(calendar.getTime());

		int reportType = crashReport ? R.string.text_crash_report : R.string.text_trouble_report;
		String title = activity.getResources().getString(reportType) + AppUtils.getAppName() + " Android " + LogPath + " - " + sDateTime;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LogCollector.getInstance().getZipPath()));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailhost.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.text_please_describe));
		return emailIntent;
	}

	protected void showProgress(String message) {
		if (activity != null) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(activity);
			}
			if (!TextUtils.isEmpty(message)) {
				progressDialog.setMessage(message);
			}
			progressDialog.show();
		}
	}

	protected void hideProgress() {
		if (activity != null && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
        }
		// Cleared even if not showing, so the next showProgress builds a fresh dialog.
		progressDialog = null;
	}

	private void sendReport() {
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");

            try {
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

                // If no activity handles message/rfc822, nothing is launched on this path.
                if (!matches.isEmpty()) {
                    List<Intent> targetedIntents = new ArrayList<Intent>();

                    for (ResolveInfo info : matches) {
                        // Create intent to be used with the action send
                        // Generate URI, add it as an extra to the intent
                        Intent targetedIntent = buildEmailIntent(logPath);
                        ActivityInfo activityInfo = info.activityInfo;
                        String packageName = activityInfo.packageName;
                        String className = activityInfo.name;
                        // Only activities whose class name contains "mail" get a package-targeted
                        // intent; e.g. three matches with two mail classes yield two targeted
                        // intents.
                        if (className.contains("mail")) {
                            targetedIntent.setPackage(packageName);
                            targetedIntents.add(targetedIntent);
                        }
                    }

                    // The first targeted intent becomes the chooser's base and the rest go into
                    // EXTRA_INITIAL_INTENTS; with none, a generic intent is used and that extra is
                    // an empty array.
                    Intent chooser = targetedIntents.isEmpty()
                            ? Intent.createChooser(buildEmailIntent(logPath), "report attached")
                            : Intent.createChooser(targetedIntents.remove(0), "report attached");

                    if (chooser != null) {
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[]{}));
                        activity.startActivity(chooser);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Unable to email logs " + ex.toString());
            }
        } else {
            // Older versions open a plain chooser over the untargeted intent.
            Intent emailIntent = buildEmailIntent(logPath);
            try {
                activity.startActivity(Intent.createChooser(emailIntent,"report attached"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	protected void onStart() {
		showProgress(AppUtils.getStringById(R.string.progress_collecting_log));
	}

	@Override
	protected void onBackground() {
		LogCollector.getInstance().prepareReport(logPath);
	}

	@Override
	protected void onFinish() {
		// Runs after onBackground has finished, so the zip path is set when the intent is built.
		sendReport();
		hideProgress();
	}
}
