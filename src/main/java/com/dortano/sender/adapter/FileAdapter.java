/*
 * Adapter for one folder's contents in the Files tab. A tap anywhere on a row goes to an optional
 * listener, which the owner uses for navigation. Only files show a select circle. Tapping the
 * circle adds or removes a SelectedFile in the shared AppState.selectedFiles and posts "+s" or
 * "-s" plus the path on the Otto bus. The owner swaps folders with updateFiles, and bus messages
 * from the bottom sheet trigger a full redraw so the marks follow the shared list.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortano.sender.R;
import com.dortano.sender.model.FileItem;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the Files tab. A tap on a row goes to the listener; a file (not a folder) also has a
 * select circle, shown as selected while AppState.selectedFiles holds its path.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    /**
     * Rows of the current folder. Positions passed to the listener and used in ids index this
     * list.
     */
    ArrayList<FileItem> files;
    Context context;
    Typeface typeface;
    /**
     * Stays null until setOnFileClickListener is called; until then, row taps do nothing.
     */
    private OnFileClickListener listener;

    public FileAdapter(ArrayList<FileItem> files, Context context) {
        this.files = files;
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        // Registering is what lets unCheckItem receive string events from the bus.
        BusHolder.getBus().register(this);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_adapter_files, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        final FileItem item = files.get(position);
        holder.nameText.setTypeface(typeface);
        holder.nameText.setText(item.getName());
        holder.iconImage.setImageResource(item.isDirectory() ? R.drawable.ic_docs_cp : R.drawable.ic_doc_a);
        // The position given to the listener is the one captured at bind time, so the owner must
        // look it up in the same list it last passed to updateFiles.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFileClick(position, view);
                }
            }
        });
        // Returning early leaves the circle hidden and skips setting its click listener, so a
        // folder can never be selected.
        if (item.isDirectory()) {
            holder.selectedIcon.setVisibility(View.GONE);
            return;
        }
        // The holder may have shown a folder before being recycled, so the circle is made visible
        // again here.
        holder.selectedIcon.setVisibility(View.VISIBLE);
        holder.selectedIcon.setImageResource(indexOf(item.getPath()) >= 0 ? R.drawable.icon_selected : R.drawable.empty_circle);
        holder.selectedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup is repeated at click time because the shared list may have changed
                // since this row was bound.
                int index = indexOf(item.getPath());
                if (index >= 0) {
                    AppState.selectedFiles.remove(index);
                    // For example "-s/sdcard/a.txt". It does not match this adapter's "d\d+"
                    // pattern, so it causes no self-redraw.
                    BusHolder.getBus().post("-s" + item.getPath());
                } else {
                    Uri uri;
                    if (Build.VERSION.SDK_INT > 23) {
                        uri = FileProvider.getUriForFile(context, "com.dortano.sender.provider", new File(item.getPath()));
                        context.grantUriPermission(context.getPackageManager().toString(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(new File(item.getPath()));
                    }
                    // The id is "d" plus the row position in the current folder (row 1 gives
                    // "d1"). The package id is empty and isPackage is false.
                    SelectedFile selectedFile = new SelectedFile("d" + position, false, uri, "", item.getPath(), item.getName());
                    selectedFile.setSelected(true);
                    AppState.selectedFiles.add(selectedFile);
                    BusHolder.getBus().post("+s" + item.getPath());
                }
                // Only this row's mark changes, so only this row is redrawn.
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Index of the entry with this path in AppState.selectedFiles, or -1.
     */
    private int indexOf(String path) {
        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
            // This checks every entry, including apps, whose path is their APK location. The
            // comparison ignores case, so "/A.txt" and "/a.txt" count as one file.
            if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(path)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Replaces the whole list, for example when the user enters another folder, and redraws every
     * row.
     */
    public void updateFiles(ArrayList<FileItem> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    /**
     * "reset", and the document ids that the bottom sheet posts after a removal ("d3"), redraw
     * the rows.
     */
    @Subscribe
    public void unCheckItem(String id) {
        // Matches "reset" and ids like "d3", but not "-d3", "a3" or the "+s"/"-s" posts.
        if (id != null && (id.equalsIgnoreCase("reset") || id.matches("d\\d+"))) {
            notifyDataSetChanged();
        }
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped row's position in the current list and the row's view.
     */
    public interface OnFileClickListener {
        void onFileClick(int position, View view);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconImage, selectedIcon;
        RelativeLayout rowLayout;

        public FileViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_files);
            nameText = (TextView) itemView.findViewById(R.id.tv_file_name);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_file_icon);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_file_selected);
        }
    }
}
