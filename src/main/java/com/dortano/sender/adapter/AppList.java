/*
 * Adapter for the installed-apps list. It reads the static lists that AppListFragment fills, and
 * keeps no selection of its own: a tap adds or removes a SelectedFile in the shared
 * AppState.selectedFiles and posts "+s" or "-s" plus the package id on the Otto bus. Other screens
 * change that shared list and post ids that unCheckItem turns into a full redraw. Each bind
 * recomputes the check mark from AppState.selectedFiles, so rows stay in step with changes made
 * elsewhere.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Apps tab. A row shows as selected while AppState.selectedFiles holds an entry with
 * its package id, so the bottom sheet, search and "reset" only need to trigger a redraw.
 */
public class AppList extends RecyclerView.Adapter<AppList.AppViewHolder> {
    /**
     * Filled by AppListFragment; appLabels.get(i) is the label of installedApps.get(i).
     */
    public static List<ApplicationInfo> installedApps = new ArrayList<>();
    /**
     * The loader replaces both lists together. getItemCount reads only installedApps, so appLabels
     * must be at least as long, or binding a row throws.
     */
    public static List<String> appLabels = new ArrayList<>();
    Context context;
    Typeface typeface;

    public AppList(Context context) {
        this.context = context;
        // The font is read from assets once per adapter and reused for every bound row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        // Registering is what lets unCheckItem receive string events from the bus.
        BusHolder.getBus().register(this);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_adapter_apps, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {
        final ApplicationInfo app = installedApps.get(position);
        // For example "pname:x.y". The same string is Picasso's load target here and is stored as
        // SelectedFile.packageId, which indexOf matches against.
        final String packageId = "pname:" + app.packageName;
        holder.nameText.setTypeface(typeface);
        holder.nameText.setText(appLabels.get(position));
        Picasso.with(context).load(packageId).placeholder(android.R.drawable.sym_def_app_icon).into(holder.iconImage);
        // The mark is recomputed on every bind, so a recycled row never keeps the mark of the app
        // it showed before.
        holder.selectedIcon.setImageResource(indexOf(packageId) >= 0 ? R.drawable.icon_selected : R.drawable.empty_circle);

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup is repeated at click time because the bottom sheet or search may have
                // changed the shared list since this row was bound.
                int index = indexOf(packageId);
                if (index >= 0) {
                    AppState.selectedFiles.remove(index);
                    // For example "-spname:x.y". It does not match unCheckItem's pattern, so this
                    // adapter does not redraw itself in response to its own post.
                    BusHolder.getBus().post("-s" + packageId);
                } else {
                    File apk = new File(app.sourceDir);
                    Uri uri;
                    if (Build.VERSION.SDK_INT > 23) {
                        uri = FileProvider.getUriForFile(context, "com.dortano.sender.provider", apk);
                        context.grantUriPermission(context.getPackageManager().toString(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(apk);
                    }
                    // The id is "a" plus the row position at the moment of selection (row 3 gives
                    // "a3"). The path is the APK's sourceDir and the name is the label shown in
                    // the row.
                    SelectedFile selectedFile = new SelectedFile("a" + position, true, uri, packageId, app.sourceDir, appLabels.get(position));
                    // The constructor always starts with selected false, so the flag is set here
                    // explicitly.
                    selectedFile.setSelected(true);
                    AppState.selectedFiles.add(selectedFile);
                    BusHolder.getBus().post("+s" + packageId);
                }
                // Only this row needs redrawing, because the keys of other rows are unchanged.
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Index of the app entry with this package id in AppState.selectedFiles, or -1.
     */
    private int indexOf(String packageId) {
        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
            // Only entries flagged as packages can match, so a file entry is never taken for an
            // app. The comparison ignores case, and the first match wins.
            if (AppState.selectedFiles.get(i).isPackage() && AppState.selectedFiles.get(i).getPackageId().equalsIgnoreCase(packageId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return installedApps.size();
    }

    /**
     * "reset", and the app ids that the bottom sheet ("a3") and search ("-a3", "+a3") post after
     * changing AppState.selectedFiles, redraw the rows.
     */
    @Subscribe
    public void unCheckItem(String id) {
        // "a3", "-a3" and "+a3" match. "d3", "reset-x" and the "+s"/"-s" posts do not. The number
        // in the id is not used to find a row, so every row is redrawn.
        if (id != null && (id.equalsIgnoreCase("reset") || id.matches("[-+]?a\\d+"))) {
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every rebind.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconImage, selectedIcon;
        RelativeLayout rowLayout;

        public AppViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_apps);
            nameText = (TextView) itemView.findViewById(R.id.tvname_cv_apps);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_cv_apps_adapter);
            selectedIcon = (ImageView) itemView.findViewById(R.id.frag_apps_iv_selected);
        }
    }
}
