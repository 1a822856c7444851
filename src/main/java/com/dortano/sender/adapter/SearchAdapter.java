/*
 * Shows searchable items in a list with a selection circle, an icon and the name, with the matched
 * query part highlighted. getFilter searches AppState.shareItems by name and swaps the shown list,
 * and resetFilter goes back to the constructor's list. Tapping a row flips the item's selected
 * flag and adds it to or removes it from AppState.selectedFiles, posting a "+"/"-" string or a
 * JSON string on the Otto bus. unCheckItem listens on that bus and updates flags for "reset",
 * "+s", "-s" and bare-id events, so changes made elsewhere show in the list. Both lists are
 * static, so all instances share them.
 */
package com.dortano.sender.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.dortano.sender.R;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The String type of ArrayAdapter is not used for data: getCount and getView read visibleItems,
 * which holds SelectedFile objects.
 */
public class SearchAdapter extends ArrayAdapter<String> implements Handler.Callback, Filterable {

    /**
     * visibleItems either aliases allItems or holds a filter result; both are static and shared by
     * all instances.
     */
    private static List<SelectedFile> allItems = new ArrayList<>();
    private static List<SelectedFile> visibleItems = new ArrayList<>();
    Typeface typeface;
    Context context;
    /**
     * The last published filter text; null means no highlight is drawn.
     */
    String query;
    private Picasso picasso;

