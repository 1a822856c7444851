/*
 * Shows the current selection as RecyclerView rows, each with an icon picked from the item's kind,
 * a name and a remove button. The constructor registers the adapter on the Otto bus, so
 * unCheckItem receives every String posted there. onBindViewHolder chooses the icon from the
 * package flag, then from the first character of the id ('u', 'p', 'v', 'd'), and for 'd' from the
 * file extension. The remove button deletes the matching entry from the shared
 * AppState.selectedFiles, rewrites ExtractFragment.itemCountView and posts the removed id on the
 * bus. Binding depends on the typeface, Picasso instance and package manager that the constructor
 * sets.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.dortano.sender.R;
import com.dortano.sender.fragments.ExtractFragment;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current selection with a remove button on each row. Row contents come from the static
 * allItems, but names come from AppState.selectedFiles.
 */
public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.BottomSheetViewHolder> {

    /**
     * Static, so every instance shares one list. Each constructor points it at the caller's list
     * without copying, so the most recently built adapter decides what all instances show, and
     * clearing it here also empties the caller's list.
     */
    private static List<SelectedFile> allItems = new ArrayList<>();
    private Picasso picasso;
    Typeface typeface;
    Context context;
    PackageManager packageManager;

    /**
     * After construction the adapter is a bus subscriber, so its unCheckItem runs for every String
     * event, including the ones its own remove button posts.
     */
    public BottomSheetAdapter(Context context, List<SelectedFile> items, PackageManager packageManager) {
        allItems = items;
        this.context = context;
        picasso = Picasso.with(context);
        this.packageManager = packageManager;
        // The same typeface is applied to both the name and the type label of every row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        BusHolder.getBus().register(this);
    }

    @Override
    public BottomSheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_adapter, parent, false);
        // The holder looks its views up once, so binds reuse them instead of searching the layout
        // again.
        BottomSheetViewHolder holder = new BottomSheetViewHolder(v);
        return holder;

    }

    @Override
    public void onBindViewHolder(BottomSheetViewHolder holder, int position) {

        // Use the View Holder created in onCreateViewHolder to populate the current row

        final SelectedFile file = allItems.get(position);
        // The label starts hidden on every bind and only the 'd' branch shows it again, so a
        // recycled row never keeps another file's type label.
        holder.typeView.setVisibility(View.GONE);
        holder.typeView.setTypeface(typeface);
        if (file.isPackage()) {
            try {
                // A recycled row first shows the default icon, which stays when no icon is found.
                holder.imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                String packageName = file.getPackageId();
                // Only ids containing ':' get an icon. The text after the first ':' must be an
                // installed package; otherwise getApplicationInfo throws and the catch logs it.
                if (packageName.contains(":")) {
                    // The text after the first ':' is used as the package name; for "a:b.c" s is
                    // "b.c". The full id, not s, is then parsed as the Uri handed to Picasso.
                    String s = packageName.substring(packageName.indexOf(":") + 1, packageName.length());
                    // Only an application that declares an icon resource (icon > 0) gets the
                    // Picasso load; otherwise the default icon set above stays.
                    if (packageManager.getApplicationInfo(s, PackageManager.GET_META_DATA).icon > 0) {
                        picasso.load(Uri.parse(file.getPackageId())).placeholder(android.R.drawable.sym_def_app_icon).resize(100, 100).centerInside().into(holder.imageView);

                    }
                }
            } catch (Exception e) {
                // Any failure, such as an unknown package, is only printed, so the row keeps the
                // default icon.
                e.printStackTrace();
            }
        } else {

            // Non-package items need a non-empty id, because charAt(0) is read here outside any
            // try. The four checks are separate ifs, but only one can match a given first
            // character.
            if (file.getId().charAt(0) == 'u') {
                try {
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setImageResource(R.drawable.ic_headphone);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            if (file.getId().charAt(0) == 'p') {
                try {
                    // Clearing first means a recycled row shows no stale image while Glide loads,
                    // or when the path is empty and nothing is loaded.
                    holder.imageView.setImageDrawable(null);
                    try {
                        // The check reads getFile().getPath() but Glide loads file.getPath(). A
                        // null getFile() throws here and is logged by the inner catch.
                        if (file.getFile().getPath() != null) {
                            if (!TextUtils.isEmpty(file.getFile().getPath())) {
                                // override(100, 100) asks Glide to decode a 100 by 100 pixel image
                                // instead of the full picture.
                                Glide.with(context).load(file.getPath()).apply(
                                        new RequestOptions().override(100, 100)).into(holder.imageView);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            // Same handling as the 'p' branch above.
            if (file.getId().charAt(0) == 'v') {
                try {
                    holder.imageView.setImageDrawable(null);
                    try {
                        if (file.getFile().getPath() != null) {
                            if (!TextUtils.isEmpty(file.getFile().getPath())) {
                                Glide.with(context).load(file.getPath()).apply(
                                        new RequestOptions().override(100, 100)).into(holder.imageView);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            if (file.getId().charAt(0) == 'd') {

                // The extension is the text after the last '.', so "a/b.tar.gz" gives "gz". A path
                // with no '.' gives lastIndexOf -1, so the whole path becomes the extension and
                // falls to the default case. getFile() must be non-null here, as nothing catches
                // it.
                String extension = file.getFile().getPath().substring(file.getFile().getPath().lastIndexOf(".") + 1, file.getFile().getPath().length());
                // Lower-casing lets "PDF" and "pdf" match the same case.
                switch (extension.toLowerCase()) {
                    case "doc":
                    case "docx":
                    case "rtf":
                    case "txt":
                    case "odt":
                        holder.imageView.setImageResource(R.drawable.ic_doc_a);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("DOC");
                        break;
                    case "xls":
                    case "xlsx":
                    case "ods":
                        holder.imageView.setImageResource(R.drawable.ic_doc_b);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("XLS");
                        break;
                    case "pptx":
                    case "ppt":
                    case "odp":
                        holder.imageView.setImageResource(R.drawable.ic_doc_c);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("PPT");
                        break;
                    case "pdf":
                    case "epub":
                        holder.imageView.setImageResource(R.drawable.ic_doc_d);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("PDF");
                        break;

                    case "mp3":
                    case "wav":
                    case "aac":
                    case "amr":
                    case "flac":
                    case "m4a":
                    case "ogg":
                    case "mid":
                    case "midi":
                    case "wma":
                    case "xmf":
                    case "3gp":
                        // Audio reuses the ic_doc_c drawable also used for PPT and video, so only
                        // the label tells them apart.
                        holder.imageView.setImageResource(R.drawable.ic_doc_c);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("AUD");
                        break;

                    case "avi":
                    case "mkv":
                    case "3g2":
                    case "flv":
                    case "wmv":
                    case "vob":
                    case "mov":
                    case "h264":
                    case "mpg":
                    case "mpeg":
                    case "rm":
                        holder.imageView.setImageResource(R.drawable.ic_doc_c);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("VID");
                        break;

                    case "zip":
                    case "rar":
                    case "tz":
                    case "gz":
                    case "jar":
                    case "tar":
                    case "rar5":
                    case "pkg":
                    case "deb":
                    case "rpm":
                    case "z":
                    case "7z":
                        holder.imageView.setImageResource(R.drawable.ic_doc_f);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("ZIP");
                        break;

                    // Images keep the label hidden and show the file itself through Glide. The
                    // view is not cleared first, so the recycled image stays until Glide replaces
                    // it.
                    case "jpg":
                    case "bmp":
                    case "jpeg":
                    case "png":
                    case "gif":
                        try {
                            if (file.getFile().getPath() != null) {
                                if (!TextUtils.isEmpty(file.getFile().getPath())) {
                                    Glide.with(context).load(file.getPath()).apply(
                                            new RequestOptions().override(100, 100)).into(holder.imageView);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        break;

                    case "apk":
                        try {
                            // An APK always shows the platform default app icon, not its own.
                            holder.imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                            holder.typeView.setVisibility(View.GONE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    // Unlike the other video extensions, mp4 gets no label and is loaded through
                    // Glide like an image.
                    case "mp4":
                        try {
                            if (file.getFile().getPath() != null) {
                                if (!TextUtils.isEmpty(file.getFile().getPath())) {
                                    Glide.with(context).load(file.getPath()).apply(
                                            new RequestOptions().override(100, 100)).into(holder.imageView);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        break;

                    default:
                        // Any unlisted extension shows the PDF drawable with a "?" label.
                        holder.imageView.setImageResource(R.drawable.ic_doc_d);
                        holder.typeView.setVisibility(View.VISIBLE);
                        holder.typeView.setText("?");
                        break;
                }
            }
        }

        // The listener captures file from this bind. Ids starting with 'u' or 'p' are matched in
        // AppState.selectedFiles by path, and all others by id. Only the first match is removed;
        // then the count label is updated, the list is redrawn and the removal is posted on the
        // bus.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is read at click time from the file captured at bind time.
                String fid = file.getId();

                // An empty or null id makes the click do nothing.
                if (fid != null && !TextUtils.isEmpty(fid)) {
                    if (fid.charAt(0) == 'u') {

                        String path = file.getPath();

                        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                            // Every entry in AppState.selectedFiles must have a non-null path, or
                            // equalsIgnoreCase is called on null.
                            if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(path)) {
                                AppState.selectedFiles.remove(i);
                                // The plural depends on the size left after removal: removing one
                                // of 3 leaves "2 Items", removing the last of 1 leaves "0 Item".
                                // ExtractFragment.itemCountView must already exist.
                                if (AppState.selectedFiles.size() > 1) {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Items");
                                } else {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Item");
                                }
                                // The whole list is redrawn because the adapter does not know
                                // which row position the removed entry held.
                                notifyDataSetChanged();
                                // The event is "id|path". This adapter's own unCheckItem ignores
                                // it, since it only reacts to "reset".
                                BusHolder.getBus().post(file.getId() + "|" + path);
                                break;
                            }
                        }
                    } else if (fid.charAt(0) == 'p') {

                        String path = file.getPath();

                        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                            if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(path)) {
                                AppState.selectedFiles.remove(i);
                                if (AppState.selectedFiles.size() > 1) {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Items");
                                } else {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Item");
                                }
                                notifyDataSetChanged();
                                BusHolder.getBus().post(file.getId() + "|" + path);
                                break;
                            }
                        }
                    } else {
                        // Items other than 'u' and 'p' are matched by id alone, ignoring case.
                        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                            if (AppState.selectedFiles.get(i).getId().equalsIgnoreCase(fid)) {
                                AppState.selectedFiles.remove(i);
                                if (AppState.selectedFiles.size() > 1) {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Items");
                                } else {
                                    ExtractFragment.itemCountView.setText(AppState.selectedFiles.size() + " Item");
                                }
                                notifyDataSetChanged();
                                // Unlike the two branches above, only the bare id is posted.
                                BusHolder.getBus().post(fid);
                                break;
                            }
                        }
                    }
                }
            }
        });

        holder.nameView.setTypeface(typeface);
        // The name is read from AppState.selectedFiles at the same position used for allItems, so
        // both must hold the same items in the same order.
        holder.nameView.setText(AppState.selectedFiles.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // The row count follows allItems, so removals from AppState.selectedFiles show up here
        // only when both are the same list.
        return allItems.size();
    }


    // View Holder, holds the views of one row
    public class BottomSheetViewHolder extends RecyclerView.ViewHolder {
        /**
         * typeView is the short type label, shown only for 'd' items with a known extension or the
         * "?" fallback.
         */
        TextView nameView, typeView;
        ImageView imageView;
        Button removeButton;

        /**
         * The four ids must exist in bottom_sheet_adapter, or the lookups return null and the
         * first bind throws.
         */
        public BottomSheetViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.bsa_name);
            imageView = (ImageView) itemView.findViewById(R.id.bsa_image);
            removeButton = (Button) itemView.findViewById(R.id.bsa_remove);
            typeView = (TextView) itemView.findViewById(R.id.bsa_tv);
        }
    }

    /**
     * Otto routes every posted String to this method because of its parameter type.
     */
    @Subscribe
    public void unCheckItem(String n) {
        // A null event is ignored; equalsIgnoreCase means "RESET" also matches.
        if (n != null) {
            // Only "reset" is acted on, and it empties both this list and AppState.selectedFiles.
            // Every other String on the bus is ignored, including the ids this adapter posts.
            if (n.equalsIgnoreCase("reset")) {
                // Clearing the static list also empties the list passed to the constructor, since
                // it is the same object.
                allItems.clear();
                AppState.selectedFiles.clear();
                // Without this call the rows of the cleared list would stay on screen.
                notifyDataSetChanged();
            }
        }

    }
}
