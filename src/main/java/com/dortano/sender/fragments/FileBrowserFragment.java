/*
 * Lets the user browse folders on the device's primary and secondary storage volumes, with a file
 * list and a tappable breadcrumb bar. onCreateView finds each volume's root from the app-specific
 * directories, fills the capacity bars, lists the primary root and wires the click handlers. Every
 * navigation sets currentPath; loadFiles then reads that field, and showPath rebuilds pathSegments
 * for the breadcrumb. pathHistory is a stack of visited folders that goBack pops. Tapping a volume
 * or a breadcrumb segment rebuilds that stack from the volume root, so back then steps up through
 * the parent folders.
 */
package com.dortano.sender.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dortano.sender.R;
import com.dortano.sender.adapter.FileAdapter;
import com.dortano.sender.adapter.PathAdapter;
import com.dortano.sender.model.FileItem;
import com.dortano.sender.utils.FileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.StringTokenizer;

public class FileBrowserFragment extends Fragment {


    private View rootView; // to hold the root view
    private RecyclerView docsList;
    private RecyclerView pathList;
    private LinearLayoutManager docsLayoutManager;
    private LinearLayoutManager pathLayoutManager;
    private FileAdapter fileAdapter;
    PathAdapter pathAdapter;
    private ArrayList<FileItem> files = new ArrayList<>();