    public SearchAdapter(Context context, List<SelectedFile> items) {
        // Only the layout id goes to the superclass, so its own data list stays empty and the
        // overrides below supply the rows.
        super(context, R.layout.dialog_sas_adapter);
        BusHolder.getBus().register(this);
        allItems = items;
        this.context = context;
        picasso = Picasso.with(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/reg.otf");
        for (int i = 0; i < allItems.size(); i++) {
            if (!allItems.get(i).isSelected()) {
                allItems.get(i).setSelected(false);
            }
        }
        // This is the same list object, so flags changed through visibleItems also change the
        // items in allItems.
        visibleItems = allItems;
        query = null;
    }

    @Override
    public int getCount() {
        // visibleItems becomes null when the filter publishes an empty query, because
        // results.values is never set then; size() then throws and the row count falls back to 0.
        try {
            return visibleItems.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused as is, so every view in it must be set again below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_sas_adapter, null);
        }

        final SelectedFile file = visibleItems.get(position);
        final ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.frag_search_iv_selected);
        RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_search);

        // The circle is set on every bind because recycled rows keep the previous item's icon.
        if (file.isSelected()) {
            selectedIcon.setImageResource(R.drawable.icon_selected);
        } else {
            selectedIcon.setImageResource(R.drawable.empty_circle);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.search_image);


        if (visibleItems.get(position).isPackage()) {
            try {
                imageView.setImageDrawable(null);
                // Package ids of 6 characters or fewer get the default icon. Unlike
                // BottomSheetAdapter there is no ':' check: without one, indexOf gives -1 and s is
                // the whole id.
                if (file.getPackageId() != null && visibleItems.get(position).getPackageId().length() > 6) {
                    String packageName = visibleItems.get(position).getPackageId();
                    String s = packageName.substring(packageName.indexOf(":") + 1, packageName.length());
                    // An unknown package throws and is logged; the image then stays cleared, since
                    // setImageDrawable(null) ran first.
                    if (context.getPackageManager().getApplicationInfo(s, PackageManager.GET_META_DATA).icon > 0) {
                        picasso.load(Uri.parse(visibleItems.get(position).getPackageId())).placeholder
                                (android.R.drawable.sym_def_app_icon).resize(100, 100).centerInside().into(imageView);
                    } else {
                        imageView.setImageResource(android.R.mipmap.sym_def_app_icon);
                    }
                } else {
                    imageView.setImageResource(android.R.mipmap.sym_def_app_icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {

            // A non-package item with an empty id throws here, as charAt(0) is outside any try.
            if (visibleItems.get(position).getId().charAt(0) == 'u') {
                try {
                    imageView.setImageDrawable(null);
                    imageView.setImageResource(R.drawable.ic_headphone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    imageView.setImageDrawable(null);
                    // Every non-package item other than 'u' is loaded through Glide at 100 by 100
                    // pixels from its path.
                    Glide.with(context).load(visibleItems.get(position).getPath()).apply(
                            new RequestOptions().override(100, 100)).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The listener captures position and file from this bind. It updates the flag and icon in
        // place without notifyDataSetChanged, and keeps AppState.selectedFiles in step through
        // addToSelection and removeFromSelection.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.isSelected()) {
                    visibleItems.get(position).setSelected(false);
                    selectedIcon.setImageResource(R.drawable.empty_circle);
                    removeFromSelection(file);
                } else {
                    visibleItems.get(position).setSelected(true);
                    selectedIcon.setImageResource(R.drawable.icon_selected);
                    addToSelection(file);
                }
            }
        });

        TextView textView = (TextView) convertView.findViewById(R.id.search_name);
        textView.setTypeface(typeface);
        textView.setText(visibleItems.get(position).getName());

        try {
            // Only the first case-insensitive match is highlighted. For name "Holiday.jpg" and
            // query "DAY", str is "holiday.jpg", startPos is 4 and endPos 7, so "day" gets the
            // background colour.
            if (query != null && !TextUtils.isEmpty(query)) {
                String str = visibleItems.get(position).getName().toLowerCase();
                if (str != null && !TextUtils.isEmpty(str)) {
                    if (str.contains(query.toLowerCase())) {
                        int startPos = str.indexOf(query.toLowerCase());
                        int endPos = startPos + query.length();

                        // The span is applied to a Spannable copy of the text already set, and
                        // BufferType.SPANNABLE keeps it when that copy is set back.
                        Spannable spanText = Spannable.Factory.getInstance().newSpannable(textView.getText());
                        spanText.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.icon_tint_selected)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spanText, TextView.BufferType.SPANNABLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<SelectedFile> FilteredArrayNamesAll = new ArrayList<SelectedFile>();
                if (constraint.length() > 0) {
                    if (AppState.shareItems != null && AppState.shareItems.size() > 0) {
                        for (SelectedFile sharedFile : AppState.shareItems) {
                            // A name matches when it contains the constraint anywhere, ignoring
                            // case: "rep" matches "Report.pdf".
                            if (sharedFile.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                FilteredArrayNamesAll.add(sharedFile);
                            }
                        }
                    }
                    results.values = FilteredArrayNamesAll;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After an empty query visibleItems is null, which getCount turns into 0 rows;
                // query becomes "", so no highlight is drawn.
                visibleItems = (ArrayList<SelectedFile>) results.values;
                query = constraint.toString();
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Adds file to AppState.selectedFiles at most once, matching packages by package id and other
     * files by path, both ignoring case. The change is posted on the bus only when the file was
     * actually added.
     */
    private void addToSelection(SelectedFile file) {
        // Packages are compared only with package entries; other files are compared by path with
        // every entry, so each entry needs a non-null path.
        boolean isFound = false;

        if (file.isPackage()) {
            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                if (AppState.selectedFiles.get(i).isPackage()) {
                    if (AppState.selectedFiles.get(i).getPackageId().equalsIgnoreCase(file.getPackageId())) {
                        isFound = true;
                        break;
                    }
                }
            }
        } else {

            for (int i = 0; i < AppState.selectedFiles.size(); i++) {
                if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(file.getPath())) {
                    isFound = true;
                    break;
                }
            }
        }
        if (!isFound) {
            if (file.isPackage()) {
                AppState.selectedFiles.add(file);
                // Packages post "+" plus the id; other files post a JSON object with "act", "id"
                // and "path".
                BusHolder.getBus().post("+" + file.getId());
            } else {
                try {
                    AppState.selectedFiles.add(file);
                    JSONObject object = new JSONObject();
                    object.put("act", "+");
                    object.put("id", file.getId());
                    object.put("path", file.getPath());
                    String jsonString = object.toString();
                    if (jsonString != null) {
                        BusHolder.getBus().post(jsonString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes only the first entry of AppState.selectedFiles that matches by package id or by
     * path, ignoring case. The removal is posted before the entry is taken out.
     */
    private void removeFromSelection(SelectedFile file) {

        for (int i = 0; i < AppState.selectedFiles.size(); i++) {
            // The package id of file is compared with every entry's package id, including entries
            // that are not packages, so file.getPackageId() must be non-null.
            if (file.isPackage()) {
                if (file.getPackageId().equalsIgnoreCase(AppState.selectedFiles.get(i).getPackageId())) {
                    BusHolder.getBus().post("-" + file.getId());
                    AppState.selectedFiles.remove(i);
                    break;
                }
            } else {
                if (AppState.selectedFiles.get(i).getPath().equalsIgnoreCase(file.getPath())) {
                    try {

                        JSONObject object = new JSONObject();
                        object.put("act", "-");
                        object.put("id", file.getId());
                        object.put("path", file.getPath());
                        String jsonString = object.toString();
                        if (jsonString != null) {
                            BusHolder.getBus().post(jsonString);
                        }
                        AppState.selectedFiles.remove(i);
                        break;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // If building the JSON fails, the loop stops and the entry stays in
                        // AppState.selectedFiles.
                        break;
                    }
                }
            }
        }

    }

    /**
     * Returning false means a Handler using this callback goes on to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only passes the call to ArrayAdapter.
        super.notifyDataSetChanged();
    }

    /*--------------------------Uncheck the item name from unselected------------------------------*/
    @Subscribe
    public void unCheckItem(String n) {
        // "reset" clears every visible flag. "+s" or "-s" followed by a key sets or clears the
        // first visible item whose path or package id equals the key, ignoring case. A '+' or '-'
        // string whose second character is not 's' is ignored, and any other string is treated as
        // an id to clear. A lone "+" or an empty string makes charAt throw, and the outer catch
        // logs it.
        if (n != null) {
            try {
                if (n.equalsIgnoreCase("reset")) {
                    // Only flags change here; AppState.selectedFiles is left as it is, unlike in
                    // BottomSheetAdapter.
                    if (visibleItems != null) {
                        for (int i = 0; i < visibleItems.size(); i++) {
                            visibleItems.get(i).setSelected(false);
                        }
                        notifyDataSetChanged();
                    }
                } else if (n.charAt(0) == '+') {
                    if (n.charAt(1) == 's') {
                        try {
                            // Drops the two-character prefix: "+s/x/y.jpg" gives "/x/y.jpg".
                            String name = n.substring(2, n.length());
                            if (name != null) {
                                if (!TextUtils.isEmpty(name)) {
                                    for (int i = 0; i < visibleItems.size(); i++) {
                                        // A null path or package id simply fails to match, since
                                        // equalsIgnoreCase(null) returns false.
                                        if (name.equalsIgnoreCase(visibleItems.get(i).getPath()) ||
                                                name.equalsIgnoreCase(visibleItems.get(i).getPackageId())) {
                                            visibleItems.get(i).setSelected(true);
                                            break;
                                        }
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    Crashlytics.log("Name empty de + ao event -> " + n);
                                }
                            } else {
                                Crashlytics.log("Name null de + ao event -> " + n);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                } else if (n.charAt(0) == '-') {
                    if (n.charAt(1) == 's') {
                        try {
                            String name = n.substring(2, n.length());
                            if (name != null) {
                                if (!TextUtils.isEmpty(name)) {
                                    for (int i = 0; i < visibleItems.size(); i++) {
                                        if (name.equalsIgnoreCase(visibleItems.get(i).getPath()) ||
                                                name.equalsIgnoreCase(visibleItems.get(i).getPackageId())) {
                                            visibleItems.get(i).setSelected(false);
                                            break;
                                        }
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    Crashlytics.log("Name empty de - ao event -> " + n);
                                }
                            } else {
                                Crashlytics.log("Name null de - ao event -> " + n);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                } else {
                    for (int i = 0; i < visibleItems.size(); i++) {
                        // Each visible item needs a non-null id, or getId().equalsIgnoreCase
                        // throws and the outer catch logs it. A JSON string posted by
                        // addToSelection starts with '{', so it lands in this branch and is
                        // compared with the ids.
                        if (visibleItems.get(i).getId().equalsIgnoreCase(n)) {
                            visibleItems.get(i).setSelected(false);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

    }


    /*--------------------------------- Need to reset filter------------------------------*/
    public void resetFilter() {
        // Clearing query removes the highlight, and visibleItems aliases allItems again, so flags
        // set while filtering stay on the shared objects.
        try {
            query = null;
            visibleItems = allItems;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
