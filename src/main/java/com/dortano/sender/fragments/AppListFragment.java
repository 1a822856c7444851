/*
 * Tab that loads installed apps on a background thread, sorts them by label, and publishes them
 * through AppList's static lists before attaching a new AppList adapter. If nothing was found, or
 * the fragment has no context, it shows the empty-state text instead. Each finished load
 * increments AppState.loadCount.
 */
package com.dortano.sender.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortano.sender.R;
import com.dortano.sender.adapter.AppList;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the installed apps by label: launcher apps, or every installed application when
 * AppState.launcherAppsOnly is cleared.
 */
public class AppListFragment extends Fragment {
    View rootView;
    private RecyclerView recyclerView;

    /**
     * Stores the section number in the arguments bundle under "section_number".
     */
    public static AppListFragment newInstance(int sectionNumber) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_apps, container, false);
        try {
            // The task's result is delivered on the main thread after onCreateView returns, so
            // recyclerView is already assigned when onPostExecute uses it.
            new AppLoader(getActivity()).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        return rootView;
    }

    /**
     * doInBackground fills apps and labels off the main thread. onPostExecute then reads them on
     * the main thread.
     */
    private class AppLoader extends AsyncTask<Void, Void, Void> {
        ArrayList<ApplicationInfo> apps = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        Activity activity;

        public AppLoader(Activity activity) {
            this.activity = activity;
        }

        /**
         * Each package is listed once, even when it has several launcher activities, and the
         * labels are kept in the same order as the apps.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Uses the activity captured at construction, because the task may run after the
            // fragment's own state has changed.
            PackageManager pm = activity.getPackageManager();
            HashMap<String, ApplicationInfo> byLabel = new HashMap<>();
            List<ApplicationInfo> candidates = new ArrayList<>();
            if (AppState.launcherAppsOnly) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo info : pm.queryIntentActivities(launchIntent, 0)) {
                    // A package with several launcher activities appears here once per activity.
                    // The map below collapses the duplicates.
                    candidates.add(info.activityInfo.applicationInfo);
                }
            } else {
                candidates = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            }
            for (ApplicationInfo app : candidates) {
                // The key is the label, a newline and the package name, for example
                // "Camera\nx.cam". Two apps with the same label stay separate, and repeats of one
                // package overwrite each other.
                byLabel.put(app.loadLabel(pm) + "\n" + app.packageName, app);
            }
            ArrayList<String> keys = new ArrayList<>(byLabel.keySet());
            // The whole key is sorted, so the label decides the order and the package name only
            // separates equal labels.
            Collections.sort(keys, new StringComparator());
            for (String key : keys) {
                // Everything before the first newline is the label. A label that itself contains a
                // newline is cut at that point.
                labels.add(key.substring(0, key.indexOf('\n')));
                apps.add(byLabel.get(key));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Both static lists are replaced, even when empty, before any adapter reads them.
            AppList.installedApps = apps;
            AppList.appLabels = labels;
            // getContext() is null once the fragment is detached. In that case the empty-state
            // text is shown instead of building an adapter.
            if (apps.size() > 0 && getContext() != null) {
                recyclerView.setAdapter(new AppList(getContext()));
            } else {
                recyclerView.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.nothing_to_show)).setVisibility(View.VISIBLE);
            }
            // Counted once per finished load, whether or not any app was found.
            AppState.loadCount++;
        }
    }
}
