/*
 * Shows video items in a RecyclerView either as folder tiles, one header row per folder, or as a
 * list of header rows each followed by its videos, and keeps the row check marks in step with the
 * shared selection in AppState.selectedFiles. All row state is static: displayedItems names the
 * rows on screen, selectionStates holds one ToggleState per row at the same index, and
 * pathToPosition maps each row's path to its index. Binding indexes displayedItems and
 * selectionStates by the same position, so selectionStates must be rebuilt whenever displayedItems
 * changes. Taps add or remove SelectedFile entries and announce them on the Otto bus as "+s" or
 * "-s" plus the path, while unCheckItem takes String events from the bus and updates the checks.
 * Header checks are derived from their videos: findGroupEnd does this for one group of the list,
 * and restoreCheckState does it for every folder from the selected paths.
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
import com.crashlytics.android.Crashlytics;
import com.dortano.sender.R;
import com.dortano.sender.fragments.SearchFragment;
import com.dortano.sender.fragments.VideoFragment;
import com.dortano.sender.model.MediaItem;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.model.ToggleState;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves two view types from one list; the row fields are static, so a new adapter or a bus event
 * changes what every instance sees.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows on screen: folderHeaders in tile view, allItems in list view, or a list handed to
     * showList. Every index held by selectionStates, pathToPosition and the SelectedFile ids
     * refers to this list.
     */
    public static List<MediaItem> displayedItems = new ArrayList<>();
    /**
     * Full sequence of headers and videos given to the constructor; setGroupChecked and
     * restoreCheckState read a folder as a header plus the items after it, up to the next header.
     */
    public static List<MediaItem> allItems = new ArrayList<>();
    /**
     * Header items taken from allItems in order, used as the tile rows; only ever cleared and
     * refilled, never reassigned.
     */
    public static List<MediaItem> folderHeaders = new ArrayList<MediaItem>();
    /**
     * One check state per row of displayedItems at the same index; on a header row it is the
     * folder's or group's check mark.
     */
    private static List<ToggleState> selectionStates = new ArrayList<ToggleState>();
    /**
     * Used to find a row from the path in a bus message; with duplicate paths the later row wins,
     * since put replaces the value.
     */
    private static HashMap<String, Integer> pathToPosition = new HashMap<>();
    /**
     * When true, setRangeChecked and findGroupEnd act; when false both do nothing, and
     * findGroupEnd returns -1.
     */
    private static boolean folderMode = true;
    /**
     * True for the folder-tile view, false for the list with header cards and video rows; it picks
     * both the bind path and how bus messages are applied.
     */
    private static boolean flatView = true;
    Context context;
    VideoFragment listener;
    Typeface typeface;
    /**
     * Returned by getItemViewType and compared in onCreateViewHolder to pick the layout.
     */
    private final int headerViewType = 0;
    private final int videoViewType = 1;

    /**
     * Keeps the full item list, shows its folder headers as tiles and registers on the bus. With
     * an empty list, or one without headers, displayedItems keeps whatever list it held before.
     */
    public VideoAdapter(List<MediaItem> videos, Context context, VideoFragment videoFragment) {
        this.context = context;
        // Loaded once per adapter and applied to every text view at bind time.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        // From here on, every String posted on the bus reaches unCheckItem.
        BusHolder.getBus().register(this);
        // The caller's list object itself is kept, not a copy.
        allItems = videos;
        listener = videoFragment;
        // A new adapter starts on the folder tiles, whatever an earlier screen left.
        flatView = true;
        try {
            if (videos.size() > 0) {
                // folderHeaders is cleared and refilled in place, so displayedItems, which may
                // point at this same list, sees the new headers.
                if (folderHeaders.size() > 0) {
                    folderHeaders.clear();
                }
                // Headers keep their order from videos, so tile n is the nth header.
                for (MediaItem video : videos) {
                    if (video.isHeader()) {
                        folderHeaders.add(video);
                    }
                }
                if (folderHeaders.size() > 0) {
                    displayedItems = folderHeaders;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The lists are static, so states and paths left by an earlier adapter are dropped
            // here.
            selectionStates.clear();
            pathToPosition.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every row starts unchecked; this constructor restores no checks from AppState.
        for (int i = 0; i < displayedItems.size(); i++) {
            selectionStates.add(new ToggleState(i, false));
            pathToPosition.put(displayedItems.get(i).getPath(), i);
        }
    }


    /**
     * Headers get one layout holding both the folder tile and the plain header card;
     * onBindViewHolder shows one of the two.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.layout_header, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.rv_adapter_videos, parent, false);
        return new VideoViewHolder(view);

    }

    /**
     * Binds by the mode in flatView. In tile view only header holders are filled; in list view
     * headers get a check-all card and videos get a thumbnail, size, duration and a check toggle.
     * Click handlers keep the bind-time position, so they act on the row index the holder had when
     * it was bound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Needs selectionStates to hold at least as many entries as displayedItems, or get throws.
        final ToggleState state = selectionStates.get(position);
        final MediaItem item = displayedItems.get(position);
        if (flatView) {
            if (holder instanceof HeaderViewHolder) {
                final HeaderViewHolder header = ((HeaderViewHolder) holder);
                // The same holder type serves both views, so the card is hidden and the tile shown
                // explicitly on each bind.
                header.headerCard.setVisibility(View.GONE);
                header.folderHeaderLayout.setVisibility(View.VISIBLE);
                header.folderName.setText(item.getSectionTitle());
                header.folderName.setTypeface(typeface);
                // The tile image is loaded from the header item's own path, scaled to 100 by 100
                // pixels.
                Glide.
                        with(context)
                        .load(item.getPath())
                        .apply(new RequestOptions().override(100, 100))
                        .into(header.folderIcon);
                if (state.getSelected()) {
                    header.folderCheckAll.setImageResource(R.drawable.icon_selected);
                } else {
                    header.folderCheckAll.setImageResource(R.drawable.empty_circle);
                }
                header.folderCheckAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the state at tap time rather than the bind-time copy, so a toggle
                        // made after binding, by another tap or a bus message, is seen.
                        if (VideoAdapter.selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            // Adds or removes every video of this folder in
                            // AppState.selectedFiles; the row states of the videos are not
                            // touched.
                            setGroupChecked(position, false);
                            ((HeaderViewHolder) holder).folderCheckAll.setImageResource(R.drawable.empty_circle);

                        } else {
                            selectionStates.get(position).setSelected(true);
                            setGroupChecked(position, true);
                            ((HeaderViewHolder) holder).folderCheckAll.setImageResource(R.drawable.icon_selected);

                        }
                    }
                });
                header.folderName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the folder: switches to the list of allItems and passes this
                        // tile's index to the fragment as the scroll target.
                        showList(allItems, false, position);
                        listener.setFolderOpen(true);
                    }
                });
                header.folderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showList(allItems, false, position);
                        listener.setFolderOpen(true);
                    }
                });
            }
        } else {
            // In list view a header shows the plain card with its section title, and its check-all
            // sets the video rows below it.
            if (holder instanceof HeaderViewHolder) {
                final HeaderViewHolder header = (HeaderViewHolder) holder;
                header.headerCard.setVisibility(View.VISIBLE);
                header.folderHeaderLayout.setVisibility(View.GONE);
                header.headerTitle.setText(item.getSectionTitle());
                header.headerTitle.setTypeface(typeface);

                if (state.getSelected()) {
                    header.headerCheckAll.setImageResource(R.drawable.icon_selected);
                } else {
                    header.headerCheckAll.setImageResource(R.drawable.empty_circle);
                }
                header.headerCheckAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (VideoAdapter.selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            // Walks the rows after this header up to the next header.
                            setRangeChecked(position, false);
                            ((HeaderViewHolder) holder).headerCheckAll.setImageResource(R.drawable.empty_circle);

                        } else {
                            selectionStates.get(position).setSelected(true);
                            setRangeChecked(position, true);
                            ((HeaderViewHolder) holder).headerCheckAll.setImageResource(R.drawable.icon_selected);

                        }
                    }
                });
            } else {
                // Video rows mirror their state as a filled or empty circle.
                if (state.getSelected()) {
                    ((VideoViewHolder) holder).checkIcon.setImageResource(R.drawable.icon_selected);
                } else {
                    ((VideoViewHolder) holder).checkIcon.setImageResource(R.drawable.empty_circle);
                }
                // The old image is cleared first, so a recycled holder does not show another row's
                // thumbnail while Glide loads this one.
                try {
                    ((VideoViewHolder) holder).videoThumb.setImageDrawable(null);
                    Glide.
                            with(context)
                            .load(item.getPath())
                            .apply(new RequestOptions().override(100, 100))
                            .into(((VideoViewHolder) holder).videoThumb);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((VideoViewHolder) holder).nameText.setTypeface(typeface);
                ((VideoViewHolder) holder).sizeText.setTypeface(typeface);
                ((VideoViewHolder) holder).durationText.setTypeface(typeface);
                ((VideoViewHolder) holder).nameText.setText(item.getTitle());
                try {
                    // Formatter takes a byte count and returns a short size string with a unit.
                    String size = Formatter.formatFileSize(context, item.getSize());
                    ((VideoViewHolder) holder).sizeText.setText(size);
                    // The duration is in milliseconds, while formatElapsedTime takes seconds. For
                    // example, 125000 ms becomes 125 s, shown as "02:05". A zero or negative
                    // duration shows no text.
                    if (item.getDuration() > 0) {
                        String duration = DateUtils.formatElapsedTime(item.getDuration() / 1000);
                        ((VideoViewHolder) holder).durationText.setText(duration);
                    } else {
                        ((VideoViewHolder) holder).durationText.setText("");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Reports the failure to Crashlytics as non-fatal; the row keeps whatever
                    // texts were set before the error.
                    Crashlytics.logException(ex);
                }


                ((VideoViewHolder) holder).rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a row flips its state and adds or removes its entry in
                        // AppState.selectedFiles.
                        if (VideoAdapter.selectionStates.get(position).getSelected()) {
                            selectionStates.get(position).setSelected(false);
                            ((VideoViewHolder) holder).checkIcon.setImageResource(R.drawable.empty_circle);
                            // Removes every entry whose path matches this row, ignoring case,
                            // posting "-s" and the path for each. After a removal i steps back, so
                            // the entry that moved into slot i is still examined; the loop stops
                            // once the list is empty.
                            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                                if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(displayedItems.get(position).getPath())) {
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
                            ((VideoViewHolder) holder).checkIcon.setImageResource(R.drawable.icon_selected);
                            Uri fileURI = null;
                            // From API 24 on, a content Uri is built with FileProvider; its
                            // authority string has to match a provider the app declares, or
                            // getUriForFile throws. Older versions use a plain file Uri.
                            if (Build.VERSION.SDK_INT > 23) {
                                fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(VideoAdapter.displayedItems.get(position).getPath()));
                                context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                fileURI = Uri.fromFile(new File(VideoAdapter.displayedItems.get(position).getPath()));
                            }
                            // The id is "v" plus the row index, the same number a "v<index>" bus
                            // message and setRangeChecked use to find this entry.
                            SelectedFile selectedFile = new SelectedFile("v" + position, false, fileURI, "", VideoAdapter.displayedItems.get(position).getPath(), VideoAdapter.displayedItems.get(position).getTitle());
                            AppState.selectedFiles.add(selectedFile);
                            BusHolder.getBus().post("+s" + selectedFile.getPath());
                        }
                        // Re-derives the group header's check from its rows now that this row has
                        // changed.
                        findGroupEnd(position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    /**
     * Handles every String on the bus. Three forms act: "v<row>" unchecks that row, "reset"
     * unchecks all rows, and a JSON object whose id starts with v and whose act is "+" or "-"
     * checks or unchecks the row with that path. In tile view the row and JSON forms only
     * recompute folder checks from AppState. Other strings, such as the "+s" and "-s"
     * announcements this adapter posts, change nothing.
     */
    @Subscribe()
    public void unCheckItem(String item) {
        String id = "";
        String act = "";
        String path = "";
        try {
            if (item != null) {
                // Parsing fails for plain strings, leaving act empty, so only the tests on item
                // itself below can apply.
                JSONObject object = new JSONObject(item);
                id = object.getString("id");
                // act and path are read only for video ids; for any other id act stays empty and
                // nothing happens below.
                if (id.charAt(0) == 'v') {
                    act = object.getString("act");
                    try {
                        path = object.getString("path");
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // not a JSON message for a video; handled as a plain command below
        }
        if (item.charAt(0) == 'v') {
            if (!flatView) {
                // Example: "v12" gives row 12 of displayedItems.
                int pos = Integer.valueOf(item.substring(1, item.length()));
                selectionStates.get(pos).setSelected(false);
                findGroupEnd(pos);
                notifyDataSetChanged();
            } else {
                restoreCheckState();
            }
        } else if (item.equalsIgnoreCase("reset")) {
            // Rebuilds the row states only; AppState.selectedFiles and pathToPosition stay as they
            // are.
            selectionStates.clear();
            for (int i = 0; i < displayedItems.size(); i++) {
                selectionStates.add(new ToggleState(i, false));
            }
            notifyDataSetChanged();
        } else {

            if (act != null && !TextUtils.isEmpty(act)) {
                if (act.equalsIgnoreCase("+")) {
                    if (!flatView) {
                        // A path that is not among the current rows is ignored.
                        if (pathToPosition.containsKey(path)) {
                            int pos = pathToPosition.get(path);
                            selectionStates.get(pos).setSelected(true);
                            findGroupEnd(pos);
                            notifyDataSetChanged();
                        }
                    } else {
                        restoreCheckState();
                    }
                } else if (act.equalsIgnoreCase("-")) {
                    if (!flatView) {
                        if (path != null && !TextUtils.isEmpty(path)) {
                            if (!pathToPosition.containsKey(path)) {
                                return;
                            }
                            int pos = pathToPosition.get(path);
                            selectionStates.get(pos).setSelected(false);
                            findGroupEnd(pos);
                            notifyDataSetChanged();
                        }
                    } else {
                        restoreCheckState();
                    }
                }
            }
        }
    }

    /**
     * Header items get the header layout; every other item gets the video row.
     */
    @Override
    public int getItemViewType(int position) {
        if (displayedItems.get(position).isHeader()) {
            return headerViewType;
        }
        return videoViewType;
    }


    /**
     * Sets every row after a header, up to the next header, to checked or unchecked, and adds or
     * removes AppState entries by the id "v" plus row index. Example: with a header at 0, videos
     * at 1 to 3 and a header at 4, position 0 changes rows 1, 2 and 3 and returns on reaching row
     * 4. Nothing happens unless folderMode is true.
     */
    private void setRangeChecked(int position, boolean checked) {
        try {
            if (folderMode) {
                int i;
                int lastIndex = selectionStates.size();
                for (i = position + 1; i < lastIndex; i++) {
                    if (!displayedItems.get(i).isHeader()) {
                        selectionStates.get(i).setSelected(checked);
                        if (checked) {
                            boolean contains = false;
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                // An entry already holding this row's id is not added a second
                                // time.
                                if (AppState.selectedFiles.get(j).getId().equalsIgnoreCase("v" + i)) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                Uri fileURI = null;
                                if (Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(displayedItems.get(i).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileURI = Uri.fromFile(new File(displayedItems.get(i).getPath()));
                                }
                                SelectedFile selectedFile = new SelectedFile("v" + i, false, fileURI, "", displayedItems.get(i).getPath(), displayedItems.get(i).getTitle());
                                AppState.selectedFiles.add(selectedFile);
                                // The "+s" announcement is posted only when the entry has a path.
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }

                            }
                        } else {
                            // Unchecking removes every entry with this row's id, posting "-s" and
                            // its path; j steps back after a removal so no entry is skipped.
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getId().equalsIgnoreCase("v" + i)) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                                    AppState.selectedFiles.remove(j);
                                    j--;
                                }
                            }
                        }
                        notifyDataSetChanged();
                    } else {
                        // Reaching the next header ends this group.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switching on shows allItems; switching off keeps the current rows. Either way every row is
     * unchecked and every video entry leaves AppState, each announced with "-s".
     */
    public void setFolderMode(boolean state) {
        try {
            if (state) {
                // displayedItems is set before resetSelection, which sizes selectionStates from
                // it.
                displayedItems = allItems;
                folderMode = true;
                resetSelection();
                notifyDataSetChanged();
            } else {
                folderMode = false;
                resetSelection();
                notifyDataSetChanged();
            }
            // While SearchFragment reports itself loaded, "repop_sc" goes out on the bus; this
            // adapter's own handler changes nothing for that string.
            if (SearchFragment.loaded) {
                BusHolder.getBus().post("repop_sc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks every row and removes and announces each video entry with "-s"; other entries stay.
     */
    private void resetSelection() {
        try {
            selectionStates.clear();
            // Sized from the current displayedItems, so it is called only after the rows are set.
            for (int i = 0; i < displayedItems.size(); i++) {
                selectionStates.add(new ToggleState(i, false));
            }
            if (AppState.selectedFiles != null) {
                for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                    if (AppState.selectedFiles.get(j).getId().startsWith("v")) {
                        BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                        // j steps back after a removal, so the entry that moved into slot j is
                        // still examined.
                        AppState.selectedFiles.remove(j);
                        j--;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With mode true the rows become list, or folderHeaders when list is null, shown as tiles with
     * folderMode off; with mode false the rows become allItems as the header-and-video list with
     * folderMode on. Example: tapping tile 2 calls this with allItems, false and 2, giving the
     * list view, a scroll request for 2, and headers re-derived through handleAction(3).
     */
    public void showList(List<MediaItem> list, boolean mode, int scrollTo) {
        flatView = mode;
        try {
            if (list == null) {
                // A null list falls back to the folder tiles.
                list = folderHeaders;
            }
            if (mode) {
                folderMode = false;
                displayedItems = list;
            } else {
                if (!mode) {
                    displayedItems = allItems;
                    folderMode = true;
                    flatView = mode;
                }
            }
            if (scrollTo >= 0) {
                // With a scroll target the rows become list even when mode is false, replacing the
                // allItems set above.
                displayedItems = list;
                notifyDataSetChanged();
                if (listener != null) {
                    // The fragment receives scrollTo as passed; the adapter does not change it.
                    listener.scrollToSection(scrollTo);
                }
            }


            try {
                selectionStates.clear();
                pathToPosition.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // States and the path map are rebuilt for the new rows, then checks are restored from
            // AppState.
            for (int o = 0; o < displayedItems.size(); o++) {
                selectionStates.add(new ToggleState(o, false));
                pathToPosition.put(displayedItems.get(o).getPath(), o);
            }
            notifyDataSetChanged();
            // Acts only in list view, checking rows whose paths are selected in AppState.
            refreshCheckedItems();
            if (scrollTo >= 0) {
                // Then each group header with a checked row is re-derived from its rows.
                handleAction(3);
            }
            if (mode) {
                // In tile view the folder checks come from restoreCheckState instead.
                handleAction(2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects or deselects every video of the folder whose tile is at position, working on
     * allItems: the folder is the header whose section title equals the tile's, ignoring case, and
     * its videos run from the next item up to the next header or the end. Acts only in tile view
     * and changes AppState.selectedFiles, not row states.
     */
    public void setGroupChecked(int position, boolean checked) {
        try {
            if (flatView) {

                String group = displayedItems.get(position).getSectionTitle();
                int groupStart = -1;
                int groupEnd = -1;
                int i = 0;
                // Finds the header, then records each following video as groupEnd, stopping with i
                // on the next header.
                while (i < allItems.size()) {
                    if (allItems.get(i).isHeader()) {
                        if (allItems.get(i).getSectionTitle().equalsIgnoreCase(group)) {
                            groupStart = i;
                        }
                    }
                    if (groupStart > -1 && i > groupStart) {
                        if (!allItems.get(i).isHeader()) {
                            groupEnd = i;
                        } else {
                            break;
                        }
                    }
                    i++;
                }
                // without a following header the group ends at its last item
                if (i >= allItems.size()) {
                    i = groupEnd;
                }
                // Example with allItems [A at 0, videos 1 and 2, B at 3, videos 4 and 5]: for A
                // the loop stops at i = 3, end is 4, not the size 6, so end becomes 3 and videos 1
                // and 2 are used; for B the loop runs out, i becomes groupEnd 5, end is 6, equal
                // to the size, so videos 4 and 5 are used.
                int end = i + 1;

                if (end != allItems.size()) {
                    end = i;
                }

                // A folder that is not found leaves groupStart at -1, and a last folder without
                // videos gives end -1; either way nothing changes.
                if (groupStart > -1 && end > -1) {
                    for (int startIndex = groupStart + 1; startIndex < end; startIndex++) {
                        if (checked) {
                            boolean contains = false;
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                // Paths are compared ignoring case, so a video already selected
                                // from either view is not added again.
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(allItems.get(startIndex).getPath())) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                Uri fileURI = null;
                                if (Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(allItems.get(startIndex).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    fileURI = Uri.fromFile(new File(allItems.get(startIndex).getPath()));
                                }
                                // The number in this id is an index into allItems, not into
                                // displayedItems.
                                SelectedFile selectedFile = new SelectedFile("v" + startIndex, false, fileURI, "", allItems.get(startIndex).getPath(), allItems.get(startIndex).getTitle());
                                AppState.selectedFiles.add(selectedFile);
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());

                                }
                            }

                        } else {
                            // Only the first entry with this path is removed, after posting "-s"
                            // and the path.
                            for (int k = 0; k < AppState.selectedFiles.size(); k++) {
                                if (AppState.selectedFiles.get(k).getPath().equalsIgnoreCase(allItems.get(startIndex).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(k).getPath());
                                    AppState.selectedFiles.remove(k);
                                    break;
                                } else {
                                    if (AppState.selectedFiles.size() == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 2 recomputes every folder check from AppState; code 3 re-derives the group headers of
     * the current rows; any other code does nothing.
     */
    public void handleAction(int action) {
        if (action == 2) {
            restoreCheckState();
        } else if (action == 3) {
            for (int i = 0; i < selectionStates.size(); i++) {
                if (selectionStates.get(i).getSelected()) {
                    // findGroupEnd returns the next header's index, and jumping there moves the
                    // loop past the rest of that group. Example: checked rows 1 and 2 under a
                    // header at 0, next header at 3: row 1 returns 3, so row 2 is not visited.
                    int bail = findGroupEnd(i);
                    if (bail > 0) {
                        i = bail;
                    }

                }

            }

        }
    }

    // Checks the group's header when every item of the group is checked; returns the end of the group.
    private int findGroupEnd(int position) {
        // Stays -1 when folderMode is off or an exception is caught.
        int endIndex = -1;
        try {
            if (folderMode) {
                int indexOfGroupHeader = -1;
                int i, j;

                // Walks back to the nearest header at or before position.
                for (j = position; j >= 0; j--) {
                    if (displayedItems.get(j).isHeader()) {
                        indexOfGroupHeader = j;
                        break;
                    }
                }
                // Walks forward to the next header; with none, endIndex ends as the row count, one
                // past the last row.
                for (i = position; i < selectionStates.size(); i++) {
                    if (displayedItems.get(i).isHeader()) {
                        endIndex = i;
                        break;
                    }
                    endIndex = i + 1;
                }
                int start = 0;
                boolean result = false;
                // Example: rows [header 0, video 1, video 2, header 3] and position 2 give header
                // 0 and endIndex 3; rows 1 and 2 both checked give true, any unchecked row gives
                // false. A group with no rows leaves result false.
                if (indexOfGroupHeader >= 0 && endIndex >= 0) {
                    for (start = indexOfGroupHeader + 1; start < endIndex; start++) {
                        if (selectionStates.get(start).getSelected()) {
                            result = true;
                        } else {
                            result = false;
                            break;
                        }
                    }
                    selectionStates.get(indexOfGroupHeader).setSelected(result);
                    notifyDataSetChanged();
                } else {
                    // With no header above position nothing is changed and endIndex is returned.
                    return endIndex;
                }
                return endIndex;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return endIndex;
    }

    /**
     * A folder counts as selected only when every one of its videos' paths is shared; with no
     * shared video, the tile view shows every folder unchecked.
     */
    public void restoreCheckState() {
        try {
            // Tile view starts with every folder unchecked; list view keeps its states, and only
            // checks are set below.
            if (flatView) {
                for (ToggleState state : selectionStates) {
                    state.setSelected(false);
                }
                notifyDataSetChanged();
            }
            // With no selection nothing more happens, so cleared tiles stay unchecked.
            if (AppState.selectedFiles.size() > 0) {
                HashSet<String> selectedPaths = new HashSet<>();
                for (SelectedFile selectedFile : AppState.selectedFiles) {
                    // Only entries whose ids start with v count as videos.
                    if (selectedFile.getId().charAt(0) == 'v') {
                        selectedPaths.add(selectedFile.getPath());
                    }
                }

                if (selectedPaths.size() > 0) {
                    String groupName = "";
                    boolean isHeaderChecked = false;
                    boolean isNoChecked = false;
                    // One pass over allItems: groupName is the current folder, isHeaderChecked
                    // tells whether every video seen so far in it is selected, and isNoChecked,
                    // once set, skips the rest of that folder.
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).isHeader()) {
                            String name = "";
                            if (i == 0) {
                                groupName = allItems.get(i).getSectionTitle();
                                name = groupName;
                            } else {
                                name = allItems.get(i).getSectionTitle();
                            }

                            // Each new header closes the previous folder: if all its videos were
                            // selected, the first displayed row with its title is checked.
                            if (isHeaderChecked == true) {
                                for (int k = 0; k < displayedItems.size(); k++) {
                                    if (displayedItems.get(k).getSectionTitle().equalsIgnoreCase(groupName)) {
                                        selectionStates.get(k).setSelected(true);
                                        notifyDataSetChanged();
                                        isHeaderChecked = false;
                                        break;
                                    }
                                }

                            }
                            groupName = name;
                            isNoChecked = false;

                        } else if (!isNoChecked) {
                            // Example: allItems [A, a1, a2, B, b1] with a1 and a2 selected: both
                            // leave isHeaderChecked true, header B checks the row titled A, then
                            // b1 is not selected, so B is unchecked and the rest of B skipped.
                            if (selectedPaths.contains(allItems.get(i).getPath())) {
                                isHeaderChecked = true;
                            } else {

                                // The first unselected video settles the folder as unchecked; in
                                // tile view every header row with its title is unchecked.
                                isHeaderChecked = false;
                                if (flatView == true) {
                                    for (int k = 0; k < displayedItems.size(); k++) {
                                        if (displayedItems.get(k).isHeader() && displayedItems.get(k).getSectionTitle().equalsIgnoreCase(groupName)) {
                                            selectionStates.get(k).setSelected(false);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                                isNoChecked = true;
                            }
                        }
                        // The last item closes the final folder the same way, since no header
                        // follows it.
                        if (i == allItems.size() - 1) {
                            if (isHeaderChecked == true) {
                                for (int k = 0; k < displayedItems.size(); k++) {
                                    if (displayedItems.get(k).getSectionTitle().equalsIgnoreCase(groupName)) {
                                        selectionStates.get(k).setSelected(true);
                                        notifyDataSetChanged();
                                        break;
                                    }
                                }
                            } else if (isHeaderChecked == false) {
                                if (flatView == true) {
                                    for (int k = 0; k < displayedItems.size(); k++) {
                                        if (displayedItems.get(k).isHeader() && displayedItems.get(k).getSectionTitle().equalsIgnoreCase(groupName)) {
                                            selectionStates.get(k).setSelected(false);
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
     * In list view, checks each row whose path matches a selected video entry, ignoring case, and
     * refreshes only those rows. It never unchecks a row and leaves header checks alone.
     */
    public void refreshCheckedItems() {
        try {
            if (!flatView) {
                List<SelectedFile> selectedVideos = new ArrayList<>();
                if (AppState.selectedFiles != null && AppState.selectedFiles.size() > 0) {
                    for (SelectedFile selectedFile : AppState.selectedFiles) {
                        if (selectedFile.getId().charAt(0) == 'v') {
                            selectedVideos.add(selectedFile);
                        }
                    }
                }
                if (selectedVideos.size() > 0) {
                    for (int i = 0; i < selectedVideos.size(); i++) {
                        for (int k = 0; k < displayedItems.size(); k++) {
                            if (selectedVideos.get(i).getPath().equalsIgnoreCase(displayedItems.get(k).getPath())) {
                                selectionStates.get(k).setSelected(true);
                                notifyItemChanged(k);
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
     * Holds both header forms: the card with title and check-all for the list view, and the folder
     * tile with icon, name and check-all for the tile view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout folderHeaderLayout;
        public ImageView folderIcon, folderCheckAll, headerCheckAll;
        public TextView folderName, headerTitle;
        public CardView headerCard;

        public HeaderViewHolder(View v) {
            super(v);
            headerCard = (CardView) v.findViewById(R.id.plain_header_layout);
            headerTitle = (TextView) v.findViewById(R.id.tv_header);
            headerCheckAll = (ImageView) v.findViewById(R.id.header_check_all);

            folderHeaderLayout = (RelativeLayout) v.findViewById(R.id.folder_header_layout);
            folderCheckAll = (ImageView) v.findViewById(R.id.header_check_all_folder);
            folderIcon = (ImageView) v.findViewById(R.id.iv_folder_header);
            folderName = (TextView) v.findViewById(R.id.tv_folder_name);

        }
    }

    /**
     * Views of one video row; rowLayout receives the tap that toggles the row.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView videoThumb, checkIcon;
        TextView nameText, durationText, sizeText;
        RelativeLayout rowLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoThumb = (ImageView) itemView.findViewById(R.id.iv_cv_videos_adapter);
            checkIcon = (ImageView) itemView.findViewById(R.id.frag_videos_iv_selected);
            nameText = (TextView) itemView.findViewById(R.id.tvname_cv_video);
            sizeText = (TextView) itemView.findViewById(R.id.tvsize_cv_video);
            durationText = (TextView) itemView.findViewById(R.id.tv_cv_videos_adapter);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_vids);
        }
    }
}
