package com.dortano.sender.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortano.sender.R;
import com.dortano.sender.adapter.SearchAdapter;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Shows the share items, marking entries already in AppState.selectedFiles, and filters them by
 * text.
 */
public class SearchFragment extends Fragment {
    ListView listView;
    View rootView;
    public List<SelectedFile> items;
    public static boolean loaded = false;
    SearchAdapter adapter;
    /** Text that arrived before the items had loaded; applied once they have. */
    String pendingFilter;

    public static SearchFragment newInstance(int sectionNumber) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_sas, null);
        listView = (ListView) rootView.findViewById(R.id.listview_search);
        // A new view has no items yet, so the toolbar search loads them again.
        loaded = false;
        // Registered on each view creation, and unregistered when the view goes, so that
        // rePopulate can receive posted String events.
        BusHolder.getBus().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHolder.getBus().unregister(this);
    }

    public void loadItems() {
        new SearchLoader().execute();
    }

    /**
     * Null text is ignored. Empty text clears both the list's text filter and the adapter's own
     * filter. Any other text is passed to the adapter's filter, or kept until the items load.
     */
    public void filterList(String text) {
        pendingFilter = adapter == null ? text : null;
        try {
            if (text != null) {
                if (!TextUtils.isEmpty(text)) {
                    if (text.length() > 0) {
                        adapter.getFilter().filter(text);
                    }
                } else {
                    listView.setTextFilterEnabled(true);
                    listView.clearTextFilter();
                    if (adapter != null) {
                        adapter.resetFilter();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void rePopulate(String msg) {
        try {
            // Only the "repop_sc" message, matched ignoring case, triggers a reload. Other String
            // posts are ignored.
            if (msg != null && msg.equalsIgnoreCase("repop_sc")) {
                loadItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class SearchLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadInBackground(voids);
            return null;
        }

        protected Void loadInBackground(Void... voids) {
            // Built on the worker thread. This local is handed to markSelected, which stores it in
            // the fragment's items field.
            List<SelectedFile> items = AppState.buildShareItems();
            markSelected(items);
            return null;
        }

        /**
         * Marks each item whose name equals, ignoring case, the name of any entry in
         * AppState.selectedFiles. The cost is selected entries times items. Unmatched items keep
         * their previous selected state.
         */
        private void markSelected(List<SelectedFile> loadedItems) {
            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                SelectedFile selected = AppState.selectedFiles.get(i);
                for (int j = 0; j < loadedItems.size(); j++) {
                    if (loadedItems.get(j).getName().equalsIgnoreCase(selected.getName())) {
                        loadedItems.get(j).setSelected(true);
                    }
                }
            }
            // Assigns the fragment's field, which onPostExecute reads on the main thread.
            items = loadedItems;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (getContext() != null) {
                    if (items != null) {
                        adapter = new SearchAdapter(getContext(), items);
                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        // Static, so that adapters can ask a loaded search screen to repopulate;
                        // onCreateView clears it for a new view.
                        loaded = true;
                        filterList(pendingFilter);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
