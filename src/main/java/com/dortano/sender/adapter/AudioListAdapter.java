/*
 * Drives a RecyclerView of audio tracks in one of three arrangements: one row per folder header,
 * each track under its folder header, or the sorted tracks under one header per first letter.
 * Lists and row state are static and shared by every instance; selectionStates holds a checked
 * flag per row of currentList by index, positionByPath maps a path back to its row, and both are
 * rebuilt whenever currentList is replaced. Taps add or remove entries in AppState.selectedFiles,
 * post "+s" or "-s" plus the path on the bus, then recompute the affected header's check. Bus
 * strings arrive in unCheckItem; updateList switches arrangement and restores checks.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dortano.sender.R;
import com.dortano.sender.model.MediaItem;
import com.dortano.sender.model.SelectState;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.fragments.AudioFragment;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.dortano.sender.utils.ItemNameComparator;
import com.dortano.sender.utils.RecyclerViewFastScroller;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Also feeds the fast scroller's bubble letter through getBubbleText, reading the same currentList
 * the rows are bound from.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * Used for Glide loads, file-size formatting, FileProvider URIs and the URI permission grant.
     */
    Context context;
    /**
     * Rows being shown; every position the adapter hands out indexes this list, selectionStates
     * and the values of positionByPath.
     */
    public static List<MediaItem> currentList = new ArrayList<>();
    /**
     * The dataset as given, each header followed by its tracks; checkItemGroup and
     * syncFolderSelection find a folder's tracks by scanning it from one header to the next.
     */
    public static List<MediaItem> fullList = new ArrayList<>();
    /**
     * Only the non-header items of the dataset, sorted with ItemNameComparator; buildSectionIndex
     * groups these by first letter.
     */
    public static List<MediaItem> sortedTracks = new ArrayList<>();
    /**
     * Letter headers each followed by their tracks; built by buildSectionIndex and reused while
     * non-empty.
     */
    public static List<MediaItem> alphabeticalList = new ArrayList<>();
    /**
     * Only the header entries of the dataset, in dataset order; the rows of the folder view and
     * the list updateList falls back to when given null.
     */
    public static List<MediaItem> folderHeaders = new ArrayList<>();
    /**
     * One flag per row of currentList, at the same index; rows are bound and toggled by reading it
     * with the adapter position, so its size must match currentList.
     */
    private static List<SelectState> selectionStates = new ArrayList<>();
    /**
     * Maps each row's path to its row, compared exactly, unlike the case-insensitive matching
     * against AppState.selectedFiles; when two rows share a path the later row wins.
     */
    private static HashMap<String, Integer> positionByPath = new HashMap<>();
    /**
     * Told when a folder is opened and asked to scroll to a section.
     */
    AudioFragment listener;


    /**
     * True when headers in currentList mark off groups of tracks: only then do selectFolderRange
     * and setFolderChildren act, and the bubble then shows letters only at header rows.
     */
    private static boolean sectionByTitle = true;
    /**
     * True for the folder view: header rows bind the folder layout, track rows are not bound, and
     * syncFolderSelection clears all flags before recomputing.
     */
    private static boolean folderMode = true;
    /**
     * View types returned by getItemViewType; onCreateViewHolder picks the layout by them.
     */
    private final int headerViewType = 0;
    private final int itemViewType = 1;
    private ArrayList<String> recentPaths = new ArrayList<>();
    /**
     * Loaded once per adapter from the app's assets and applied to the text views at bind time.
     */
    Typeface typeface;


    /**
     * All lists and state fields are static, so a new adapter replaces the lists and selection of
     * any earlier instance. It starts in folder mode, with the A-Z list to be built anew.
     */
    public AudioListAdapter(List<MediaItem> dataset, Context context, AudioFragment listener) {
        // While sectionByTitle is true here, each folder row's bubble is the first letter of its
        // section title; updateList sets both flags again on every switch.
        folderMode = true;
        sectionByTitle = true;
        alphabeticalList.clear();
        // currentList and fullList start as the very dataset object, not copies, so they are the
        // same list until one is reassigned.
        currentList = dataset;
        this.context = context;
        this.listener = listener;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        BusHolder.getBus().register(this);

        fullList = dataset;
        try {
            // Cleared first because the static list may still hold an earlier adapter's tracks.
            sortedTracks.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (MediaItem item : fullList) {
            if (!item.isHeader()) {
                sortedTracks.add(item);
            }
        }
        try {
            // Sorting sortedTracks leaves fullList in dataset order, since they are separate
            // lists.
            Collections.sort(sortedTracks, new ItemNameComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (dataset.size() > 0) {
                // folderHeaders receives only the header entries of dataset. When there are any,
                // the adapter starts out showing just those headers.
                if (folderHeaders.size() > 0) {
                    folderHeaders.clear();
                }
                for (MediaItem item : dataset) {
                    if (item.isHeader()) {
                        folderHeaders.add(item);
                    }
                }
                // Without any header in the dataset, currentList stays the full dataset.
                if (folderHeaders.size() > 0) {
                    currentList = folderHeaders;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectionStates.clear();
            positionByPath.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: a dataset [header A, a1, a2, header B, b1] leaves currentList as [header A,
        // header B], with two unchecked flags and the two header paths mapped to 0 and 1.
        for (int i = 0; i < currentList.size(); i++) {
            selectionStates.add(new SelectState(i, false));
            positionByPath.put(currentList.get(i).getPath(),i);
        }
    }

    /**
     * Returns the upper-cased first character of a row's text: with sectionByTitle true only a
     * header row has text, its section title, so track rows return an empty string; otherwise the
     * row's title is used, so a title "intro" gives "I".
     */
    @Override
    public String getBubbleText(int position) {
        String text = "";
        if (sectionByTitle) {
            if (currentList.get(position).isHeader()) {
                text = currentList.get(position).getSectionTitle();
            }
        } else {
            text = currentList.get(position).getTitle();
        }
        // A null or empty text gives no letter.
        if (text != null && !TextUtils.isEmpty(text)) {
            return "" + text.toUpperCase().charAt(0);
        }
        return "";
    }

    /**
     * Header rows get the header layout, all other rows the track layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (currentList.get(position).isHeader()) {
            return headerViewType;
        } else {
            return itemViewType;
        }
    }

    /**
     * The header layout contains both the plain section header and the folder row; binding decides
     * which one shows.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == headerViewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_header, parent, false);
            return new HeaderViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_adapter_audio, parent, false);

        return new AudioViewHolder(v);
    }

    /**
     * Binds from selectionStates and currentList at the same position, so both must cover it. The
     * click listeners keep the position from this bind and update the icon through the captured
     * holder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final SelectState selectState = selectionStates.get(position);

        final MediaItem mediaItem = currentList.get(position);

        // In the folder view only header rows are filled in; a track row's holder is left
        // untouched.
        if (folderMode) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder hv = (HeaderViewHolder) holder;
                hv.headerCard.setVisibility(View.GONE);
                hv.folderHeaderLayout.setVisibility(View.VISIBLE);
                hv.folderName.setText(mediaItem.getSectionTitle());
                hv.folderName.setTypeface(typeface);
                // The folder icon is a fixed drawable loaded through Glide at 100 by 100 pixels.
                Glide.with(context).load(R.drawable.ic_music_white).apply(new RequestOptions().override(100, 100)).into(hv.folderIcon);
                if (selectState.getSelected()) {
                    hv.checkAllFolder.setImageResource(R.drawable.icon_selected);
                } else {
                    hv.checkAllFolder.setImageResource(R.drawable.empty_circle);
                }
                // Toggles this folder's flag and, through checkItemGroup, adds or removes every
                // track of the matching section in fullList, setting the icon directly without
                // waiting for a rebind.
                hv.checkAllFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            checkItemGroup(position, false);
                            ((HeaderViewHolder) holder).checkAllFolder.setImageResource(R.drawable.empty_circle);
                        } else {
                            selectionStates.get(position).setSelected(true);
                            checkItemGroup(position, true);
                            ((HeaderViewHolder) holder).checkAllFolder.setImageResource(R.drawable.icon_selected);
                        }
                    }
                });
                // Opens the folder: updateList switches to fullList grouped by section with this
                // position as the section to scroll to, then the fragment is told a folder is
                // open.
                hv.folderName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateList(fullList, false, position);
                        listener.setFolderOpen(true);
                    }
                });
                hv.folderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateList(fullList, false, position);
                        listener.setFolderOpen(true);
                    }
                });
            }
        } else {
            // Grouped views show the plain header card with its section title, whether that is a
            // folder name or a letter.
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder hv = (HeaderViewHolder) holder;
                hv.headerCard.setVisibility(View.VISIBLE);
                hv.folderHeaderLayout.setVisibility(View.GONE);
                hv.headerText.setText(mediaItem.getSectionTitle());
                hv.headerText.setTypeface(typeface);
                if (selectState.getSelected()) {
                    hv.checkAll.setImageResource(R.drawable.icon_selected);
                } else {
                    hv.checkAll.setImageResource(R.drawable.empty_circle);
                }
                // Toggles the header and, through setFolderChildren, every track row below it up
                // to the next header.
                hv.checkAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            setFolderChildren(position, false);
                            ((HeaderViewHolder) holder).checkAll.setImageResource(R.drawable.empty_circle);
                        } else {
                            selectionStates.get(position).setSelected(true);
                            setFolderChildren(position, true);
                            ((HeaderViewHolder) holder).checkAll.setImageResource(R.drawable.icon_selected);
                        }
                    }
                });
            } else {

                // Track rows show their own flag, title, size and duration.
                if (selectState.getSelected()) {
                    ((AudioViewHolder) holder).selectedIcon.setImageResource(R.drawable.icon_selected);
                } else {
                    ((AudioViewHolder) holder).selectedIcon.setImageResource(R.drawable.empty_circle);
                }

                ((AudioViewHolder) holder).nameText.setTypeface(typeface);
                ((AudioViewHolder) holder).nameText.setText(mediaItem.getTitle());
                ((AudioViewHolder) holder).sizeText.setTypeface(typeface);
                ((AudioViewHolder) holder).durationText.setTypeface(typeface);

                String sizeString;
                String durationString;

                // If formatting throws, the remaining text views are not set on this bind.
                try {
                    sizeString = Formatter.formatFileSize(context, mediaItem.getSize());
                    ((AudioViewHolder) holder).sizeText.setText(sizeString);


                    if (mediaItem.getDuration() > 0) {
                        // The duration is in milliseconds and formatElapsedTime expects seconds,
                        // so 185000 gives "3:05". A zero or negative duration shows no text.
                        durationString = DateUtils.formatElapsedTime(mediaItem.getDuration() / 1000);
                        ((AudioViewHolder) holder).durationText.setText(durationString);
                    } else {
                        ((AudioViewHolder) holder).durationText.setText("");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((AudioViewHolder) holder).rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isInList = false;
                        // Deselecting removes every AppState entry whose path matches this row,
                        // ignoring case, and posts "-s" plus that path for each; i-- makes the
                        // loop look again at the element that moved into the removed slot.
                        if (selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            ((AudioViewHolder) holder).selectedIcon.setImageResource(R.drawable.empty_circle);
                            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                                if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(currentList.get(position).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(i).getPath());
                                    AppState.selectedFiles.remove(i);
                                    i--;
                                }
                                if (AppState.selectedFiles.size() == 0) {
                                    break;
                                }
                            }
                        } else {
                            selectionStates.get(position).setSelected(true);
                            ((AudioViewHolder) holder).selectedIcon.setImageResource(R.drawable.icon_selected);
                            // No second entry is added when AppState.selectedFiles already holds
                            // this path, compared case-insensitively.
                            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                                if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(currentList.get(position).getPath())) {
                                    isInList = true;
                                    break;
                                }
                            }
                            if (!isInList) {
                                Uri fileURI;
                                // Above SDK 23 the file is handed out as a content URI from the
                                // app's FileProvider authority, with read and write grants; older
                                // versions use a plain file URI.
                                if (android.os.Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(currentList.get(position).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileURI = Uri.fromFile(new File(currentList.get(position).getPath()));
                                }
                                // The id prefix 'u' is what restoreSelection and
                                // syncFolderSelection filter on to find this adapter's entries in
                                // AppState.selectedFiles. The number after it is the row in
                                // currentList.
                                SelectedFile selectedFile = new SelectedFile("u" + position, false, fileURI, "", currentList.get(position).getPath(), currentList.get(position).getTitle());
                                AppState.selectedFiles.add(selectedFile);
                                // The add is announced on the bus only when the path is non-null.
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }
                            }
                        }
                        // Runs after both branches so the row's header is rechecked: it ends up
                        // checked only when every track between it and the next header is checked.
                        // Nothing happens outside the grouped views.
                        selectFolderRange(position);
                    }
                });
            }
        }

    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }

    /**
     * Called by the bus for every String posted while this adapter is registered, which the
     * constructor does. It accepts three forms: a key starting with 'u' that carries a path after
     * '|', the word "reset", and JSON with id, act and path fields. It changes only row flags and
     * header checks; AppState.selectedFiles is not touched here.
     */
    @Subscribe
    public void unCheckItem(String key) {
        String act = "", path="";
        // JSON is tried first; a string that is not a JSON object throws and leaves act and path
        // empty, so the "+s" and "-s" strings this adapter posts change nothing here.
        try {
            if (key != null) {
                JSONObject json = new JSONObject(key);
                // act and path are read only when the id starts with 'u'; for other ids act stays
                // empty and the event is ignored, and a missing or empty id throws and is caught
                // the same way.
                if ((json.getString("id").charAt(0)) == 'u') {
                    try {
                        act = json.getString("act");
                        path = json.getString("path");
                    } catch (Exception e) {
                        // fields are optional
                    }
                }
            }
        } catch (Exception e) {
            // not a JSON event
        }
        // The path is everything after the first '|': "u3|/music/a.mp3" gives "/music/a.mp3", and
        // with no '|' indexOf returns -1 so the whole key is looked up.
        if (key.charAt(0) == 'u') {
            if (!folderMode) {
                String filepath = key.substring(key.indexOf('|') + 1, key.length());
                // A path with no row in currentList, compared exactly, is ignored.
                if (positionByPath.containsKey(filepath)) {
                    int position = positionByPath.get(filepath);
                    selectionStates.get(position).setSelected(false);
                    selectFolderRange(position);
                    notifyDataSetChanged();
                }
            } else {
                // The folder view has no track rows to uncheck, so the folder checks are
                // recomputed from AppState.selectedFiles instead.
                syncFolderSelection();
            }
        } else if (key.equalsIgnoreCase("reset")) {
            // Every flag is rebuilt as unchecked, headers included; positionByPath is kept, as
            // currentList is unchanged.
            selectionStates.clear();
            for (int i = 0; i < currentList.size(); i++) {
                selectionStates.add(new SelectState(i, false));
            }
            notifyDataSetChanged();
        } else {
            if (act != null && !TextUtils.isEmpty(act)) {
                // act "+" checks the row for path and "-" unchecks it, each followed by a recheck
                // of its header; other act values do nothing.
                if (act.equalsIgnoreCase("+")) {
                    if (!folderMode) {
                        if (positionByPath.containsKey(path)) {
                            int position = positionByPath.get(path);
                            selectionStates.get(position).setSelected(true);
                            selectFolderRange(position);
                            notifyDataSetChanged();
                        }
                    } else {
                        syncFolderSelection();
                    }
                } else if (act.equalsIgnoreCase("-")) {
                    if (!folderMode) {
                        if (path != null && !TextUtils.isEmpty(path)) {
                            if (positionByPath.containsKey(path)) {
                                int position = positionByPath.get(path);
                                selectionStates.get(position).setSelected(false);
                                selectFolderRange(position);
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        syncFolderSelection();
                    }
                }
            }
        }
    }


    /**
     * Sets a header's tracks to status and brings AppState.selectedFiles in line: each row after
     * position up to the next header, or the end, is flagged, then added if its path is not
     * already present, or removed with every matching entry. Example: rows [header, t1, t2,
     * header] with position 0 touch t1 and t2 only.
     */
    private void setFolderChildren(int position, boolean status) {
        try {
            // Only grouped views have header rows with tracks beneath them in currentList.
            if (sectionByTitle) {
                int size = selectionStates.size();
                for (int i = position + 1; i < size; i++) {
                    if (currentList.get(i).isHeader()) {
                        break;
                    } else {
                        selectionStates.get(i).setSelected(status);
                        boolean isInList = false;
                        if (status) {
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(currentList.get(i).getPath())) {
                                    isInList = true;
                                    break;
                                }
                            }
                            if (!isInList) {
                                Uri fileURI;
                                if (android.os.Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(currentList.get(i).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileURI = Uri.fromFile(new File(currentList.get(i).getPath()));
                                }
                                // The number after 'u' is the track's row in currentList.
                                SelectedFile selectedFile = new SelectedFile("u" + i, false, fileURI, "", currentList.get(i).getPath(), currentList.get(i).getTitle());
                                AppState.selectedFiles.add(selectedFile);
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }
                            }
                        } else {
                            // Removal keeps going after a match, j-- rechecking the slot the next
                            // entry moved into, so every entry for the path goes.
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(currentList.get(i).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                                    AppState.selectedFiles.remove(j);
                                    j--;
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isFolderSource true shows list as the folder view, with sectionByTitle false. Otherwise
     * fullList is shown, grouped by section title. A source of 0 or more is the section to scroll
     * to, and it replaces currentList with list. A source of -2 regroups sortedTracks
     * alphabetically. Any other negative source only switches the list.
     */
    public void updateList(List<MediaItem> list, boolean isFolderSource, int source) {
        folderMode = isFolderSource;
        try {
            // A null list falls back to the folder headers.
            if (list == null) {
                list = folderHeaders;
            }
            // The folder arrangement shows list itself; a grouped arrangement starts from fullList
            // with header-delimited groups.
            if (isFolderSource) {
                sectionByTitle = false;
                currentList = list;
            } else {
                if (!isFolderSource) {
                    currentList = fullList;
                    sectionByTitle = true;
                }
            }
            // A source of 0 or more replaces currentList with list in either arrangement, so the
            // folder-row tap passes fullList here; scrollToSection runs before the flags below are
            // rebuilt.
            if (source >= 0) {
                currentList = list;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.scrollToSection(source);
                }
            }
            if (!isFolderSource) {
                // buildSectionIndex replaces currentList with the letter groups, so the flags
                // below are built for that list.
                if (source == -2) {
                    sectionByTitle = true;
                    buildSectionIndex(sortedTracks);
                }
            }
            // Rebuilding flags and the path index for whatever currentList ended up as keeps them
            // aligned row for row.
            try {
                selectionStates.clear();
                positionByPath.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < currentList.size(); i++) {
                selectionStates.add(new SelectState(i, false));
                positionByPath.put(currentList.get(i).getPath(),i);
            }

            notifyDataSetChanged();

            // Reapplies checks from AppState.selectedFiles; this only acts outside the folder
            // view.
            restoreSelection();

            // Header checks are then derived: grouped views walk checked tracks with
            // refreshSelection(3), the folder view recomputes folder checks with
            // refreshSelection(2). Example: opening a folder with source 2 reaches only
            // refreshSelection(3).
            if (source >= 0) {
                refreshSelection(3);
            }
            if (isFolderSource) {
                refreshSelection(2);
            }
            if (!isFolderSource) {
                if (source == -2) {
                    refreshSelection(3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds both header forms from one layout: the plain card with title and check-all icon, and
     * the folder row with icon, name and its own check icon.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText, folderName;
        public ImageView checkAll, checkAllFolder, folderIcon;
        public CardView headerCard;
        public RelativeLayout folderHeaderLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerCard = (CardView) itemView.findViewById(R.id.plain_header_layout);
            headerText = (TextView) itemView.findViewById(R.id.tv_header);
            checkAll = (ImageView) itemView.findViewById(R.id.header_check_all);

            folderHeaderLayout = (RelativeLayout) itemView.findViewById(R.id.folder_header_layout);
            checkAllFolder = (ImageView) itemView.findViewById(R.id.header_check_all_folder);
            folderIcon = (ImageView) itemView.findViewById(R.id.iv_folder_header);
            folderName = (TextView) itemView.findViewById(R.id.tv_folder_name);
        }
    }

    /**
     * Adds or removes every track of a folder's section in fullList for a folder-row tap. It finds
     * the header in fullList whose section title matches the tapped row's, ignoring case, and
     * works on the tracks up to the next header or the end of the list. Flags in selectionStates
     * are not changed for these tracks, since they are not rows of the folder view.
     */
    public void checkItemGroup(int position, boolean check) {
        try {
            // Does nothing outside the folder view.
            if (folderMode) {
                MediaItem header = currentList.get(position);
                String headerText = header.getSectionTitle();
                int startPosition = -1;
                int finishPosition = -1;
                int drawPosition = -1;
                // startPosition is the matching header, drawPosition the last track seen after it,
                // finishPosition the next header; reaching the last index without a next header
                // sets finishPosition to the last track.
                for (int i = 0; i < fullList.size(); i++) {
                    if (fullList.get(i).isHeader() && fullList.get(i).getSectionTitle().equalsIgnoreCase(headerText)) {
                        startPosition = i;
                    }
                    if (startPosition > -1) {
                        if (i > startPosition) {
                            if (fullList.get(i).isHeader()) {
                                finishPosition = i;
                                break;
                            } else {
                                drawPosition = i;
                            }
                        }
                    }
                    if (i == fullList.size() - 1) {
                        finishPosition = drawPosition;
                    }
                }
                // the range is extended by one only when it stops at the last entry
                int endPosition = finishPosition + 1;
                // Example: fullList [H0, a1, a2, H3, b4, b5]. Tapping H3's folder gives start 3
                // and finish 5, end becomes 6, the list size, so tracks 4 and 5 are covered.
                // Tapping H0's folder gives finish 3, end 4 is not the size and drops back to 3,
                // covering tracks 1 and 2.
                if (endPosition != fullList.size()) {
                    endPosition = finishPosition;
                }
                // No matching header, or a matching header last in fullList with no tracks, leaves
                // end at -1, so nothing changes.
                if (startPosition > -1 && endPosition > -1) {

                    for (int i = startPosition + 1; i < endPosition; i++) {
                        if (check) {
                            boolean isInList = false;
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(fullList.get(i).getPath())) {
                                    isInList = true;
                                    break;
                                }
                            }
                            if (!isInList) {
                                Uri fileURI;
                                if (android.os.Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(fullList.get(i).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileURI = Uri.fromFile(new File(fullList.get(i).getPath()));
                                }
                                // The number after 'u' here is the track's index in fullList, not
                                // a row of the folder view.
                                SelectedFile selectedFile = new SelectedFile("u" + i, false, fileURI, "", fullList.get(i).getPath(), fullList.get(i).getTitle());
                                AppState.selectedFiles.add(selectedFile);
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }
                            }

                        } else {
                            // Removal stops at the first matching entry, so one entry per track is
                            // removed.
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(fullList.get(i).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                                    AppState.selectedFiles.remove(j);
                                    break;
                                }
                                if (AppState.selectedFiles.size() == 0) {
                                    break;
                                }
                            }
                        }
                    }
                    // One redraw after the whole range.
                    notifyDataSetChanged();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views of one track row: title, size, duration, check icon and the clickable row layout.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, sizeText, durationText;
        ImageView selectedIcon, thumbnail;
        RelativeLayout rowLayout;

        public AudioViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvname_cv_audio);
            sizeText = (TextView) itemView.findViewById(R.id.tvsize_cv_audio);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_audio);
            selectedIcon = (ImageView) itemView.findViewById(R.id.frag_audio_iv_selected);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_cv_audio_adapter);
            durationText = (TextView) itemView.findViewById(R.id.tv_duration_audio_adapter);
        }
    }

    /**
     * Only in the non-folder view, marks every row whose path matches, case-insensitively, a 'u'
     * entry in AppState.selectedFiles. The work grows with entries times rows.
     */
    public void restoreSelection() {
        try {
            if (!folderMode) {
                // Only entries whose id starts with 'u' are matched, the prefix this adapter gives
                // its own entries.
                List<SelectedFile> fileList = new ArrayList<>();
                if (AppState.selectedFiles != null) {
                    if (AppState.selectedFiles.size() > 0) {
                        for (SelectedFile f : AppState.selectedFiles) {
                            if (f.getId().charAt(0) == 'u') {
                                fileList.add(f);
                            }
                        }
                    }
                }
                if (fileList.size() > 0) {
                    for (int i = 0; i < fileList.size(); i++) {
                        // Each matching row is flagged and redrawn on its own; flags are only set
                        // here, never cleared.
                        for (int j = 0; j < currentList.size(); j++) {
                            if (fileList.get(i).getPath().equalsIgnoreCase(currentList.get(j).getPath())) {
                                selectionStates.get(j).setSelected(true);
                                notifyItemChanged(j);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes header checks. Source 2 derives folder checks from AppState.selectedFiles; source
     * 3 walks the rows and, at each checked one, rechecks its group's header through
     * selectFolderRange, then jumps to the group's end; other values do nothing.
     */
    public void refreshSelection(int source) {
        if (source == 2) {
            syncFolderSelection();
        } else if (source == 3) {
            for (int i = 0; i < selectionStates.size(); i++) {
                if (selectionStates.get(i).getSelected()) {
                    // Example: header 0, tracks 1 to 3 and header 4 with track 2 checked: the call
                    // returns 4, i becomes 4 and the loop's i++ moves on to 5, so the rest of that
                    // group and the next header row are skipped.
                    int j = selectFolderRange(i);
                    if (j > 0) {
                        i = j;
                    }
                }
            }
        }
    }

    /**
     * Sets each folder header in currentList to checked when every item of its section in fullList
     * has its path among the 'u' entries of AppState.selectedFiles. In folder mode, with no such
     * entries, every folder shows unchecked.
     */
    public void syncFolderSelection() {
        try {
            // The folder view starts from all flags cleared; grouped views keep their flags, and
            // below only folder-view rows are ever cleared.
            if (folderMode) {
                for (SelectState state : selectionStates) {
                    state.setSelected(false);
                }
                notifyDataSetChanged();
            }
            if (AppState.selectedFiles.size() > 0) {
                // The set keeps exact paths, so matching here is case-sensitive, unlike the
                // equalsIgnoreCase tests elsewhere.
                Set<String> set = new HashSet<>();
                for (SelectedFile f : AppState.selectedFiles) {
                    if (f.getId().charAt(0) == 'u') {
                        set.add(f.getPath());
                    }
                }
                if (set.size() > 0) {
                    String header = "";
                    // checked is true while every track so far in the current section is in the
                    // set; isInAppState turns true at the first missing track and stops further
                    // tests for that section.
                    boolean isInAppState = false;
                    boolean checked = false;
                    // Example: fullList [header A, a1, a2, header B, b1] with a1 and a2 selected:
                    // a1 and a2 set checked, header B marks the row titled A, then b1 is missing
                    // and, in the folder view, B is cleared, and the last index leaves B cleared.
                    for (int i = 0; i < fullList.size(); i++) {
                        if (fullList.get(i).isHeader()) {
                            String nextHeader;
                            if (i == 0) {//new header, first item
                                header = fullList.get(i).getSectionTitle();
                                nextHeader = header;
                            } else {
                                nextHeader = fullList.get(i).getSectionTitle();
                            }
                            // mark the previous section when all its items were found
                            if (checked == true) {
                                // The first row of currentList whose section title matches the
                                // finished section gets the flag; checked is reset only when such
                                // a row is found.
                                for (int j = 0; j < currentList.size(); j++) {
                                    if (currentList.get(j).getSectionTitle().equalsIgnoreCase(header)) {
                                        selectionStates.get(j).setSelected(true);
                                        notifyDataSetChanged();
                                        checked = false;
                                        break;
                                    }
                                }
                            }
                            header = nextHeader;
                            isInAppState = false;
                        } else {//normal item
                            if (isInAppState == false) {
                                if (set.contains(fullList.get(i).getPath())) {
                                    checked = true;
                                } else {
                                    // In the folder view a missing track clears the section's
                                    // folder row at once.
                                    if (folderMode == true) {
                                        for (int j = 0; j < currentList.size(); j++) {
                                            if (currentList.get(j).isHeader() && currentList.get(j).getSectionTitle().equalsIgnoreCase(header)) {
                                                selectionStates.get(j).setSelected(false);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                    checked = false;
                                    isInAppState = true;
                                }
                            }
                        }
                        // The final section has no following header, so the last index closes it
                        // the same way.
                        if (i == fullList.size() - 1) { //last item
                            if (checked == true) {
                                for (int j = 0; j < currentList.size(); j++) {
                                    if (currentList.get(j).getSectionTitle().equalsIgnoreCase(header)) {
                                        selectionStates.get(j).setSelected(true);
                                        notifyDataSetChanged();
                                        break;
                                    }
                                }
                            } else {
                                if (checked == false && folderMode == true) {
                                    for (int j = 0; j < currentList.size(); j++) {
                                        if (currentList.get(j).isHeader() && currentList.get(j).getSectionTitle().equalsIgnoreCase(header)) {
                                            selectionStates.get(j).setSelected(false);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rechecks the header above position: it is set checked only when every track between it and
     * the next header, or the list end, is checked. Returns the index of that next header, or the
     * list size, so callers can skip the group; returns -1 outside grouped views.
     */
    private int selectFolderRange(int position) {
        int groupPosition = -1;
        int endPosition = -1;
        try {
            if (sectionByTitle == true) {
                // Walks up to the nearest header at or above position.
                for (int i = position; i >= 0; i--) {
                    if (currentList.get(i).isHeader()) {
                        groupPosition = i;
                        break;
                    }
                }
                // Walks down until a header or the end: for rows [H0, t1, t2, t3] and position 2,
                // endPosition becomes 3, then 4, and i reaching the size of 4 stops the loop. A
                // header at position itself gives endPosition equal to position.
                for (int i = position; i >= position; i++) {
                    if (i < selectionStates.size()) {
                        if (currentList.get(i).isHeader()) {
                            endPosition = i;
                            break;
                        }
                    } else {
                        break;
                    }
                    endPosition = i + 1;
                }
                if (groupPosition >= 0 && endPosition >= 0) {
                    boolean isChecked = false;
                    // An empty range, such as a header with no tracks or position being the header
                    // itself, leaves isChecked false and clears the header.
                    for (int i = groupPosition + 1; i < endPosition; i++) {
                        if (selectionStates.get(i).getSelected()) {
                            isChecked = true;
                        } else {
                            isChecked = false;
                            break;
                        }
                    }
                    selectionStates.get(groupPosition).setSelected(isChecked);
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return endPosition;
    }

    /**
     * Groups listAll under one header per first letter and shows that list. A non-empty
     * alphabeticalList is reused without being rebuilt.
     */
    private void buildSectionIndex(final List<MediaItem> listAll) {
        try {
            if (alphabeticalList != null) {
                if (alphabeticalList.size() > 0) {
                    currentList = alphabeticalList;
                } else {
                    // Plain String order, so "#" sorts before every letter and its group comes
                    // first.
                    TreeSet<String> result = new TreeSet<String>(new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareStrings((String) lhs, (String) rhs);
                        }

                        public int compareStrings(String str1, String str2) {
                            return str1.compareTo(str2);
                        }
                    });


                    // A title's upper-cased first character picks its letter; anything outside A
                    // to Z, digits included, goes under "#". Example: "intro" gives "I" and "123
                    // test" gives "#". Tracks with empty or null titles get no group.
                    for (MediaItem item : listAll) {
                        if (item.getTitle() != null && !TextUtils.isEmpty(item.getTitle())) {
                            char firstChar = item.getTitle().toUpperCase().charAt(0);
                            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains("" + firstChar)) {
                                result.add("" + firstChar);
                            } else {
                                result.add("#");
                            }
                        }
                    }
                    if (result.size() > 0) {
                        alphabeticalList.clear();
                        for (String s : result) {
                            // Each letter gets a new header item built from the letter, followed
                            // by the tracks whose titles fall under it, in listAll order.
                            MediaItem header = new MediaItem(true, s, null, null, 0L, 0L, null);
                            alphabeticalList.add(header);
                            // Each letter scans the whole list, as "#" titles can sort on either
                            // side of the letters.
                            for (int i = 0; i < listAll.size(); i++) {
                                // Tracks without a title have no letter, as above.
                                if (TextUtils.isEmpty(listAll.get(i).getTitle())) {
                                    continue;
                                }
                                String headerText = "" + listAll.get(i).getTitle().toUpperCase().charAt(0);
                                if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(headerText) && s == "#") {
                                    alphabeticalList.add(listAll.get(i));
                                }

                                if (s.equalsIgnoreCase(headerText)) {
                                    alphabeticalList.add(listAll.get(i));
                                }
                            }
                        }
                    }
                    // When nothing was grouped, currentList is left as it was.
                    if (alphabeticalList.size() > 0) {
                        currentList = alphabeticalList;
                    }
                }
            }
            // Redraws in every case, including when the cached list is reused.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
