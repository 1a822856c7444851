/*
 * Backs a RecyclerView gallery that shows either a grouped list, where each header row is followed
 * by its picture rows, or a folder mode that holds only the header rows. One check state per row
 * is kept in the static checkStates list at the same index as items, and picture choices are
 * mirrored into the shared AppState.selectedFiles list and announced on the Otto bus as "+s"/"-s"
 * strings. The bus handler unCheckItem takes selection changes made elsewhere and maps them back
 * to rows through positionByPath. Whenever items is replaced, the state tables must be rebuilt in
 * the same order that updateList uses: first the tables, then restoreSelections, then applyAction
 * to work out the header checks.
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
import com.dortano.sender.model.CheckState;
import com.dortano.sender.model.FileItem2;
import com.dortano.sender.model.SelectedFile;
import com.dortano.sender.fragments.GalleryFragment;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static and overwritten by the constructor and by updateList, so every adapter instance reads
     * the same list. In folder mode it holds only header rows, and otherwise the whole grouped
     * list.
     */
    public static List<FileItem2> items=new ArrayList<>();
    /**
     * The whole grouped list, kept so that folder mode can find the pictures under a header and
     * reopen a folder in grouped mode.
     */
    public static ArrayList<FileItem2> fullList=new ArrayList<>();
    Context context;
    /**
     * One entry per row of items at the same index, and onBindViewHolder reads both lists by
     * position, so they must keep the same length. A checked header means its whole group is
     * checked.
     */
    private static List<CheckState> checkStates=new ArrayList<>();
    /**
     * Maps an item path to its row index in items. If two rows share a path, put keeps the later
     * index.
     */
    private static HashMap<String,Integer> positionByPath=new HashMap<>();
    /**
     * The value getItemViewType returns for header rows, and onCreateViewHolder picks the header
     * layout on it. Every other row uses picViewType.
     */
    private final int headerViewType=0;
    private final int picViewType=1;
    /**
     * updateList checks this for null before it asks for a scroll, but the folder-opening
     * listeners call it without a check.
     */
    private GalleryFragment fragment;
    /**
     * Loaded once from the app assets in the constructor and applied to both kinds of header
     * title.
     */
    Typeface typeface;


    /**
     * One inflated layout carries both the plain header card and the folder header layout.
     * onBindViewHolder shows one of them and hides the other, depending on folderMode.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder{

        public CardView headerCard;
        public TextView titleText;
        public ImageView checkAll;
        public RelativeLayout folderHeaderLayout;
        public ImageView folderIcon;
        public ImageView folderCheckAll;
        public TextView folderName;


        public HeaderHolder(View view) {
            super(view);
            headerCard= (CardView) view.findViewById(R.id.plain_header_layout);
            titleText= (TextView) view.findViewById(R.id.tv_header);
            checkAll= (ImageView) view.findViewById(R.id.header_check_all);
            folderHeaderLayout= (RelativeLayout) view.findViewById(R.id.folder_header_layout);
            folderCheckAll= (ImageView) view.findViewById(R.id.header_check_all_folder);
            folderIcon= (ImageView) view.findViewById(R.id.iv_folder_header);
            folderName= (TextView) view.findViewById(R.id.tv_folder_name);

        }
    }

    /**
     * Holds the thumbnail, the selection mark, and the layout that takes taps to toggle the
     * selection.
     */
    public class PicHolder extends RecyclerView.ViewHolder{

        ImageView picImage,selectedIcon;
        RelativeLayout picLayout;

        public PicHolder(View view) {
            super(view);
            picImage= (ImageView) view.findViewById(R.id.iv_cv_pic_adapter);
            picLayout= (RelativeLayout) view.findViewById(R.id.rl_pics);
            selectedIcon= (ImageView) view.findViewById(R.id.frag_pics_iv_selected);

        }

    }

    /**
     * Stores the list in the static items field and builds fresh state tables for it. folderMode
     * starts false, so the first binding uses the grouped layout.
     */
    public MediaAdapter(ArrayList<FileItem2> items,Context context,GalleryFragment fragment){
        this.items=items;
        this.context=context;
        this.fragment=fragment;
        // Registering lets Otto deliver posted Strings to unCheckItem. That includes the strings
        // this adapter posts itself.
        BusHolder.getBus().register(this);
        typeface=Typeface.createFromAsset(context.getAssets() , "fonts/reg.otf");

        try {
            // The tables are static and may still hold entries from an earlier adapter, so they
            // are cleared before being refilled.
            checkStates.clear();
            positionByPath.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Every row starts unchecked. For example, items [header A, pic1, pic2] give three false
        // states, and positionByPath maps the paths of rows 0, 1 and 2 to those indices.
        for(int i=0;i<items.size();i++){
            checkStates.add(new CheckState(i,false));
            positionByPath.put(items.get(i).getPath(),i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // Header rows inflate layout_header. Any other view type gets the picture layout.
        if(viewType==headerViewType){
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_header,parent,false);
            HeaderHolder holder=new HeaderHolder(view);
            return holder;
        }else {
            View view= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_adapter_pics,parent,false);
            PicHolder holder=new PicHolder(view);
            return holder;
        }



    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Both lookups use the same adapter position, which relies on checkStates and items having
        // been rebuilt together.
        final CheckState state=checkStates.get(position);
        final FileItem2 item=items.get(position);

        // In folder mode, items holds only header rows (updateList filters them), so only the
        // HeaderHolder branch binds anything there.
        if(folderMode){
            if (holder instanceof HeaderHolder) {

                ((HeaderHolder) holder).headerCard.setVisibility(View.GONE);
                ((HeaderHolder) holder).folderHeaderLayout.setVisibility(View.VISIBLE);
                ((HeaderHolder) holder).folderName.setText(item.getFolderName());
                ((HeaderHolder) holder).folderName.setTypeface(typeface);

                // The folder icon is the image at the header item's own path, scaled to 100x100 by
                // Glide.
                Glide.with(context)
                        .load(item.getPath())
                        .apply(new RequestOptions().override(100,100))
                        .into(((HeaderHolder) holder).folderIcon);

                // The mark reflects the header's stored state. syncFolderHeaders and
                // setFolderChecked are what change it for folders.
                if(state.getSelected()){
                    ((HeaderHolder) holder).folderCheckAll.setImageResource(R.drawable.icon_selected);
                }else {
                    ((HeaderHolder) holder).folderCheckAll.setImageResource(R.drawable.empty_circle);
                }

                ((HeaderHolder) holder).folderCheckAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The header state and the folder's selection change together.
                        // setFolderChecked adds or removes the folder's pictures in
                        // AppState.selectedFiles using fullList, because those pictures are not
                        // rows of items in this mode.
                        if(checkStates.get(position).getSelected()){
                            checkStates.get(position).setSelected(false);
                            setFolderChecked(position,false);
                            ((HeaderHolder) holder).folderCheckAll.setImageResource(R.drawable.empty_circle);
                        }else {
                            checkStates.get(position).setSelected(true);
                            setFolderChecked(position,true);
                            ((HeaderHolder) holder).folderCheckAll.setImageResource(R.drawable.icon_selected);
                        }
                    }
                });

                ((HeaderHolder) holder).folderName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the folder by switching back to grouped mode over fullList. The
                        // tapped row's index in the folder list is passed as initialPosition,
                        // which makes updateList ask the fragment to scroll and run the header
                        // pass.
                        updateList(fullList,false,position);
                        fragment.setFolderOpen(true);
                    }
                });

                ((HeaderHolder) holder).folderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the icon does the same as tapping the folder name.
                        updateList(fullList,false,position);
                        fragment.setFolderOpen(true);
                    }
                });

            }
        }else {
            // In grouped mode the plain header card is shown with the folder name as its title.
            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).headerCard.setVisibility(View.VISIBLE);
                ((HeaderHolder) holder).folderHeaderLayout.setVisibility(View.GONE);
                ((HeaderHolder) holder).titleText.setText(item.getFolderName());
                ((HeaderHolder) holder).titleText.setTypeface(typeface);

                if(state.getSelected()){
                    ((HeaderHolder) holder).checkAll.setImageResource(R.drawable.icon_selected);
                }else {
                    ((HeaderHolder) holder).checkAll.setImageResource(R.drawable.empty_circle);
                }

                ((HeaderHolder) holder).checkAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling a header applies the same state to every picture row after it,
                        // up to the next header, through checkRange. That also keeps
                        // AppState.selectedFiles in step.
                        if(checkStates.get(position).getSelected()){
                            checkStates.get(position).setSelected(false);
                            checkRange(position,false);
                            ((HeaderHolder) holder).checkAll.setImageResource(R.drawable.empty_circle);
                        }else {
                            checkStates.get(position).setSelected(true);
                            checkRange(position,true);
                            ((HeaderHolder) holder).checkAll.setImageResource(R.drawable.icon_selected);
                        }
                    }
                });
            } else {
                // The old drawable is cleared first so that a recycled view does not show the
                // previous thumbnail while Glide loads. Load errors are logged to Crashlytics and
                // binding goes on.
                try {
                    ((PicHolder) holder).picImage.setImageDrawable(null);
                    Glide.with(context)
                            .load(item.getPath())
                            .apply(new RequestOptions().override(100, 100))
                            .into(((PicHolder) holder).picImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                // The mark comes from checkStates, which restoreSelections and the bus handler
                // keep in step with AppState.selectedFiles.
                if (state.getSelected()) {
                    ((PicHolder) holder).selectedIcon.setImageResource(R.drawable.icon_selected);
                } else {
                    ((PicHolder) holder).selectedIcon.setImageResource(R.drawable.empty_circle);
                }

                ((PicHolder) holder).picLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //uncheck
                        if (checkStates.get(position).getSelected()) {
                            // Unchecking removes only the first entry whose path matches, ignoring
                            // case. The "-s" post goes out before that entry is removed.
                            checkStates.get(position).setSelected(false);
                            ((PicHolder) holder).selectedIcon.setImageResource(R.drawable.empty_circle);
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(items.get(position).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                                    AppState.selectedFiles.remove(j);
                                    break;
                                }
                                // Stops the scan once the shared list has become empty.
                                if(AppState.selectedFiles.size()==0){
                                    break;
                                }
                            }

                        } else {
                            // Checking adds a new SelectedFile for this row's file.
                            checkStates.get(position).setSelected(true);
                            ((PicHolder) holder).selectedIcon.setImageResource(R.drawable.icon_selected);

                            Uri fileURI;
                            // Above API 23 the Uri comes from the app's FileProvider, with read
                            // and write grants. Older versions use a plain file Uri.
                            if (Build.VERSION.SDK_INT > 23) {
                                fileURI = FileProvider.getUriForFile(context,"com.dortano.sender.provider",new File(items.get(position).getPath()));
                                context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }else {
                                fileURI = Uri.fromFile(new File(items.get(position).getPath()));
                            }
                            // The id is "p" plus the row index. restoreSelections and
                            // syncFolderHeaders pick out picture entries by that leading 'p'.
                            SelectedFile selectedFile = new SelectedFile("p" + position, false, fileURI
                                   , "", items.get(position).getPath(),
                                    items.get(position).getName());
                            AppState.selectedFiles.add(selectedFile);
                            // Announces the addition with the "+s" prefix followed by the path.
                            BusHolder.getBus().post("+s" + selectedFile.getPath());
                        }
                        // After either branch, the group's header is rechecked, so a header
                        // becomes checked once all its pictures are and unchecked as soon as one
                        // is not.
                        updateGroupHeader(position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows items, so in folder mode it is the number of folders.
        return items.size();
    }

    /**
     * Otto calls this for every String posted on the bus. It handles three shapes: a 'p'-prefixed
     * id with the path after '|', the literal "reset", or a JSON object with id, act and path
     * fields.
     */
    @Subscribe
    public void unCheckItem(String id){

        JSONObject jsonObject;
        // Both default to empty, so input that is not JSON, or JSON whose id does not start with
        // 'p', leaves the action empty.
        String action="";
        String path="";

        if(id!=null){
            // A parse failure is swallowed on purpose: plain strings such as "p..|path" and
            // "reset" reach the branches below this way.
            try {
                jsonObject=new JSONObject(id);
                // only picture entries carry an action for this adapter
                if(jsonObject.getString("id").charAt(0)=='p') {
                    action=jsonObject.getString("act");
                    try {
                        path = jsonObject.getString("path");
                    }catch (Exception ee){}
                }
            }catch (Exception e){}
        }

        // The path is the text after the first '|'. For example, "p3|/sdcard/a.jpg" gives
        // "/sdcard/a.jpg". Without a '|', indexOf returns -1 and the whole id is used.
        if(id.charAt(0)=='p'){
            String temp=id.substring(id.indexOf('|')+1,id.length());
            // In grouped mode the matching row is unchecked and its header recomputed. In folder
            // mode every header is recomputed from AppState.selectedFiles.
            if(!folderMode) {
                if (positionByPath.containsKey(temp)) {
                    int position = positionByPath.get(temp);
                    checkStates.get(position).setSelected(false);
                    updateGroupHeader(position);
                    notifyDataSetChanged();
                }
            }else {
                syncFolderHeaders();
            }
        }else if(id.equalsIgnoreCase("reset")){
            // Only the check states are reset. positionByPath and AppState.selectedFiles stay as
            // they were.
            checkStates.clear();
            for(int i=0;i<items.size();i++){
                checkStates.add(new CheckState(i,false));
            }

            notifyDataSetChanged();

        }else if(action==null || TextUtils.isEmpty(action)){

        }else if(action.equalsIgnoreCase("+")){
                // A "+" marks the row as checked without touching AppState.selectedFiles, which
                // the sender is expected to have updated already.
                if(!folderMode) {
                    if (path != null && !TextUtils.isEmpty(path)) {
                        if (positionByPath.containsKey(path)) {
                            int position = positionByPath.get(path);
                            checkStates.get(position).setSelected(true);
                            updateGroupHeader(position);
                            notifyDataSetChanged();
                        }
                    }
                }else {
                    syncFolderHeaders();
                }
        }else if(action.equalsIgnoreCase("-")){
            // Mirrors the "+" branch, except that the row is unchecked.
            if(!folderMode) {
                if(path!=null && !TextUtils.isEmpty(path)) {
                    if (positionByPath.containsKey(path)) {
                        int position = positionByPath.get(path);
                        checkStates.get(position).setSelected(false);
                        updateGroupHeader(position);
                        notifyDataSetChanged();
                    }
                }
            }else {
                syncFolderHeaders();
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The view type is decided only by the item's header flag.
        if(items.get(position).isHeader()){
            return headerViewType;
        }else {
            return picViewType;
        }
    }

    /**
     * Walks the rows after a header until the next header or the end of the list. It sets each
     * row's state and syncs AppState.selectedFiles: checking adds an entry only if none has the
     * same path (ignoring case), and unchecking removes every matching entry. Exceptions are
     * caught, so rows handled before a failure stay changed.
     */
    private void checkRange(int position,boolean checkUncheck) {
        try {
            if (enabled) {
                int size = checkStates.size();
                // Bounded by checkStates.size, which matches the item count because both are
                // rebuilt together.
                for (int i = position + 1; i < size; i++) {
                    if (items.get(i).isHeader()) {
                        break;
                    } else {
                        checkStates.get(i).setSelected(checkUncheck);

                        SelectedFile selectedFile = null;
                        if (checkUncheck) {
                            boolean found = false;
                            // The duplicate scan keeps a picture that was already selected from
                            // being added a second time.
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(items.get(i).getPath())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Uri fileURI;
                                if (Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context,"com.dortano.sender.provider",new File(items.get(i).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }else {
                                    fileURI = Uri.fromFile(new File(items.get(i).getPath()));
                                }

                                // The id uses this row's index in items, with the same 'p' prefix
                                // as single taps.
                                selectedFile = new SelectedFile("p" + i, false, fileURI
                                        , "", items.get(i).getPath(),
                                        items.get(i).getName());
                                AppState.selectedFiles.add(selectedFile);
                                // The add is announced only when the entry carries a path.
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }
                            }
                        } else {
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(items.get(i).getPath())) {
                                    BusHolder.getBus().post("-s" + AppState.selectedFiles.get(j).getPath());
                                    AppState.selectedFiles.remove(j);
                                    // Stepping j back after a removal keeps the entry that shifted
                                    // into slot j from being skipped.
                                    j--;
                                }
                                if(AppState.selectedFiles.size()==0){
                                    break;
                                }
                            }
                        }
                        // Notifies once for each row changed, so the whole list is redrawn for
                        // every row in the group.
                        notifyDataSetChanged();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recomputes one group's header and returns where the group ends: the index of the next
     * header, or the item count at the end of the list. For example, in rows [H0, p1, p2, H3],
     * calling it from 1 gives start 0 and end 3, and header 0 is checked only if rows 1 and 2 both
     * are. Called on a header row, the forward scan stops at once and the group is empty.
     */
    private int updateGroupHeader(int selectedPosition){
        int finalPosition=-1;
        try{
            if(enabled){
            int start=-1;
            // The backward scan includes selectedPosition itself, so a header position is its own
            // start.
            for(int i=selectedPosition;i>=0;i--){
                if(items.get(i).isHeader()){
                    start=i;
                    break;
                }
            }

            for(int i=selectedPosition;i<checkStates.size();i++){
                if(items.get(i).isHeader()){
                    finalPosition=i;
                    break;
                }else {
                    // While only picture rows are seen, the end sits one past the last row. So
                    // [H0, p1, p2] from 1 ends at 3.
                    finalPosition=i+1;
                }
            }

            // Rows above the first header have no header to update, so the method returns without
            // any change.
            if(start<0 || finalPosition<0){
                return finalPosition;
            }

            // an empty group leaves its header unchecked
            boolean allSelected=false;
            for(int i=start+1;i<finalPosition;i++){
                if(checkStates.get(i).getSelected()){
                    allSelected=true;
                }else {
                    allSelected=false;
                    break;
                }
            }

            checkStates.get(start).setSelected(allSelected);
            notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return finalPosition;
    }


    /**
     * Set only by updateList. It decides which binding branch and which bus-handling branch run.
     */
    private boolean folderMode=false;
    /**
     * Gates checkRange and updateGroupHeader. When false, both leave the states unchanged.
     */
    private static boolean enabled=true;

       /**
        * Replaces the shown list and rebuilds everything that depends on it. It swaps items (and
        * fullList where needed), rebuilds the state tables, restores checks from
        * AppState.selectedFiles, and then recomputes the header checks with applyAction.
        */
       public void updateList(ArrayList<FileItem2> newList, boolean isFolderMode,int initialPosition){
        folderMode=isFolderMode;

        if(folderMode){
            //initiate folder mode list
            fullList =newList;
            // For example, newList [H A, a1, H B, b1] gives items [H A, H B], with two states and
            // only the header paths in positionByPath.
            ArrayList<FileItem2> folderList = new ArrayList<>();

            for(int i=0;i<newList.size();i++){
                if(newList.get(i).isHeader()){
                    folderList.add(newList.get(i));
                }
            }

            items=folderList;
        }else if(!folderMode){
            items= newList;
        }

        // Any non-negative initialPosition also stores newList as fullList and asks the fragment
        // to scroll to that section.
        if(initialPosition>=0){
            fullList=newList;
            notifyDataSetChanged();
            if(fragment!=null){
                fragment.scrollToSection(initialPosition);
            }
        }

        try {
            checkStates.clear();
            positionByPath.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Rebuilt only after items has been swapped, so the indices refer to the new list.
        for(int i=0;i<items.size();i++){
            checkStates.add(new CheckState(i,false));
            positionByPath.put(items.get(i).getPath(),i);
        }
        notifyDataSetChanged();
        // Rows are checked again from the shared selection before the header pass runs, since the
        // header pass reads those row states.
        restoreSelections();

        // Actions 1 and 3 run the same header pass, and action 2 runs the folder sync, so the call
        // order here only repeats work.
        if(initialPosition>0){
            applyAction(3);
        }

        if(!folderMode){
            applyAction(1);
        }

        if(folderMode){
            applyAction(2);
        }

    }

    /**
     * Checks every row of items, in grouped mode only, whose path matches a 'p' entry in
     * AppState.selectedFiles, ignoring case. Headers are left for applyAction to work out.
     */
    public void restoreSelections(){
        try {
            if (!folderMode) {
                ArrayList<SelectedFile> preSelectedPics = new ArrayList<>();
                if (AppState.selectedFiles != null && AppState.selectedFiles.size() > 0) {
                    for (SelectedFile s : AppState.selectedFiles) {
                        // charAt(0) requires each selected id to be non-empty.
                        if (s.getId().charAt(0) == 'p') {
                            preSelectedPics.add(s);
                        }
                    }
                }
                if (preSelectedPics.size() > 0) {
                    for (int i = 0; i < preSelectedPics.size(); i++) {
                        for (int j = 0; j < items.size(); j++) {
                            if (preSelectedPics.get(i).getPath().equalsIgnoreCase(items.get(j).getPath())) {
                                checkStates.get(j).setSelected(true);
                                notifyItemChanged(j);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Action 1 and action 3 both run a header pass over the checked rows, action 2 syncs the
     * folder headers, and any other value does nothing.
     */
    public void applyAction(int action){
        if (action == 1) {
            for (int i = 0; i < checkStates.size(); i++) {
                if (checkStates.get(i).getSelected()) {
                    int res = updateGroupHeader(i);
                    // Jumping to the returned group end means each group is recomputed once. For
                    // example, in [H0, p1, p2, H3, p4] with p1 checked, i becomes 3 and the loop
                    // goes on at 4. A result of 0 or -1 leaves i where it was.
                    if (res > 0) {
                        i = res;
                    }
                }
            }
        }else if (action == 2) {

            syncFolderHeaders();

        }else if(action==3){
            for (int i = 0; i < checkStates.size(); i++) {
                if (checkStates.get(i).getSelected()) {
                    int res = updateGroupHeader(i);
                    if (res > 0) {
                        i = res;
                    }
                }
            }
        }
    }

    /**
     * In folder mode, selects or deselects every picture in the folder that has the header at this
     * position. It works on fullList, because items holds only headers, and it changes
     * AppState.selectedFiles and the bus without touching the picture row states.
     */
    public void setFolderChecked(int position,boolean select){
        try {
            if (folderMode) {
                String folderName = items.get(position).getFolderName();

                int start = -1, end = -1;

                // start is set at the first header with a matching name (ignoring case), and the
                // next header after it ends the scan.
                for (int i = 0; i < fullList.size(); i++) {
                    if (fullList.get(i).isHeader() && fullList.get(i).getFolderName().equalsIgnoreCase(folderName)) {
                        start = i;
                    }

                    if (start > -1 && i > start) {
                        if (fullList.get(i).isHeader()) {
                            end = i;
                            break;
                        } else {
                            end = i;
                        }
                    }
                }

                // the range only reaches past its last index at the end of the list
                if (end + 1 == fullList.size()) {
                    // For example, in fullList [H A, a1, a2, H B, b1], folder B gives start 3 and
                    // end 4, which becomes 5 so that b1 is included. Folder A gives rows 1 to 2.
                    end += 1;
                }

                if (start > -1 && end > -1) {
                    for (int i = start + 1; i < end; i++) {

                        if (select) {
                            SelectedFile selectedFile = null;

                            boolean found = false;
                            for (int j = 0; j < AppState.selectedFiles.size(); j++) {
                                if (AppState.selectedFiles.get(j).getPath().equalsIgnoreCase(fullList.get(i).getPath())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Uri fileURI;
                                if (Build.VERSION.SDK_INT > 23) {
                                    fileURI = FileProvider.getUriForFile(context,"com.dortano.sender.provider",new File(fullList.get(i).getPath()));
                                    context.grantUriPermission(context.getPackageManager().toString(), fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }else {
                                    fileURI = Uri.fromFile(new File(fullList.get(i).getPath()));
                                }

                                // The ids use the fullList index here, whereas single taps and
                                // checkRange use the items index.
                                selectedFile = new SelectedFile("p" + i, false, fileURI
                                           , "", fullList.get(i).getPath(),
                                        fullList.get(i).getName());
                                AppState.selectedFiles.add(selectedFile);
                                if (selectedFile.getPath() != null) {
                                    BusHolder.getBus().post("+s" + selectedFile.getPath());
                                }
                            }
                        } else {
                            // Deselecting removes only the first entry with a matching path for
                            // each picture.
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
                    notifyDataSetChanged();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Derives folder header checks from the picture entries ('p' ids) in AppState.selectedFiles.
     * It makes one pass over fullList: a folder counts as selected only if every picture under its
     * header is in the set. The result is applied to items when the next header or the end of the
     * list is reached. In folder mode, with no picture entries at all, every folder shows
     * unchecked.
     */
    public void syncFolderHeaders(){
        try{
            if (folderMode) {
                // In folder mode all headers are cleared first, and the pass below checks only the
                // folders that are fully selected.
                for (CheckState state : checkStates) {
                    state.setSelected(false);
                }
                notifyDataSetChanged();
            }
            if (AppState.selectedFiles.size() > 0) {
                HashSet<String> hashSet = new HashSet<>();

                for (SelectedFile s : AppState.selectedFiles) {
                    // Only entries whose id starts with 'p' count as pictures for this sync.
                    if (s.getId().charAt(0) == 'p') {
                        hashSet.add(s.getPath());
                    }
                }

                if (hashSet.size() > 0) {
                    String currActiveFolder = "";
                    boolean firstMatch = true;
                    boolean availableNext = false;

                    for (int i = 0; i < fullList.size(); i++) {
                        if (fullList.get(i).isHeader()) {

                            String folderName = "";
                            // The first row sets the starting folder name. This assumes that
                            // fullList begins with a header.
                            if (i == 0) {
                                folderName = fullList.get(i).getFolderName();
                                currActiveFolder = folderName;
                            } else {
                                folderName = fullList.get(i).getFolderName();
                            }

                            // When a header is reached and the folder before it was fully matched,
                            // the first row of items with that folder name is checked.
                            // availableNext is cleared only if such a row is found.
                            if (availableNext) {
                                //select folder
                                for (int j = 0; j < items.size(); j++) {
                                    if (items.get(j).getFolderName().equalsIgnoreCase(currActiveFolder)) {
                                        checkStates.get(j).setSelected(true);
                                        notifyDataSetChanged();
                                        availableNext = false;
                                        break;
                                    }
                                }
                            } else {

                            }

                            currActiveFolder = folderName;
                            firstMatch = true;

                        } else {

                            // Once one picture of the current folder is missing from the set,
                            // firstMatch stays false and the rest of that folder's pictures are
                            // skipped.
                            if (firstMatch) {
                                if (hashSet.contains(fullList.get(i).getPath())) {
                                    firstMatch = true;
                                    availableNext = true;
                                } else {
                                    firstMatch = false;
                                    availableNext = false;

                                    // In folder mode a miss unchecks every header with the current
                                    // folder name at once. In grouped mode the headers are left to
                                    // updateGroupHeader.
                                    if (folderMode) {
                                        //unselect folder
                                        for (int j = 0; j < items.size(); j++) {
                                            if (items.get(j).isHeader() && items.get(j).getFolderName().equalsIgnoreCase(currActiveFolder)) {
                                                checkStates.get(j).setSelected(false);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The last folder has no header after it to trigger the check, so the
                        // final index settles it here.
                        if (i == fullList.size() - 1) {
                            //clean up
                            if (availableNext) {
                                for (int j = 0; j < items.size(); j++) {
                                    if (items.get(j).getFolderName().equalsIgnoreCase(currActiveFolder)) {
                                        checkStates.get(j).setSelected(true);
                                        notifyDataSetChanged();
                                        break;
                                    }
                                }
                            } else if (!availableNext) {
                                if (folderMode) {
                                    //unselect folder
                                    for (int j = 0; j < items.size(); j++) {
                                        if (items.get(j).isHeader() && items.get(j).getFolderName().equalsIgnoreCase(currActiveFolder)) {
                                            checkStates.get(j).setSelected(false);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
