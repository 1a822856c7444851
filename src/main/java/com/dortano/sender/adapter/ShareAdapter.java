/*
 * Shows installed apps, each as an ApplicationInfo, as rows with a label and an icon in a
 * RecyclerView. RecyclerView's generic create and bind callbacks pass to the typed
 * createAppViewHolder and onBindViewHolder(AppViewHolder, int) overloads. Binding reads each label
 * and icon through the PackageManager and loads the image with Glide. A row tap is sent to the
 * listener set through setOnItemClickListener, so it must be set before any row can be clicked.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortano.sender.R;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter {
    PackageManager packageManager;
    ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
    Context context;
    Typeface typeface;
    /**
     * Held by this adapter only, so a closed dialog's listener goes with it.
     */
    private OnItemClickListener listener;

    public ShareAdapter(ArrayList<ApplicationInfo> apps,
                        PackageManager packageManager, Context context) {
        this.apps = apps;
        this.packageManager = packageManager;
        this.context = context;
        // Loaded once here and reused for every row, so binding does not read the asset again.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         AppViewHolder viewHolder = createAppViewHolder(parent, viewType);
         return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because createAppViewHolder is the only place holders are made.
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        onBindViewHolder(appViewHolder, position);
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent,
                                             int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dlg_share, parent, false);
        AppViewHolder viewHolder = new AppViewHolder(v);
        return viewHolder;
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        ImageView icon;

        public AppViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.dlg_app_name);
            icon = (ImageView) itemView.findViewById(R.id.dlg_app_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index, which can be
            // RecyclerView.NO_POSITION (-1) while the layout is being updated.
            listener.onItemClick(getAdapterPosition(), view);
        }
    }

    public void onBindViewHolder(AppViewHolder holder, int position) {
        ApplicationInfo item = apps.get(position);
        String title = item.loadLabel(packageManager).toString();
        holder.title.setTypeface(typeface);
        try {
            // A value of 0 means the app declares no icon resource.
            final int resId = item.icon;

            if (title != null) {
                if (!TextUtils.isEmpty(title)) {
                    holder.title.setText(title);

                    // This test ignores case, so a label such as "Bluetooth Share" shows this
                    // app's launcher icon instead of its own.
                    if (title.toLowerCase().contains("bluetooth")) {
                        Glide.with(context).load(R.mipmap.ic_launcher).into(holder.icon);
                    } else {

                        // A positive id means loadIcon can return the app's own drawable;
                        // otherwise the platform's default app icon is used.
                        if (resId > 0) {
                            Glide.with(context).load(item.loadIcon(packageManager)).into(holder.icon);
                        } else {
                            Glide.with(context).load(android.R.drawable.sym_def_app_icon).into(holder.icon);
                        }
                    }

                } else {
                    holder.title.setText("?");
                }

            } else {
                holder.title.setText("?");
            }


        } catch (Exception e) {
            // Any error from loading the label or icon is printed and not rethrown, so one bad
            // entry does not stop the list.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is kept, so a new call replaces the earlier one.
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }
}