    /**
     * Volume roots: each is the app-specific files directory with the package part cut off, so it
     * ends with a slash, or it is empty when that volume was not found.
     */
    private String internalPath;
    private String externalPath;
    private String lastPath ;
    /**
     * Folder that loadFiles lists; every navigation sets it before calling loadFiles.
     */
    private String currentPath;
    RelativeLayout internalStorageLayout;
    RelativeLayout externalStorageLayout;
    RelativeLayout usbStorageLayout;
    TextView internalStorageLabel;
    TextView externalStorageLabel;
    TextView internalCapacityText;
    TextView externalCapacityText;
    View internalCapacityView;
    View externalCapacityView;
    ProgressBar internalProgress;
    ProgressBar externalProgress;
    Typeface typeface;
    /**
     * Set true in onCreateView and by goBack when only the volume root is left on the stack;
     * cleared by every loadFiles call that lists a folder.
     */
    public boolean atRoot;
    /**
     * Breadcrumb labels, starting with the volume label and then one per folder; showPath refills
     * this same list in place.
     */
    ArrayList<String> pathSegments = new ArrayList<>();
    final String separator = "\u203A";
    /**
     * Visited folders; after each navigation the top is currentPath and the bottom is the volume
     * root last chosen.
     */
    Stack<String> pathHistory = new Stack<>();
    /**
     * Factory that stores the section number in the arguments bundle under "section_number".
     */
    public static FileBrowserFragment newInstance(int sectionNumber) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_docs, null);
        docsList = (RecyclerView) rootView.findViewById(R.id.rv_docs);
        docsLayoutManager = new LinearLayoutManager(getContext());
        docsList.setLayoutManager(docsLayoutManager);
        docsList.setHasFixedSize(false);


        pathList = (RecyclerView) rootView.findViewById(R.id.the_path_rv);
        // Horizontal layout, so the breadcrumb segments run left to right in one row.
        pathLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false );
        pathList.setLayoutManager(pathLayoutManager);

        internalStorageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_internal_sto);
        externalStorageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_ext_sto);
        usbStorageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_usb_sto);
        internalStorageLabel = (TextView) rootView.findViewById(R.id.d_tv_int);
        externalStorageLabel = (TextView) rootView.findViewById(R.id.d_tv_ext);
        internalCapacityText = (TextView) rootView.findViewById(R.id.d_tv_int_cap);
        externalCapacityText = (TextView) rootView.findViewById(R.id.d_tv_ext_cap);
        internalProgress = (ProgressBar) rootView.findViewById(R.id.d_prog_int);
        externalProgress = (ProgressBar) rootView.findViewById(R.id.d_prog_ext);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/reg.otf");
        internalStorageLabel.setTypeface(typeface);
        externalStorageLabel.setTypeface(typeface);
        internalCapacityText.setTypeface(typeface);
        externalCapacityText.setTypeface(typeface);
        lastPath = "";
        externalPath = "";
        internalPath = "";
        atRoot = true;
        internalCapacityView = rootView.findViewById(R.id.d_view_int_cap);
        externalCapacityView = rootView.findViewById(R.id.d_view_ext_cap);
        internalCapacityView.setVisibility(View.INVISIBLE);
        externalCapacityView.setVisibility(View.INVISIBLE);

        // getExternalFilesDirs gives one app-specific directory per storage volume, primary first,
        // with a null entry for a volume that is not available. Index 0 sets internalPath and
        // index 1 sets externalPath; further volumes are ignored.
        File[] all_storage = ContextCompat.getExternalFilesDirs(getContext(), null);
        if(all_storage.length > 0){
            for (int i = 0; i < all_storage.length; i++) {
                try{
                    File item = all_storage[i];
                    if(item != null){
                        if(item.exists()){
                            switch (i){
                                case 0:
                                    // Example:
                                    // /storage/emulated/0/Android/data/com.dortano.sender/files
                                    // becomes /storage/emulated/0/, the volume root.
                                    internalPath = item.getAbsolutePath().replace("Android/data/com.dortano.sender/files", "");
                                    break;

                                case 1:
                                    externalPath = item.getAbsolutePath().replace("Android/data/com.dortano.sender/files", "");
                                    break;
                            }
                        }
                    }else if(i == 1){
                        // Only the unavailable volume's path is cleared.
                        externalPath = "";
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }


            // The primary volume is the starting folder and the bottom of the back stack, and its
            // tile is highlighted to match.
            currentPath = internalPath;
            pathHistory.push(currentPath);
            internalStorageLayout.setBackgroundResource(R.drawable.bg_round_lt_blue);

            if(!TextUtils.isEmpty(internalPath)){
                Long intDevFree = new File(internalPath).getFreeSpace();
                Long intDevTotal = new File(internalPath).getTotalSpace();
                // Used space is derived as total minus free, both in bytes for the volume that
                // holds the path.
                Long intDevUsed = intDevTotal - intDevFree;
                String used = Formatter.formatFileSize(getContext(), intDevUsed);
                String total = Formatter.formatFileSize(getContext(), intDevTotal);
                internalCapacityText.setText(used + "/" + total);
                try{
                    // Bar values are whole MiB so they fit the int range of ProgressBar: a 64 GiB
                    // volume of 68719476736 bytes gives a max of 65536.
                    Long usedBytes = intDevUsed/1024/1024;
                    Long totalBytes = intDevTotal/1024/1024;

                    internalProgress.setMax(totalBytes.intValue());
                    internalProgress.setProgress(usedBytes.intValue());
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }
            if(!TextUtils.isEmpty(externalPath)){
                Long extDevFree = new File(externalPath).getFreeSpace();
                Long extDevTotal = new File(externalPath).getTotalSpace();
                Long extDevUsed = extDevTotal - extDevFree;

                String used = Formatter.formatFileSize(getContext(), extDevUsed);
                String total = Formatter.formatFileSize(getContext(), extDevTotal);

                externalCapacityText.setText(used + "/" + total);

                try{
                    Long usedBytes = extDevUsed/1024/1024;
                    Long totalBytes = extDevTotal/1024/1024;

                    externalProgress.setMax(totalBytes.intValue());
                    externalProgress.setProgress(usedBytes.intValue());
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            }else{
                // With no secondary volume, its label and capacity both show N/A, and its tile
                // click does nothing because externalPath stays empty.
                externalCapacityText.setText("N/A");
                externalStorageLabel.setText("N/A");
            }

        }

        // Lists the starting folder, which also clears atRoot. A null result (folder missing or
        // not a directory) leaves fileAdapter unset, and no item clicks are wired.
        files = loadFiles();

        if(files != null){
            fileAdapter = new FileAdapter(files, getContext());
            docsList.setAdapter(fileAdapter);
            fileAdapter.setOnFileClickListener(new FileAdapter.OnFileClickListener() {
                @Override
                public void onFileClick(int position, View view) {
                    try{
                        String newPath = files.get(position).getPath();
                        File ffile = new File(newPath);
                        // Only folders navigate: the new path is pushed before listing, so goBack
                        // can pop it and return to the folder shown now. Taps on plain files do
                        // nothing.
                        if(ffile.isDirectory()){
                            files.clear();
                            currentPath = newPath;
                            pathHistory.push(currentPath);
                            showPath(currentPath);
                            ArrayList<FileItem> temp_files = loadFiles();
                            if(temp_files != null){
                                files = temp_files;
                                fileAdapter.updateFiles(files);
                            }
                        }

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }

        internalStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A volume tap restarts navigation at that root. The listing is loaded first, and
                // only when it succeeds is the history reset to the root alone, the breadcrumb
                // redrawn and the highlight moved.
                if(internalPath != null){
                    if(!TextUtils.isEmpty(internalPath)){
                            currentPath = internalPath;
                            files = loadFiles();
                            if(files != null){
                                fileAdapter.updateFiles(files);
                                try{
                                    pathHistory.clear();
                                    pathHistory.push(currentPath);
                                    showPath(currentPath);
                                    internalStorageLayout.setBackgroundResource(R.drawable.bg_round_lt_blue);
                                    externalStorageLayout.setBackgroundResource(R.drawable.white_round_bg);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                    }
                }
            }
        });

        externalStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(externalPath != null){
                    if(!TextUtils.isEmpty(externalPath)){
                        currentPath = externalPath;
                        files = loadFiles();
                        if(files != null){
                            fileAdapter.updateFiles(files);
                            try{
                                pathHistory.clear();
                                pathHistory.push(currentPath);
                                showPath(currentPath);
                                internalStorageLayout.setBackgroundResource(R.drawable.white_round_bg);
                                externalStorageLayout.setBackgroundResource(R.drawable.bg_round_lt_blue);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        usbStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // This must run before the listener wiring below: showPath creates pathAdapter lazily, so
        // without a first non-empty path the adapter stays null and breadcrumb taps are never
        // handled.
        showPath(currentPath);

        if(pathAdapter != null){
            pathAdapter.setOnPathClickListener(new PathAdapter.OnPathClickListener() {
                @Override
                public void onPathClick(int position, View view) {
                    String newPath = "";
                    try{
                        // Tapping the first segment jumps to the volume root named by segment 0
                        // and resets the history to that root alone.
                        if(position == 0){
                            if(pathSegments.get(0).equalsIgnoreCase("Internal")){
                                newPath = internalPath;
                                if(pathHistory != null){
                                    pathHistory.clear();
                                    pathHistory.push(internalPath);
                                }
                            }else{
                                newPath = externalPath;
                                if(pathHistory != null){
                                    pathHistory.clear();
                                    pathHistory.push(externalPath);
                                }
                            }
                        }else if(position > 0){
                            // A tap on the last segment, the folder already shown, fails this
                            // check and leaves newPath empty, so nothing below changes. Example:
                            // for segments [Internal, DCIM, Camera], position 2 gives 3, which
                            // equals the size and is ignored, while position 1 gives 2 and
                            // navigates.
                            int pposition = position + 1;
                            if(pposition != pathSegments.size()){
                                if(pathSegments.get(0).equalsIgnoreCase("Internal")){
                                    newPath += internalPath;
                                }else{
                                    newPath += externalPath;
                                }
                                if(pathHistory != null){
                                    pathHistory.clear();
                                    pathHistory.push(newPath);
                                }

                                // Rebuilds the tapped folder by appending segments 1..position to
                                // the root and pushing each prefix, so goBack steps up one folder
                                // at a time. Example: position 1 with root /storage/emulated/0/
                                // yields /storage/emulated/0/DCIM/ and a history of [root, root +
                                // DCIM/].
                                for (int i = 1; i <= position; i++) {
                                    if(i < pathSegments.size()){
                                        newPath += pathSegments.get(i) + "/";
                                        pathHistory.push(newPath);
                                    }

                                }
                            }
                        }

                        // An empty newPath returns early inside showPath. Errors in this block are
                        // logged to Crashlytics, and the listing step below still runs.
                        showPath(newPath);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }

                    // Navigates only when the rebuilt path is an existing directory; otherwise the
                    // list and currentPath stay as they were.
                    try{
                        File fl2 = new File(newPath);
                        if(fl2.isDirectory()){
                            files.clear();
                            currentPath = newPath;
                            showPath(currentPath);
                            ArrayList<FileItem> temp_files = loadFiles();
                            if(temp_files != null){
                                files = temp_files;
                                fileAdapter.updateFiles(files);
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }

                }
            });
        }


        return rootView;
    }

    /**
     * Lists currentPath as FileItems sorted by FileComparator, skips hidden entries and passes 0
     * as the size. Returns null when the path does not exist or is not a directory. Returns an
     * empty list when currentPath is empty or the folder has no entries. Callers update the
     * adapter only on a non-null result.
     */
    private ArrayList<FileItem> loadFiles(){
        ArrayList<FileItem> docItems = new ArrayList<>();
        ArrayList<File> fileList = new ArrayList<>();

        try{
            if(!TextUtils.isEmpty(currentPath)){
                File root = new File(currentPath);
                if(!root.exists()){
                    return null;
                }

                if(!root.isDirectory()){
                    return null;
                }

                File[] list = root.listFiles();
                Arrays.sort(list, new FileComparator());
                // Any folder listed, empty or not, clears atRoot; goBack sets it again at the
                // volume root.
                atRoot = false;

                if(list.length > 0){
                    fileList.addAll(Arrays.asList(list)); // convert the array to an ArrayList

                    for(File file : fileList){
                        // don't show hidden files
                        if(!file.isHidden()){
                            docItems.add(new FileItem(file.getName(), file.getAbsolutePath(), 0, file.isDirectory()));
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return docItems;
    }

    public boolean isAtRoot(){
        return atRoot;
    }

    /**
     * Back navigation. With one entry left, the volume root, it only sets atRoot and reloads
     * nothing. Otherwise it pops the current folder and, while atRoot is false, lists the folder
     * now on top.
     */
    public void goBack(){
        if(pathHistory.size() == 1){
            atRoot = true;
        }else  if(pathHistory.size() > 1 ){
            pathHistory.pop();
        }

        if(!atRoot){
            currentPath = pathHistory.lastElement();
            showPath(currentPath);
            ArrayList<FileItem> temp_files = loadFiles();
            if(temp_files != null){
                files = temp_files;
                fileAdapter.updateFiles(files);
            }
        }
    }

    /**
     * Turns a path into breadcrumb labels: the volume root is swapped for "Internal/" or
     * "External/" and the rest is split on slashes, with empty pieces dropped by StringTokenizer.
     * Example: /storage/emulated/0/DCIM/Camera becomes Internal/DCIM/Camera, giving [Internal,
     * DCIM, Camera]. Null or empty paths leave the breadcrumb unchanged.
     */
    private void showPath(String path){
        if(path == null){
            return;
        }

        if(TextUtils.isEmpty(path)){
            return;
        }


        pathSegments.clear();
        if(path.contains(internalPath)){
            path = path.replace(internalPath, "Internal/");
        }

        if(externalPath != null){
            if(!TextUtils.isEmpty(externalPath)){
                if(path.contains(externalPath)){
                    path = path.replace(externalPath, "External/");
                }
            }
        }


        String theSeparator = "/";
        StringTokenizer tokenizer = new StringTokenizer(path, theSeparator);

        while(tokenizer.hasMoreElements()) {
            pathSegments.add(tokenizer.nextToken());
        }

        if(pathSegments.size() > 0){
            if(pathAdapter == null){
                pathAdapter = new PathAdapter(pathSegments, getContext());
                pathList.setAdapter(pathAdapter);
            }else{
                // Points the adapter at the list just refilled and notifies it to redraw.
                pathAdapter.segments = pathSegments;
                pathAdapter.notifyDataSetChanged();
            }

            // Scrolls to the end so the deepest folder stays in view.
            pathList.smoothScrollToPosition(pathAdapter.getItemCount());
        }
    }
}
