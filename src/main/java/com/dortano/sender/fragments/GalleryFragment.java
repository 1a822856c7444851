/*
 * Loads every image from the shared media store in the background and shows it in a three-column
 * grid, grouped by album or, for the Camera album, by the day each photo was taken. LoadImagesTask
 * queries the album names, then each album's images, and builds both lists. onPostExecute
 * publishes them to the static allImages and cameraImages and picks which one the MediaAdapter
 * shows first. Header items span the full row through the span lookup, and the radio buttons swap
 * the adapter between the two lists. The Camera button and refresh clear folderOpen, which the
 * accessors expose.
 */
package com.dortano.sender.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dortano.sender.R;
import com.dortano.sender.adapter.MediaAdapter;
import com.dortano.sender.model.FileItem2;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.DensityUtils;
import com.dortano.sender.utils.StringComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class GalleryFragment extends Fragment {
    /**
     * Static, so these lists are shared by every instance and outlive the view. allImages and the
     * Camera lists are replaced whole by each load rather than edited.
     */
    public static ArrayList<FileItem2> allImages = new ArrayList<>();
    private static ArrayList<FileItem2> imageList = new ArrayList<>();
    private static ArrayList<FileItem2> cameraImages = new ArrayList<>();
    private static HashSet<Date> cameraDates = new HashSet<>();
    private RecyclerView imagesList; // images list
    private GridLayoutManager gridManager;
    RadioGroup filterGroup;
    View rootView;
    boolean folderOpen;
    private MediaAdapter imageAdapter;
    /**
     * View type the adapter reports for header rows; the span lookup gives those rows all 3
     * columns.
     */
    private final int headerType = 0;
    private final int itemType = 1;


    /**
     * Factory that stores the section number in the arguments bundle under "section_number".
     */
    public static GalleryFragment newInstance(int sectionNumber) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryFragment() {
        folderOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rv_pics, container, false); // inflate the images layout file

        try{
            // Started before the views below are looked up. This works because onPostExecute is
            // delivered to the main thread, so it runs only after this method has returned and
            // imagesList and gridManager exist.
            new LoadImagesTask(getActivity()).execute();
        }catch(Exception e){
            e.printStackTrace();
        }

        filterGroup = (RadioGroup) rootView.findViewById(R.id.pics_rg_header);

        imagesList = (RecyclerView) rootView.findViewById(R.id.rv_pics);
        gridManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        imagesList.setLayoutManager(gridManager);
        imagesList.setHasFixedSize(true);

        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All shows the album-grouped list; Camera shows the date-grouped list and clears
                // folderOpen. Both do nothing until the load has created imageAdapter.
                switch (checkedId) {
                    case R.id.btn_all:
                        if (imageAdapter != null) {
                            imageAdapter.updateList(allImages, true, -1);
                        }

                        break;
                    case R.id.btn_camera:
                        if (imageAdapter != null) {
                            imageAdapter.updateList(cameraImages, false, -1);
                            setFolderOpen(false);
                        }
                        break;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This is an asynchronous task for loading images from the local storage
     */
    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {

        ArrayList<FileItem2> images = new ArrayList<>();
        Activity activity;

        public LoadImagesTask(Activity act) {
            activity = act;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; the result reaches the views only in onPostExecute.
            images = queryImages(activity);
            return null;
        }

        /**
         * Queries in two passes: first the distinct album (bucket display) names, then each
         * album's images, newest first. Albums that share a display name are merged, because both
         * the set and the per-album selection use the name. The output is a flat list in which
         * each album starts with a header item labelled "Name (count)" that carries its newest
         * image path, followed by one item per image.
         */
        private ArrayList<FileItem2> queryImages(Activity activity) {
            ArrayList<FileItem2> queriedImages = new ArrayList<>();
            // Each load fills new Camera lists, leaving the ones a shown adapter holds untouched.
            cameraImages = new ArrayList<>();
            cameraDates = new HashSet<>();

            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] files = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN
            };

            String[] columns = {
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            };


            // Only the bucket columns are read here; duplicate names collapse in albumSet.
            Cursor cursor = activity.getContentResolver().query(baseUri, columns, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            HashSet<String> albumSet = new HashSet<>();
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    if (album != null) {
                        if (!TextUtils.isEmpty(album)) {
                            albumSet.add(album);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (albumSet.size() > 0) {
                ArrayList<String> albumList = new ArrayList<>();
                albumList.addAll(albumSet);
                // Albums appear in StringComparator order, because the set does not keep the
                // cursor's order.
                Collections.sort(albumList, new StringComparator());

                Iterator<String> iterator = albumList.iterator();

                while (iterator.hasNext()) {
                    String albumName = iterator.next();
                    Cursor cursor2 = activity.getContentResolver().query(baseUri, files, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[]{albumName}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    if (null != cursor2) {
                        if (cursor2.getCount() > 0) {
                            // Marks whether this album's header item has been written, so it is
                            // emitted once, before the first image.
                            boolean header = false;
                            cursor2.moveToFirst();
                            do {
                                if (!header) {
                                    queriedImages.add(new FileItem2(true,
                                            albumName + " (" + cursor2.getCount() + ")",
                                            null,
                                            cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DATA)), 0L));
                                    header = true;
                                }
                                FileItem2 temp = new FileItem2(false,
                                        null,
                                        cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)),
                                        cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DATA)),
                                        cursor2.getLong(cursor2.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));

                                queriedImages.add(temp);

                                // Camera images are also collected together with their day:
                                // formatting to "MMM dd, yyyy" and parsing back drops the time of
                                // day, so photos taken at 09:15 and 18:40 on one day give equal
                                // Date keys.
                                if (albumName.equalsIgnoreCase("Camera")) {
                                    Long datetaken = cursor2.getLong(cursor2.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                                    String myDate = DateFormat.format("d M yyyy", datetaken).toString();
                                    SimpleDateFormat spf = new SimpleDateFormat("MMM dd, yyyy");
                                    Date newDate = new Date(datetaken);
                                    Date today = new Date();
                                    try {
                                        newDate = spf.parse(spf.format(newDate));
                                        // add it to date set for listing all the dates for which camera photos have been taken
                                        cameraDates.add(newDate);
                                        cameraImages.add(temp);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } while (cursor2.moveToNext());
                        }
                    }
                    cursor2.close();
                }

                // Rebuilds the Camera list grouped by day. There is one header per date, newest
                // day first because the comparator reverses Date order, and after it that day's
                // images in the order collected, newest first. Each image is tested against every
                // date, so the work grows with days times images.
                if (cameraDates.size() > 0 && cameraImages.size() > 0) {
                    ArrayList<FileItem2> sortedCameraImages = new ArrayList<>();

                    TreeSet<Date> descSortedDates = new TreeSet<>(new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareDates((Date) o1, (Date) o2);
                        }

                        public int compareDates(Date d1, Date d2) {
                            return d2.compareTo(d1);
                        }
                    });

                    descSortedDates.addAll(cameraDates);


                    for (Date date : descSortedDates) {
                        // search the list and if such images exists, add them to the sortedCameraImages list and their date headers
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                        // add a date header
                        sortedCameraImages.add(new FileItem2(true, formatter.format(date), null, null, 0L));

                        for (int i = 0; i < cameraImages.size(); i++) {
                            try {
                                Long dateTaken = cameraImages.get(i).getDateTaken();
                                Date testDate = new Date(dateTaken);
                                // Uses the same day truncation as above, so equals matches every
                                // image taken on this day.
                                testDate = formatter.parse(formatter.format(testDate));


                                if (date.equals(testDate)) {
                                    sortedCameraImages.add(cameraImages.get(i));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The grouped list replaces the raw one only if it holds anything.
                    if (sortedCameraImages.size() > 0) {
                        cameraImages = sortedCameraImages;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return queriedImages;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Publishes the loaded list; AppState.imageCount gets its size, and AppState.loadCount
            // is increased even when nothing was found.
            allImages = images;
            if (allImages != null && allImages.size() > 0) {
                try {
                    AppState.imageCount = allImages.size();

                    // The Camera grouping is shown first when any Camera photos exist. Otherwise
                    // the album list is shown and All is checked to match, which may fire the
                    // listener above now that imageAdapter is set.
                    if (cameraImages != null && cameraImages.size() > 0) {
                        imageAdapter = new MediaAdapter(cameraImages, activity.getApplicationContext(), GalleryFragment.this);
                    } else {
                        imageAdapter = new MediaAdapter(allImages, activity.getApplicationContext(), GalleryFragment.this);
                        filterGroup.check(R.id.btn_all);
                    }
                    imagesList.setAdapter(imageAdapter);
                    gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            try {
                                // Header rows take all 3 columns, so each album or date title
                                // starts its own row; other items take one cell, and lookup errors
                                // fall back to one cell.
                                if (imageAdapter.getItemViewType(position) == headerType) {
                                    return 3;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                            }
                            return 1;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no images, the grid is hidden and the empty-state text is shown.
                imagesList.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.nothing_to_show)).setVisibility(View.VISIBLE);
            }

            AppState.loadCount++;
        }
    }

    /**
     * Scrolls to the first item after the header numbered index_in_sections, counting from 0,
     * within allImages. Example: with headers at 0 and 5, index 1 sets searchFor to 2; the header
     * at 5 makes counter 2, and at i 6 the grid jumps there. Positions come from allImages, so
     * they match the grid only while it shows that list; an index past the last header scrolls
     * nowhere.
     */
    public void scrollToSection(int index_in_sections) {
        int counter = 0;
        int searchFor = index_in_sections + 1;
        for (int i = 0; i < allImages.size(); i++) {
            if (counter != searchFor) {
                if (allImages.get(i).isHeader()) {
                    counter++;
                }
            } else {
                if (i < allImages.size()) {
                    // jump to that position now just a little off but visible below header
                    gridManager.scrollToPositionWithOffset(i, DensityUtils.dpToPx(getContext(), 35));
                }
                break;
            }
        }
    }

    /**
     * Restores the album-grouped list and clears folderOpen; before the first load has finished
     * there is no adapter and nothing happens.
     */
    public void refresh() {
        try {
            if (imageAdapter != null) {
                imageAdapter.updateList(allImages, true, -1);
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
}
