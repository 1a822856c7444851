/*
 * Shows the shared selection in AppState.selectedFiles and lets the user either clear it or
 * extract the APKs of the matching installed apps. On Extract, each selected entry's archive is
 * parsed and matched by package name against the installed apps, filling selectedApps. The
 * candidate apps are the launcher apps when AppState.launcherAppsOnly is set, or every installed
 * app otherwise. startExtraction then shows a non-cancelable progress dialog and queues one
 * extraction task per matched app on a single-thread executor. progressReceiver listens for local
 * "prog" broadcasts and updates that dialog from the index in their "val" extra. Clearing or
 * aborting empties AppState.selectedFiles, posts "reset" on the bus and refreshes the list.
 */
package com.dortano.sender.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flipboard.bottomsheet.commons.BottomSheetFragment;
import com.dortano.sender.R;
import com.dortano.sender.adapter.BottomSheetAdapter;
import com.dortano.sender.utils.ApkExtractor;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A bottom sheet that lists the chosen entries in AppState.selectedFiles and extracts the matching
 * installed apps' APKs, showing progress in a dialog.
 */
public class ExtractFragment extends BottomSheetFragment {
    View rootView;
    private RecyclerView recyclerView;
    private BottomSheetAdapter appAdapter;
    private RecyclerView.LayoutManager layoutManager;
    TextView maxText;
    TextView progressText;
    TextView currentNameText;
    TextView titleText;
    PackageManager packageManager;
    /**
     * Static, so it holds the count view of the most recently created sheet, and code outside this
     * instance can reach it.
     */
    public static TextView itemCountView;
    Button clearButton;
    ProgressBar overallProgress;
    ProgressBar firstProgress;
    Button extractButton;
    /**
     * Set by startExtraction from selectedApps.size(), and shown by the receiver as the total in
     * "N of appCount".
     */
    int appCount;
    /**
     * Set by the dialog's dismiss listener and cleared before each extraction run;
     * startExtraction's queueing loop stops once it is set.
     */
    boolean aborted = false;
    /**
     * Installed apps matched to selected archives, rebuilt on each Extract click; the receiver
     * indexes into it by the broadcast value.
     */
    ArrayList<ApplicationInfo> selectedApps = new ArrayList<>();
    Dialog progressDialog;
    Button abortButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottom_sheet, container, false);
        itemCountView = (TextView) rootView.findViewById(R.id.no_of_items);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_bsa);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        packageManager = getActivity().getPackageManager();

        progressDialog = new Dialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dlg_progress);

        // Zero and one both take the singular label, so 0 gives "0 Item", 1 gives "1 Item" and 3
        // gives "3 Items".
        if (AppState.selectedFiles.size() <= 1) {
            itemCountView.setText(AppState.selectedFiles.size() + " Item");
        } else {
            itemCountView.setText(AppState.selectedFiles.size() + " Items");
        }

        clearButton = (Button) rootView.findViewById(R.id.clear_bucket);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared selection, posts "reset" so other bus subscribers can drop
                // their marks, then refreshes the adapter, which was built from this same list.
                AppState.selectedFiles.clear();
                BusHolder.getBus().post("reset");
                appAdapter.notifyDataSetChanged();
                if (AppState.selectedFiles.size() <= 1) {
                    itemCountView.setText(AppState.selectedFiles.size() + " Item");
                } else {
                    itemCountView.setText(AppState.selectedFiles.size() + " Items");
                }
            }
        });

        // Created after the clear listener is attached; that listener reads the appAdapter field
        // only when clicked, so the field is set by then.
        appAdapter = new BottomSheetAdapter(getContext(), AppState.selectedFiles, packageManager);
        recyclerView.setAdapter(appAdapter);

        extractButton = (Button) rootView.findViewById(R.id.extract_apks);
        extractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ApplicationInfo> apps;
                if (AppState.launcherAppsOnly) {
                    apps = getLauncherApps();
                } else {
                    apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                }
                // Emptied first so repeated Extract clicks do not pile up matches from earlier
                // runs.
                selectedApps.clear();
                if (apps != null) {
                    // Keep the installed apps whose package matches a selected APK
                    for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                        // Entries whose selected flag is off are skipped even though they are
                        // still in the list.
                        boolean selected = AppState.selectedFiles.get(i).isSelected();
                        if (selected) {
                            // The archive at path is parsed again for each candidate app until one
                            // matches. If it cannot be parsed, getPackageArchiveInfo returns null,
                            // the next line throws, and the catch skips that pair.
                            for (ApplicationInfo app : apps) {
                                try {
                                    String name1 = app.packageName;
                                    String path = AppState.selectedFiles.get(i).getFile().getPath();
                                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
                                    // Points the parsed archive's application info at the file
                                    // itself; only its package name is read below.
                                    packageInfo.applicationInfo.sourceDir = path;
                                    packageInfo.applicationInfo.publicSourceDir = path;
                                    String name2 = packageInfo.packageName;
                                    // Package names are compared ignoring case. The first match
                                    // adds the installed app's ApplicationInfo, not the archive's.
                                    if (name1.equalsIgnoreCase(name2)) {
                                        selectedApps.add(app);
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (selectedApps != null) {
                    if (selectedApps.size() > 0) {
                        AppState.extractEnabled = true;
                        aborted = false;
                        // The receiver may already be registered from onResume. Unregistering
                        // first means it is registered once and so handles each broadcast only
                        // once.
                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
                        IntentFilter filter = new IntentFilter("prog");
                        LocalBroadcastManager.getInstance(getActivity()).
                                registerReceiver(progressReceiver, filter);
                        startExtraction();
                    } else {
                        // Shown when no selected archive matched an installed app, including when
                        // nothing was selected; its action closes the sheet.
                        Snackbar.make(rootView, "No Apps selected", Snackbar.LENGTH_LONG)
                                .setAction("Dismiss", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                }).show();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Must run after selectedApps is filled, because it sizes the dialog and the task list from
     * it. The dialog's views are looked up here and kept in fields so that progressReceiver can
     * update them later.
     */
    public void startExtraction() {
        ApkExtractor extractor = new ApkExtractor(getActivity(), false);
        // The font is loaded from assets again on every run and applied to each text in the
        // dialog.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/reg.otf");
        appCount = selectedApps.size();
        // One worker thread, so the queued extractions run one at a time in the order they were
        // submitted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        titleText = (TextView) progressDialog.findViewById(R.id.d_title);
        currentNameText = (TextView) progressDialog.findViewById(R.id.d_name);
        TextView overallText = (TextView) progressDialog.findViewById(R.id.d_overall);
        firstProgress = (ProgressBar) progressDialog.findViewById(R.id.d_first_progress);
        overallProgress = (ProgressBar) progressDialog.findViewById(R.id.d_overall_progress);
        abortButton = (Button) progressDialog.findViewById(R.id.d_button_one);
        Button secondButton = (Button) progressDialog.findViewById(R.id.d_button_two);
        TextView minText = (TextView) progressDialog.findViewById(R.id.d_tv_min);
        TextView locationText = (TextView) progressDialog.findViewById(R.id.d_location);
        progressText = (TextView) progressDialog.findViewById(R.id.d_tv_prog);
        maxText = (TextView) progressDialog.findViewById(R.id.d_tv_max);
        // The same button later reads "Close" once the receiver sees the last app; both labels run
        // the handler below.
        abortButton.setText("Abort");
        maxText.setText(appCount + "");
        abortButton.setTypeface(tf);
        titleText.setTypeface(tf);
        minText.setTypeface(tf);
        progressText.setTypeface(tf);
        maxText.setTypeface(tf);
        currentNameText.setTypeface(tf);
        overallText.setTypeface(tf);
        locationText.setTypeface(tf);
        // Back presses and outside touches cannot close the dialog, so it is closed only by the
        // Abort or Close button.
        progressDialog.setCancelable(false);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides closing the dialog, this clears selectedApps and the shared selection,
                // so Close after a finished run also empties the selection.
                AppState.extractEnabled = false;
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
                progressDialog.dismiss();
                selectedApps.clear();
                AppState.selectedFiles.clear();
                BusHolder.getBus().post("reset");
                appAdapter.notifyDataSetChanged();
                if (AppState.selectedFiles.size() <= 1) {
                    itemCountView.setText(AppState.selectedFiles.size() + " Item");
                } else {
                    itemCountView.setText(AppState.selectedFiles.size() + " Items");
                }
            }
        });

        // The receiver sets progress to value + 1, so the bar is full when the last index,
        // appCount - 1, arrives.
        overallProgress.setMax(appCount);
        // The tasks read their own copy, as Abort clears selectedApps on the main thread.
        final List<ApplicationInfo> apps = new ArrayList<>(selectedApps);

        try {
            progressDialog.show();
            // The loop checks aborted on each pass; the dismiss listener that sets it is attached
            // only after the loop has ended.
            for (int i = 0; i < appCount && !aborted; i++) {
                // Captures the index for the task, which runs later on the worker thread after i
                // has moved on.
                final int position = i;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each task waits 100 ms on the worker thread before extracting, so
                            // consecutive extractions start at least that far apart.
                            Thread.sleep(100);
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                return;
                            }
                        }
                        try {
                            // The task passes its index along with the app; the receiver reads the
                            // "val" extra as an index into selectedApps.
                            extractor.extractApk(apps.get(position), position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    executor.execute(thread);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stops the executor from taking new tasks while letting the queued ones run to the
            // end.
            executor.shutdown();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Marks the run as stopped whenever the dialog closes, whether through Abort
                    // or Close.
                    aborted = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before the first extraction selectedApps is empty, so the size check keeps a stray broadcast
     * from touching dialog views that are not yet assigned. With 3 apps, val 0 shows "1 of 3" and
     * the first package name. Val 2 shows "3 of 3", fills the secondary bar, retitles the dialog
     * and relabels the button "Close". A missing extra reads as 0.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int value = intent.getIntExtra("val", 0);
                if (selectedApps != null && selectedApps.size() > 0) {
                    overallProgress.setProgress(value + 1);
                    progressText.setText((value + 1) + " of " + appCount);
                    currentNameText.setText("Extracting " + selectedApps.get(value).packageName);

                    if ((value + 1) == selectedApps.size()) {
                        firstProgress.setIndeterminate(false);
                        firstProgress.setMax(1);
                        firstProgress.setProgress(1);
                        titleText.setText("Extraction Complete");
                        abortButton.setText("Close");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Paired with onPause, so the sheet listens only while resumed; the Extract click registers
     * the receiver again.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("prog");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
    }

    /**
     * Returns one ApplicationInfo per activity that resolves a MAIN/LAUNCHER intent. An app with
     * two launcher activities is therefore listed twice, which the matching loop tolerates because
     * it breaks at the first match. Null entries are skipped, and an empty list comes back if the
     * query fails or finds nothing.
     */
    public List<ApplicationInfo> getLauncherApps() {
        List<ApplicationInfo> results = new ArrayList<>();
        PackageManager packageManager = getContext().getPackageManager();
        if (packageManager != null) {
            try {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> activities = packageManager.queryIntentActivities(launchIntent, 0);

                if (activities != null && activities.size() != 0) {
                    for (ResolveInfo activity : activities) {
                        if (activity != null) {
                            ActivityInfo activityInfo = activity.activityInfo;
                            //one more null checks
                            if (activityInfo != null) {
                                ApplicationInfo appInfo = activityInfo.applicationInfo;
                                if (appInfo != null) {
                                    results.add(appInfo);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }
}
