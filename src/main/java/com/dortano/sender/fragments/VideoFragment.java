/*
 * Lists the device's videos grouped by MediaStore bucket name. A background loader first collects
 * the distinct bucket names, sorts them, then queries each bucket in turn. Each bucket yields a
 * header item labelled with its video count, followed by one item per video. The results go into
 * static fields shared by every instance, and AppState.bucketCount and AppState.loadCount are
 * updated when loading ends. The radio group switches the adapter between an alphabetical list and
 * the header view, and scrollToSection finds the rows under a given header.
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
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortano.sender.R;
import com.dortano.sender.adapter.VideoAdapter;
import com.dortano.sender.model.MediaItem;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.DensityUtils;
import com.dortano.sender.utils.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class VideoFragment extends Fragment {
    /**
     * Static, so the last loaded bucket names and video list outlive any one view and are shared
     * by all instances; the loader replaces them.
     */
    private static ArrayList<String> bucketNames = new ArrayList<>();
    private static ArrayList<MediaItem> videos = new ArrayList<>();
    View rootView;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private LinearLayoutManager layoutManager;
    RadioGroup headerGroup;
    /**
     * Only read and written through the accessors; resetAdapter sets it back to false.
     */
    boolean folderOpen = false;

    public static VideoFragment newInstance(int sectionNumber) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rv_videos, container, false);

        try {
            // Started before recyclerView is looked up. This works because onPostExecute is posted
            // to the main thread and so runs only after onCreateView has returned.
            new VideoLoader(getActivity()).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_videos);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        headerGroup = (RadioGroup) rootView.findViewById(R.id.v_rg_header);
        headerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_v_alphabetical:
                        if (adapter != null) {
                            // Alphabetical mode hands over the static video list, while header
                            // mode passes null; neither does anything until loading has created
                            // the adapter.
                            adapter.showList(videos, false, -1);
                        }
                        break;
                    case R.id.btn_v_header:
                        if (adapter != null) {
                            adapter.showList(null, true, -1);
                        }
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * Returns the adapter to header mode and marks no folder open; this does nothing before the
     * loader has produced an adapter.
     */
    public void resetAdapter() {
        try {
            if (adapter != null) {
                adapter.showList(null, true, -1);
                setFolderOpen(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isFolderOpen() {
        return folderOpen;
    }

    public void setFolderOpen(boolean folderOpen) {
        this.folderOpen = folderOpen;
    }

    /**
     * Positions are counted in the static videos list, and pos is a zero-based section number.
     * With [H, a, b, H, c], pos 0 scrolls to index 1 (a) and pos 1 scrolls to index 4 (c). A pos
     * past the last header leaves the list where it is.
     */
    public void scrollToSection(int pos) {
        try {
            int index = 0;
            int loopCount = 0;
            // Scrolls to the first item below the header of the given section
            while (index < videos.size()) {
                if (loopCount == pos + 1) {
                    if (index < videos.size()) {
                        // The target row is placed below the list's top edge by 35.0F, passed
                        // through DensityUtils.dpToPx, rather than flush with it.
                        layoutManager.scrollToPositionWithOffset(index, DensityUtils.dpToPx(getContext(), 35.0F));
                    }
                    break;
                }
                // The header count is raised after the check, so the row tested when the count
                // first equals pos + 1 is the one just after that section's header.
                if (videos.get(index).isHeader()) {
                    loopCount++;
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class VideoLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the outer static list while loading runs, so the screen keeps its previous data
         * until onPostExecute copies this one over.
         */
        ArrayList<MediaItem> videos = new ArrayList<>();
        Activity activity;

        public VideoLoader(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            videos = queryVideos(activity);
            return null;
        }

        /**
         * Runs on the background thread and makes one query for bucket names plus one query per
         * bucket.
         */
        public ArrayList<MediaItem> queryVideos(Activity activity) {
            ArrayList<MediaItem> videoList = new ArrayList<>();
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            Cursor cursor = activity.getContentResolver().query(uri, projection, null,
                    null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            HashSet<String> bucketSet = new HashSet<>();
            // The count is checked before moveToFirst, so the do-while starts on a real row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    if (bucket != null && !TextUtils.isEmpty(bucket)) {
                        // The HashSet drops repeated bucket names from the first query and null or
                        // empty names are skipped, so each name becomes one section.
                        bucketSet.add(bucket);
                    }
                } while (cursor.moveToNext());
            }

            if (bucketSet.size() > 0) {
                ArrayList<String> bucketList = new ArrayList<>();
                bucketList.addAll(bucketSet);

                // A HashSet has no order, so the names are sorted with StringComparator to fix the
                // section order.
                Collections.sort(bucketList, new StringComparator());
                bucketNames = bucketList;

                String[] videoMedia = new String[]{MediaStore.Video.VideoColumns.DATA,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DATE_MODIFIED};
                for (String names : bucketList) {
                    // Rows are selected by display name, so two folders with the same name end up
                    // merged into one section.
                    Cursor videoCursor = activity.getContentResolver().query(uri, videoMedia,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?",
                            new String[]{names}, null);
                    if (videoCursor != null && videoCursor.getCount() > 0) {
                        videoCursor.moveToFirst();
                        boolean b = false;
                        do {
                            if (!b) {
                                // The header is added once, before the first video, because the
                                // count is known from the cursor; "Camera" with 4 videos gives
                                // "Camera (4)" followed by 4 video items.
                                String fName = names + " (" + videoCursor.getCount() + ")";
                                videoList.add(new MediaItem(true, fName, null,
                                        videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)), null, null, null));
                                b = true;
                            }
                            // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to get
                            // milliseconds, then formatted as full weekday, day, month name and
                            // four-digit year.
                            String date = DateFormat.format("EEEE d MMMM yyyy", videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000).toString();
                            videoList.add(new MediaItem(false,
                                    null,
                                    videoCursor.getString(videoCursor.
                                            getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)),
                                    videoCursor.getString(videoCursor.
                                            getColumnIndex(MediaStore.Video.VideoColumns.DATA)),
                                    videoCursor.getLong(videoCursor.
                                            getColumnIndex(MediaStore.Video.Media.SIZE)),
                                    videoCursor.getLong(videoCursor.
                                            getColumnIndex(MediaStore.Video.Media.DURATION)), date));
                        } while (videoCursor.moveToNext());
                    }
                    // Each bucket's cursor is closed inside the loop, while the bucket-name cursor
                    // stays open until every bucket has been read.
                    if (videoCursor != null) {
                        try {
                            videoCursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return videoList;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty result hides the list and shows the nothing_to_show view instead, leaving
            // the static fields as they were.
            if (videos != null && videos.size() > 0) {
                VideoFragment.videos = videos;
                // Published together with the videos so other screens can read how many sections
                // exist.
                AppState.bucketCount = bucketNames.size();
                try {
                    if (getContext() != null) {
                        // The adapter gets a reference to this fragment, and getContext is checked
                        // first because the fragment may have been detached by the time loading
                        // ends.
                        adapter = new VideoAdapter(videos, getContext(), VideoFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.nothing_to_show)).setVisibility(View.VISIBLE);
            }
            // Counted on both the success and the empty path, so it records each finished load.
            AppState.loadCount++;
        }
    }
}
