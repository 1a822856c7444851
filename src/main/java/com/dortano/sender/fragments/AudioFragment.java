/*
 * Music tab. A background task reads the device's audio from MediaStore and groups the tracks
 * under per-folder headers. On the main thread it stores the list in the static tracks and
 * attaches an AudioListAdapter. A radio group switches the adapter between the folder view and the
 * full sorted list. The adapter and other callers use collapseHeaders, the folderOpen flag and
 * scrollToSection. Each finished load increments AppState.loadCount.
 */
package com.dortano.sender.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortano.sender.R;
import com.dortano.sender.adapter.AudioListAdapter;
import com.dortano.sender.model.MediaItem;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.DensityUtils;
import com.dortano.sender.utils.RecyclerViewFastScroller;
import com.dortano.sender.utils.StringComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists device music grouped by folder, as folder tiles or A-Z sections.
 */
public class AudioFragment extends Fragment {
    /**
     * The loaded list, one header per folder followed by its tracks; scrollToSection reads it.
     */
    private static ArrayList<MediaItem> tracks = new ArrayList<>();
    View rootView;
    private RecyclerView recyclerView;
    /**
     * Null until the load succeeds. The radio listener and collapseHeaders both check for that.
     */
    private AudioListAdapter adapter;
    /**
     * Kept in a field so scrollToSection can scroll with an offset.
     */
    private LinearLayoutManager layoutManager;
    RadioGroup headerGroup;
    /**
     * Set by other code through setFolderOpen; collapseHeaders clears it.
     */
    boolean folderOpen = false;

    public static AudioFragment newInstance(int sectionNumber) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_audio, container, false);
        try {
            // The task's result is delivered on the main thread after onCreateView returns, so
            // recyclerView and layoutManager are already set when the result is delivered.
            new AudioLoader(getActivity()).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_audio);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        ((RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);

        headerGroup = (RadioGroup) rootView.findViewById(R.id.a_rg_header);
        headerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Taps made before the load finishes are ignored.
                if (adapter == null) {
                    return;
                }
                if (checkedId == R.id.btn_a_header) {
                    // Uses the same arguments as collapseHeaders, going back to the folder view.
                    adapter.updateList(null, true, -1);
                } else if (checkedId == R.id.btn_a_alphabetical) {
                    // Hands the adapter the full loaded list, headers included.
                    adapter.updateList(tracks, false, -2);
                }
            }
        });
        return rootView;
    }

    /**
     * Back on the Music tab: returns to the folder tiles.
     */
    public void collapseHeaders() {
        if (adapter != null) {
            adapter.updateList(null, true, -1);
        }
        setFolderOpen(false);
    }

    public boolean isFolderOpen() {
        return folderOpen;
    }

    public void setFolderOpen(boolean folderOpen) {
        this.folderOpen = folderOpen;
    }

    /**
     * Scrolls to the first track below the header of section pos (0-based), 35 dp below the top.
     */
    public void scrollToSection(int pos) {
        int headers = 0;
        for (int i = 0; i < tracks.size(); i++) {
            // The check runs before the header count is updated, so i lands on the row right after
            // the (pos+1)-th header. For [H0, t, t, H1, t] and pos 1, the second header is counted
            // at i=3 and the scroll goes to row 4. If pos is at or past the number of headers,
            // nothing happens.
            if (headers == pos + 1) {
                layoutManager.scrollToPositionWithOffset(i, DensityUtils.dpToPx(getContext(), 35));
                return;
            }
            if (tracks.get(i).isHeader()) {
                headers++;
            }
        }
    }

    private class AudioLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the static list. That list is replaced only in onPostExecute, and only when
         * something was found.
         */
        ArrayList<MediaItem> tracks = new ArrayList<>();
        Activity activity;

        public AudioLoader(Activity activity) {
            this.activity = activity;
        }

        /**
         * One header "Folder (count)" per folder, in StringComparator order, followed by its
         * tracks.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED};
            // The query sorts by title, and rows are added in cursor order, so tracks inside each
            // folder keep title order.
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, MediaStore.Audio.Media.TITLE);
            HashMap<String, ArrayList<MediaItem>> folders = new HashMap<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Only the parent directory's name is the key, so two directories with the
                    // same name in different places are merged into one group.
                    String folder = new File(path).getParentFile().getName();
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to get
                    // milliseconds. It is formatted as weekday, day, month name and year.
                    String date = DateFormat.format("EEEE d MMMM yyyy", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000).toString();
                    if (!folders.containsKey(folder)) {
                        folders.put(folder, new ArrayList<MediaItem>());
                    }
                    // A track row has no section title. The size and duration are boxed Longs.
                    folders.get(folder).add(new MediaItem(false, null,
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), path,
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)), date));
                }
                cursor.close();
            }
            ArrayList<String> names = new ArrayList<>(folders.keySet());
            Collections.sort(names, new StringComparator());
            for (String name : names) {
                // Header text is the folder name followed by its track count, for example "Music
                // (12)". Every header is therefore followed by at least one track.
                tracks.add(new MediaItem(true, name + " (" + folders.get(name).size() + ")", null, null, null, null, null));
                tracks.addAll(folders.get(name));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no tracks, or once the fragment is detached, the previous static list is kept
            // and the empty-state text is shown.
            if (tracks.size() > 0 && getContext() != null) {
                AudioFragment.tracks = tracks;
                adapter = new AudioListAdapter(tracks, getContext(), AudioFragment.this);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.nothing_to_show)).setVisibility(View.VISIBLE);
            }
            // Counted whether or not any track was found.
            AppState.loadCount++;
        }
    }
}
