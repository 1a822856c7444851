/*
 * Main screen of the app: it shows a six-page tab pager of apps, pictures, videos, music, search
 * results and files, and sends what the user picked. The pager is built only once storage write
 * permission is granted, either in onCreate or in onRequestPermissionsResult, and then waitForLoad
 * polls AppState.loadCount in the background until the page loaders have reported. Selection lives
 * in the static AppState.selectedFiles list, shared with the fragments and adapters. The send
 * button turns that list into one ACTION_SEND_MULTIPLE intent aimed at a target the user picks.
 * The drawer's extract item turns selected packages into ApplicationInfo entries and runs one
 * extraction at a time, with a progress dialog fed by "prog_main" local broadcasts.
 */
package com.dortano.sender;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dortano.sender.activities.PrivacyPolicy;
import com.dortano.sender.adapter.AudioListAdapter;
import com.dortano.sender.adapter.AppList;
import com.dortano.sender.adapter.MediaAdapter;
import com.dortano.sender.adapter.ShareAdapter;
import com.dortano.sender.adapter.VideoAdapter;
import com.dortano.sender.fragments.AppListFragment;
import com.dortano.sender.fragments.AudioFragment;
import com.dortano.sender.fragments.ExtractFragment;
import com.dortano.sender.fragments.FileBrowserFragment;
import com.dortano.sender.fragments.GalleryFragment;
import com.dortano.sender.fragments.SearchFragment;
import com.dortano.sender.fragments.VideoFragment;
import com.dortano.sender.model.NamePair;
import com.dortano.sender.utils.ApkExtractor;
import com.dortano.sender.utils.AppState;
import com.dortano.sender.utils.BusHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that also listens to the drawer's items and to the toolbar search view. Most fields
 * hold views or state that one callback sets and a later callback reads, so their lifetimes follow
 * the activity callbacks rather than a single method.
 */
public class NavMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    private ViewPager viewPager;
    /**
     * Stays null until storage permission is granted, since both setup paths create it only then.
     * Code that reads it either checks for null first or runs inside a try/catch that only logs
     * the failure.
     */
    private SectionsPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    /**
     * sendFilesButton starts the multi-file send flow from setupSendButton, and showSheetButton
     * opens a new ExtractFragment inside the bottom sheet layout on each click.
     */
    Button sendFilesButton, showSheetButton;
    BottomSheetLayout bottomSheet;
    ProgressDialog loadingDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Typeface regularFont, boldFont;
    String playStoreUrl, packageName;
    /**
     * currentPage follows the pager through onPageSelected and is what onBackPressed compares
     * against page indices 1, 2, 3 and 5.
     */
    int startPage, currentPage;
    /**
     * Copies of per-page state that onBackPressed refreshes from the fragments just before reading
     * them, so a stale value only matters to code that reads these fields at some other time.
     */
    public boolean filesAtRoot, picsFolderOpen, videosFolderOpen, musicFolderOpen;
    ExtractFragment sendSheet;
    /**
     * Weak handle on this activity, checked before the rate dialog is shown so the dialog is not
     * shown on an activity that is finishing.
     */
    WeakReference<NavMain> activityRef;
    /**
     * Rebuilt on every send press from AppState.selectedFiles. The same list object is later
     * handed over as EXTRA_STREAM, so it must still hold the URIs after the shared selection is
     * cleared.
     */
    ArrayList<Uri> pendingUris = new ArrayList<>();
    /**
     * Filled by extractSelectedApps and read by startExtraction and progressReceiver. The index
     * carried by a progress broadcast is used as a position in this list.
     */
    ArrayList<ApplicationInfo> selectedApps = new ArrayList<>();
    /**
     * extractionCancelled is reset before each extraction and set when the progress dialog is
     * dismissed. storagePermitted decides whether drawer page items first show the
     * permission-denied dialog.
     */
    boolean extractionCancelled = false, storagePermitted;
    /**
     * Number of apps at the start of an extraction. It is the overall bar's maximum and the
     * divisor in the "x of y" text.
     */
    int totalItems = 0;
    /**
     * The progress dialog and its views are assigned in startExtraction. Until then they are null,
     * and progressReceiver's try/catch absorbs a broadcast that arrives earlier.
     */
    Dialog progressDialog;
    ProgressBar overallProgress;
    ProgressBar fileProgress;
    Button actionButton;
    TextView progressCount, progressMax, currentItemName;
    TextView progressTitle;
    /**
     * Counts ten for each poll in waitForLoad, so it measures the sleeps rather than wall time.
     * For example, 300 polls give 3000, and reportStats sends it only when it is above zero.
     */
    long elapsedMillis = 0l;

    @Override
    protected void onStart() {
        // The package name is read on every start, and the store page address built from it is
        // what the rate dialog's positive button opens.
        super.onStart();
        packageName = getPackageName();
        playStoreUrl = "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Builds the toolbar, drawer, fonts and buttons, and resets the shared selection state. It
     * then either requests storage permission or builds the pager at once, and finally reads prefs
     * and shows ads. When permission is missing, the pager is left unbuilt here and
     * onRequestPermissionsResult builds it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_main);
        // Both start on the first page, matching the tab styling that setupTabs applies.
        startPage = 0;
        currentPage = 0;
        filesAtRoot = true;
        // Kept false until the permission check below proves otherwise.
        storagePermitted = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both typefaces are loaded once here and reused for the tabs, the drawer header and the
        // dialog titles.
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/reg.otf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold.otf");

        viewPager = (ViewPager) findViewById(R.id.container);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        sendFilesButton = (Button) findViewById(R.id.act_main_send_files);
        showSheetButton = (Button) findViewById(R.id.show_bs);
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);

        // Every click creates a fresh ExtractFragment and shows it in the bottom sheet container,
        // so no sheet instance is kept between clicks.
        showSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSheet = new ExtractFragment();
                sendSheet.show(getSupportFragmentManager(), R.id.bottomsheet);
            }
        });
        // Only attaches the listener. The selection is read at click time, so the empty shared
        // list at this point does not matter.
        setupSendButton();
        activityRef = new WeakReference<NavMain>(NavMain.this);

        // selectedFiles is shared static state. Clearing it drops any selection left by an earlier
        // instance of this activity.
        if (AppState.selectedFiles != null) {
            AppState.selectedFiles.clear();
        }
        // The loaders of this screen report from 0, whatever an earlier instance counted.
        AppState.loadCount = 0;

        // Both branches make the same request with code 100, which onRequestPermissionsResult
        // matches. The rationale check changes nothing about what is requested.
        if(ContextCompat.checkSelfPermission(NavMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermitted = false;
            if(ActivityCompat.shouldShowRequestPermissionRationale(NavMain.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(NavMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

            } else {
                ActivityCompat.requestPermissions(NavMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        } else {
            storagePermitted = true;

            // Order matters here. setupFragments must run before setAdapter because getCount reads
            // the fragment list, and setupTabs must come after setAdapter because it needs the six
            // tabs the linked TabLayout builds from the adapter.
            pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            tabLayout.setupWithViewPager(viewPager);

            setupFragments();

            viewPager.setAdapter(pagerAdapter);
            // With six pages, a limit of five keeps every page besides the current one attached,
            // so each fragment's view is created without the user visiting it.
            viewPager.setOffscreenPageLimit(5);
            setupTabs();

            // The dialog can be cancelled by the user. Otherwise waitForLoad dismisses it once
            // loadCount reaches four.
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading all data.\nPlease wait...");
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            waitForLoad();
        }

        // The prefs are assigned after waitForLoad has started, but its UI runnable is posted to
        // this same UI thread. That runnable cannot run until onCreate returns, so prefs and
        // prefsEditor are set by the time it reads them.
        prefs = getSharedPreferences("sender", 0);
        prefsEditor = prefs.edit();

        // The drawer header views are styled inside a try block, so a missing header or view is
        // only logged. The version text is fixed.
        try {
            View view = navigationView.getHeaderView(0);
            TextView navHeader = (TextView) view.findViewById(R.id.tv_1);
            navHeader.setTypeface(boldFont);
            TextView versionTv = (TextView) view.findViewById(R.id.nav_version);
            versionTv.setTypeface(regularFont);
            versionTv.setText("v5.0");
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The ad banner is loaded only when a network is connected or connecting.
        showAdsIfOnline();
    }

    /**
     * An open drawer takes the press and only closes. Otherwise back first refreshes four per-page
     * flags from the fragments, and the current page then consumes the press when its flag says it
     * has inner state to undo.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // Before permission is granted there are no fragments, the flags keep their old values,
        // and currentPage is still zero, so back falls through to the default.
        if(pagerAdapter != null) {
            // The indices and casts depend on the order in setupFragments, where 1 is the gallery,
            // 2 the videos, 3 the audio and 5 the file browser.
            if(pagerAdapter.fragments.get(5) != null)
                filesAtRoot = ((FileBrowserFragment) pagerAdapter.fragments.get(5)).isAtRoot();
            if(pagerAdapter.fragments.get(1) != null)
                picsFolderOpen = ((GalleryFragment) pagerAdapter.fragments.get(1)).isFolderOpen();
            if(pagerAdapter.fragments.get(2) != null)
                videosFolderOpen = ((VideoFragment) pagerAdapter.fragments.get(2)).isFolderOpen();
            if(pagerAdapter.fragments.get(3) != null)
                musicFolderOpen = ((AudioFragment) pagerAdapter.fragments.get(3)).isFolderOpen();
        }

        // For example, on the Files page inside a subfolder, isAtRoot returns false, goBack is
        // called and the activity stays open. In this branch an exception is only logged and does
        // not fall back to the default back.
        if(currentPage == 5 && !filesAtRoot) {
            try {
                if(pagerAdapter.fragments.get(5) != null)
                    ((FileBrowserFragment) pagerAdapter.fragments.get(5)).goBack();
                } catch (Exception e) {
                    e.printStackTrace();
            }
        } else if(currentPage == 1 && picsFolderOpen) {
            try {
                if(pagerAdapter.fragments.get(1) != null)
                    ((GalleryFragment) pagerAdapter.fragments.get(1)).refresh();
            } catch (Exception e) {
                e.printStackTrace();
                super.onBackPressed();
            }
        } else if(currentPage == 2 && videosFolderOpen) {
            try {
                if(pagerAdapter.fragments.get(2) != null)
                    ((VideoFragment) pagerAdapter.fragments.get(2)).resetAdapter();
            } catch (Exception e) {
                e.printStackTrace();
                super.onBackPressed();
            }
        } else if(currentPage == 3 && musicFolderOpen) {
            try {
                if(pagerAdapter.fragments.get(3) != null)
                    ((AudioFragment) pagerAdapter.fragments.get(3)).collapseHeaders();
            } catch (Exception e) {
                e.printStackTrace();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The search view sends query events to this activity, so each keystroke reaches
        // onQueryTextChange and a submit reaches onQueryTextSubmit.
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("App, Pics, Music, Videos...");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so no item is passed on to the superclass handler.
        int id = item.getItemId();

        if (id == R.id.privacy_policy) {
            startActivity(new Intent(NavMain.this, PrivacyPolicy.class));
            return true;
        } else if(id == R.id.about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NavMain.this);
            builder.setTitle("About");
            builder.setMessage("Bluetooth Sender \nVersion 5.0");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();

            return true;
        } else if (id == R.id.search) {
            try {
                SearchFragment sFrag = (SearchFragment) pagerAdapter.fragments.get(4);
                if(sFrag != null && !SearchFragment.loaded) {
                    sFrag.loadItems();
                    tabLayout.getTabAt(4).select();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each page item shows the permission-denied dialog when storage is not permitted, but
        // still tries to select its tab. The null checks cover a tab layout that has not been
        // populated from the pager yet.
        switch (id) {
            case R.id.nav_app: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if (tabLayout != null && tabLayout.getTabAt(0) != null)
                    tabLayout.getTabAt(0).select();
                break;
            }
            case R.id.nav_pics: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if (tabLayout != null && tabLayout.getTabAt(1) != null)
                    tabLayout.getTabAt(1).select();
                break;
            }
            case R.id.nav_video: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if (tabLayout != null && tabLayout.getTabAt(2) != null)
                    tabLayout.getTabAt(2).select();
                break;
            }
            case R.id.nav_music: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if(tabLayout != null && tabLayout.getTabAt(3) != null)
                    tabLayout.getTabAt(3).select();
                break;
            }
            case R.id.nav_search: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if(tabLayout != null && tabLayout.getTabAt(4) != null)
                    tabLayout.getTabAt(4).select();
                break;
            }
            case R.id.nav_files: {
                if(!storagePermitted) {
                    showPermissionDeniedDialog();
                }
                if(tabLayout != null && tabLayout.getTabAt(5) != null)
                    tabLayout.getTabAt(5).select();
                break;
            }
            // Extraction does not check storagePermitted here. It works from whatever package
            // entries are in the shared selection.
            case R.id.nav_ext : {
                extractSelectedApps();
                break;
            }
            case R.id.nav_feedback : {
                sendFeedback();
                break;
            }
            // The privacy policy page is also reachable from the options menu, and both open the
            // same activity.
            case R.id.nav_privacy: {
                startActivity(new Intent(NavMain.this, PrivacyPolicy.class));
                break;
            }
            case R.id.nav_about : {
                AlertDialog.Builder builder = new AlertDialog.Builder(NavMain.this);
                builder.setTitle("About");
                builder.setMessage("Bluetooth Sender \nVersion 5.0");
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
        }

        // The drawer closes after every item, including the ones that open a dialog or another
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Puts the same custom view on each of the six tabs and styles tab 0 as selected and the rest
     * as white. This matches currentPage being zero when the pager is first built.
     */
    private void setupTabs() {
        tabLayout.getTabAt(0).setCustomView(R.layout.custom_tab_view);
        tabLayout.getTabAt(1).setCustomView(R.layout.custom_tab_view);
        tabLayout.getTabAt(2).setCustomView(R.layout.custom_tab_view);
        tabLayout.getTabAt(3).setCustomView(R.layout.custom_tab_view);
        tabLayout.getTabAt(4).setCustomView(R.layout.custom_tab_view);
        tabLayout.getTabAt(5).setCustomView(R.layout.custom_tab_view);

        // The tab views are reached through the TabLayout's first child, whose children are the
        // tab views in page order. Each one's custom view is then found by id.
        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
        tv.setText("Apps");
        tv.setTypeface(regularFont);
        iv.setImageResource(R.drawable.ic_app_cp);
        ll.setBackgroundResource(R.drawable.bg_audio_icon);
        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        view.requestLayout();

        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
        tv1.setText("Pics");
        tv1.setTypeface(regularFont);
        iv1.setImageResource(R.drawable.ic_pics_white);
        ll1.setBackgroundResource(R.drawable.bg_install);
        tv1.setTextColor(Color.WHITE);
        view1.requestLayout();

        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
        tv2.setText("Videos");
        tv2.setTypeface(regularFont);
        iv2.setImageResource(R.drawable.ic_vids_white);
        ll2.setBackgroundResource(R.drawable.bg_install);
        tv2.setTextColor(Color.WHITE);
        view2.requestLayout();

        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
        tv3.setText("Music");
        tv3.setTypeface(regularFont);
        iv3.setImageResource(R.drawable.ic_music_white);
        ll3.setBackgroundResource(R.drawable.bg_install);
        tv3.setTextColor(Color.WHITE);
        view3.requestLayout();

        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
        tv4.setText("Search");
        tv4.setTypeface(regularFont);
        iv4.setImageResource(R.drawable.ic_search_white);
        ll4.setBackgroundResource(R.drawable.bg_install);
        tv4.setTextColor(Color.WHITE);
        view4.requestLayout();

        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
        tv5.setText("Files");
        tv5.setTypeface(regularFont);
        iv5.setImageResource(R.drawable.ic_docs_white);
        ll5.setBackgroundResource(R.drawable.bg_install);
        tv5.setTextColor(Color.WHITE);
        view5.requestLayout();

        // Only onPageSelected does work. It records the page and restyles all six tabs, so exactly
        // one tab carries the highlighted icon, background and primary text colour.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                try {
                    // The page position is logged through Crashlytics, and a logging failure is
                    // only printed and never stops the restyling.
                    Crashlytics.log("Page Pos : " + position);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set before the styling so onBackPressed sees the new page even if restyling
                // throws.
                currentPage = position;
                // Each case repeats the full six-tab styling and differs only in which tab is
                // highlighted. For example, position 3 gives Music ic_music_cp, bg_audio_icon and
                // primary text, while the other five get their white icon, bg_install and white
                // text.
                switch (position) {
                    // Apps is highlighted, with the same styling setupTabs applies on first build.
                    case 0: {

                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_app_cp);
                        ll.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_white);
                        ll1.setBackgroundResource(R.drawable.bg_install);
                        tv1.setTextColor(Color.WHITE);
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_white);
                        ll2.setBackgroundResource(R.drawable.bg_install);
                        tv2.setTextColor(Color.WHITE);
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_white);
                        ll3.setBackgroundResource(R.drawable.bg_install);
                        tv3.setTextColor(Color.WHITE);
                        view3.requestLayout();

                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_white);
                        ll4.setBackgroundResource(R.drawable.bg_install);
                        tv4.setTextColor(Color.WHITE);
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_white);
                        ll5.setBackgroundResource(R.drawable.bg_install);
                        tv5.setTextColor(Color.WHITE);
                        view5.requestLayout();
                        break;
                    }
                    // Pics is highlighted, and Apps switches to its white icon.
                    case 1: {
                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_apps_white);
                        ll.setBackgroundResource(R.drawable.bg_install);
                        tv.setTextColor(Color.WHITE);
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_cp);
                        ll1.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_white);
                        ll2.setBackgroundResource(R.drawable.bg_install);
                        tv2.setTextColor(Color.WHITE);
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_white);
                        ll3.setBackgroundResource(R.drawable.bg_install);
                        tv3.setTextColor(Color.WHITE);
                        view3.requestLayout();

                        tabLayout.getTabAt(4).setCustomView(R.layout.custom_tab_view);
                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_white);
                        ll4.setBackgroundResource(R.drawable.bg_install);
                        tv4.setTextColor(Color.WHITE);
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_white);
                        ll5.setBackgroundResource(R.drawable.bg_install);
                        tv5.setTextColor(Color.WHITE);
                        view5.requestLayout();
                        break;
                    }
                    // Videos is highlighted with ic_vids_cp and bg_audio_icon.
                    case 2: {
                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_apps_white);
                        ll.setBackgroundResource(R.drawable.bg_install);
                        tv.setTextColor(Color.WHITE);
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_white);
                        ll1.setBackgroundResource(R.drawable.bg_install);
                        tv1.setTextColor(Color.WHITE);
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_cp);
                        ll2.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv2.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_white);
                        ll3.setBackgroundResource(R.drawable.bg_install);
                        tv3.setTextColor(Color.WHITE);
                        view3.requestLayout();

                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_white);
                        ll4.setBackgroundResource(R.drawable.bg_install);
                        tv4.setTextColor(Color.WHITE);
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_white);
                        ll5.setBackgroundResource(R.drawable.bg_install);
                        tv5.setTextColor(Color.WHITE);
                        view5.requestLayout();
                        break;
                    }
                    case 3: {
                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_apps_white);
                        ll.setBackgroundResource(R.drawable.bg_install);
                        tv.setTextColor(Color.WHITE);
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_white);
                        ll1.setBackgroundResource(R.drawable.bg_install);
                        tv1.setTextColor(Color.WHITE);
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_white);
                        ll2.setBackgroundResource(R.drawable.bg_install);
                        tv2.setTextColor(Color.WHITE);
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_cp);
                        ll3.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv3.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view3.requestLayout();

                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_white);
                        ll4.setBackgroundResource(R.drawable.bg_install);
                        tv4.setTextColor(Color.WHITE);
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_white);
                        ll5.setBackgroundResource(R.drawable.bg_install);
                        tv5.setTextColor(Color.WHITE);
                        view5.requestLayout();
                        break;
                    }
                    // Search is highlighted with ic_search_cp and bg_audio_icon.
                    case 4: {
                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_apps_white);
                        ll.setBackgroundResource(R.drawable.bg_install);
                        tv.setTextColor(Color.WHITE);
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_white);
                        ll1.setBackgroundResource(R.drawable.bg_install);
                        tv1.setTextColor(Color.WHITE);
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_white);
                        ll2.setBackgroundResource(R.drawable.bg_install);
                        tv2.setTextColor(Color.WHITE);
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_white);
                        ll3.setBackgroundResource(R.drawable.bg_install);
                        tv3.setTextColor(Color.WHITE);
                        view3.requestLayout();

                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_cp);
                        ll4.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv4.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_white);
                        ll5.setBackgroundResource(R.drawable.bg_install);
                        tv5.setTextColor(Color.WHITE);
                        view5.requestLayout();
                        break;
                    }
                    // Files is highlighted with ic_docs_cp and bg_audio_icon.
                    case 5: {
                        View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
                        TextView tv = (TextView) view.findViewById(R.id.tv_tab);
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_tab);
                        tv.setText("Apps");
                        tv.setTypeface(regularFont);
                        iv.setImageResource(R.drawable.ic_apps_white);
                        ll.setBackgroundResource(R.drawable.bg_install);
                        tv.setTextColor(Color.WHITE);
                        view.requestLayout();

                        View view1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                        TextView tv1 = (TextView) view1.findViewById(R.id.tv_tab);
                        ImageView iv1 = (ImageView) view1.findViewById(R.id.iv_tab);
                        LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.container_tab);
                        tv1.setText("Pics");
                        tv1.setTypeface(regularFont);
                        iv1.setImageResource(R.drawable.ic_pics_white);
                        ll1.setBackgroundResource(R.drawable.bg_install);
                        tv1.setTextColor(Color.WHITE);
                        view1.requestLayout();

                        View view2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
                        TextView tv2 = (TextView) view2.findViewById(R.id.tv_tab);
                        ImageView iv2 = (ImageView) view2.findViewById(R.id.iv_tab);
                        LinearLayout ll2 = (LinearLayout) view2.findViewById(R.id.container_tab);
                        tv2.setText("Videos");
                        tv2.setTypeface(regularFont);
                        iv2.setImageResource(R.drawable.ic_vids_white);
                        ll2.setBackgroundResource(R.drawable.bg_install);
                        tv2.setTextColor(Color.WHITE);
                        view2.requestLayout();

                        View view3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3);
                        TextView tv3 = (TextView) view3.findViewById(R.id.tv_tab);
                        ImageView iv3 = (ImageView) view3.findViewById(R.id.iv_tab);
                        LinearLayout ll3 = (LinearLayout) view3.findViewById(R.id.container_tab);
                        tv3.setText("Music");
                        tv3.setTypeface(regularFont);
                        iv3.setImageResource(R.drawable.ic_music_white);
                        ll3.setBackgroundResource(R.drawable.bg_install);
                        tv3.setTextColor(Color.WHITE);
                        view3.requestLayout();

                        View view4 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4);
                        TextView tv4 = (TextView) view4.findViewById(R.id.tv_tab);
                        ImageView iv4 = (ImageView) view4.findViewById(R.id.iv_tab);
                        LinearLayout ll4 = (LinearLayout) view4.findViewById(R.id.container_tab);
                        tv4.setText("Search");
                        tv4.setTypeface(regularFont);
                        iv4.setImageResource(R.drawable.ic_search_white);
                        ll4.setBackgroundResource(R.drawable.bg_install);
                        tv4.setTextColor(Color.WHITE);
                        view4.requestLayout();

                        View view5 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5);
                        TextView tv5 = (TextView) view5.findViewById(R.id.tv_tab);
                        ImageView iv5 = (ImageView) view5.findViewById(R.id.iv_tab);
                        LinearLayout ll5 = (LinearLayout) view5.findViewById(R.id.container_tab);
                        tv5.setText("Files");
                        tv5.setTypeface(regularFont);
                        iv5.setImageResource(R.drawable.ic_docs_cp);
                        ll5.setBackgroundResource(R.drawable.bg_audio_icon);
                        tv5.setTextColor(getResources().getColor(R.color.colorPrimary));
                        view5.requestLayout();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sends every entry in AppState.selectedFiles as one stream list. With nothing selected, a
     * snackbar says so and nothing else happens. Otherwise the user picks from the activities that
     * accept ACTION_SEND_MULTIPLE for any type, and the send goes straight to that activity.
     */
    private void setupSendButton() {
        sendFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open send via bluetooth
                if(AppState.selectedFiles.size() > 0) {
                    try {
                        // Cleared so a second press does not resend earlier URIs. For example,
                        // three files sent and then two selected leaves just those two in the
                        // list.
                        pendingUris.clear();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (int i =0;i<AppState.selectedFiles.size(); i++) {
                        pendingUris.add(AppState.selectedFiles.get(i).getUri());
                    }
                    try{
                        // A missing adapter only shows a toast. The chooser below is still built,
                        // because it lists any activity that accepts multiple streams.
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if(mBluetoothAdapter == null) {
                            Toast.makeText(getApplicationContext(), "Error communicating with Bluetooth device", Toast.LENGTH_LONG).show();
                        }
                        // The intent has no data. It is used only to ask the package manager which
                        // activities handle ACTION_SEND_MULTIPLE with any type.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("*/*");
                        final PackageManager pm = getPackageManager();
                        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
                        ArrayList<NamePair> lAppNamePairs = new ArrayList<NamePair>();
                        boolean resolveInfoAvailable = resolveInfos != null && resolveInfos.size() > 0;
                        ArrayList<ApplicationInfo> appInfos = new ArrayList<>();
                        // The listed targets, in the dialog's order.
                        final ArrayList<ResolveInfo> targets = new ArrayList<>();
                        if(resolveInfoAvailable) {
                            ResolveInfo info;
                            for(int i=0;i<resolveInfos.size();i++) {
                                try {
                                    info = resolveInfos.get(i);
                                    NamePair namePair = new NamePair("" + info.loadLabel(pm), info.activityInfo.packageName);
                                    lAppNamePairs.add(namePair);

                                    // appInfos and targets grow together. getApplicationInfo
                                    // throws for an unknown package before targets.add runs, so
                                    // adapter position i always refers to targets.get(i).
                                    String pkgName = info.activityInfo.packageName;
                                    if (pkgName != null && !TextUtils.isEmpty(pkgName)) {
                                        //noinspection WrongConstant
                                        appInfos.add(pm.getApplicationInfo(pkgName,
                                                PackageManager.GET_META_DATA));
                                        targets.add(info);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // With no usable target, no dialog appears and the press has no
                            // visible result apart from the possible Bluetooth toast.
                            if(appInfos.size() > 0) {
                                try {

                                    final Dialog dialog = new Dialog(NavMain.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dlg_share);
                                    dialog.setCancelable(true);
                                    RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.rv_share);
                                    LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                                    recyclerView.setLayoutManager(llm);
                                    recyclerView.setHasFixedSize(true);
                                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
                                    dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.divider));
                                    recyclerView.addItemDecoration(dividerItemDecoration);
                                    // The adapter shows the entries built from appInfos, and its
                                    // click position indexes targets.
                                    ShareAdapter shareAdapter = new ShareAdapter(appInfos, pm, getApplicationContext());
                                    recyclerView.setAdapter(shareAdapter);
                                    TextView tvTitle = (TextView) dialog.findViewById(R.id.dlg_title);
                                    tvTitle.setTypeface(regularFont);

                                    shareAdapter.setOnItemClickListener(new ShareAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(int position, View v) {

                                            // pendingUris was filled before this point, so
                                            // clearing the shared selection here does not empty
                                            // what is sent. The "reset" post tells bus subscribers
                                            // the selection is gone.
                                            dialog.dismiss();
                                            AppState.selectedFiles.clear();
                                            BusHolder.getBus().post("reset");
                                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                            // FLAG_ACTIVITY_NEW_TASK is needed because the
                                            // activity is started from the application context
                                            // rather than from this activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // The explicit class name sends the streams straight
                                            // to the chosen activity instead of opening the system
                                            // chooser.
                                            intent.setClassName(targets.get(position).activityInfo.packageName, targets.get(position).activityInfo.name);
                                            intent.setType("*/*");
                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pendingUris);
                                            getApplicationContext().startActivity(intent);
                                        }
                                    });

                                    dialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    final Snackbar snackbar = Snackbar.make(v,
                            "Nothing to send", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }
            }
        });
    }

    /**
     * The list order fixes every page index used in this class: 0 apps, 1 gallery, 2 video, 3
     * audio, 4 search and 5 files. It must be filled before setAdapter, because getCount reads it.
     */
    private void setupFragments() {
        pagerAdapter.fragments = new ArrayList<Fragment>();
        pagerAdapter.fragments.add(AppListFragment.newInstance(0));
        pagerAdapter.fragments.add(GalleryFragment.newInstance(1));
        pagerAdapter.fragments.add(VideoFragment.newInstance(2));
        pagerAdapter.fragments.add(AudioFragment.newInstance(3));
        pagerAdapter.fragments.add(SearchFragment.newInstance(4));
        pagerAdapter.fragments.add(FileBrowserFragment.newInstance(5));
    }

    /**
     * Polls on a background thread every 10 ms until AppState.loadCount reaches 4, then hands
     * the post-load work to the UI thread. The loop has no other exit: while fewer than four
     * sources have reported, the thread keeps polling and the loading dialog stays up until the
     * user cancels it.
     */
    public void waitForLoad() {

        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Each pass sleeps 10 ms and adds 10 to elapsedMillis, so 250 passes give
                        // 2500.
                        Thread.sleep(10);
                        elapsedMillis += 10;
                        // Uses >= rather than ==, so a count that goes past four still ends the
                        // loop.
                        if(AppState.loadCount >= 4) {

                            if(loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            // The dialog and prefs work after loading is posted to the UI thread,
                            // since dialogs must be built there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("We are","Loaded");

                                    reportStats();

                                    // The first completed load only stores is_first as false. A
                                    // rate prompt can appear from the second completed load on,
                                    // for example the next launch.
                                    boolean isFirst = prefs.getBoolean("is_first", true);
                                    if(!isFirst) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(NavMain.this);
                                        builder.setTitle("Rate app");
                                        builder.setMessage(R.string.dialog_message);

                                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // Choosing to rate stores show_rate as false, so the
                                                // check below never shows the prompt again.
                                                prefsEditor.putBoolean("show_rate", false);
                                                prefsEditor.commit();

                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
                                                startActivity(intent);

                                            }
                                        });

                                        builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setCancelable(true);

                                        // show_rate defaults to true, so the prompt can appear
                                        // until the user picks the positive button.
                                        boolean showRate = prefs.getBoolean("show_rate", true);
                                        if(showRate) {

                                            // check week of year
                                            int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                                            // The stored week defaults to 0, which WEEK_OF_YEAR (1
                                            // to 53) never returns, so the first eligible load
                                            // always shows the prompt. If the stored week is 12
                                            // and the current week is 12, nothing is shown. If the
                                            // current week is 13, then 13 is stored and the prompt
                                            // is shown.
                                            int week = prefs.getInt("weekOfYear", 0);

                                            if(week != weekOfYear) {
                                                // The week is saved before show is tried, so a
                                                // failed show still counts as this week's prompt.
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putInt("weekOfYear", weekOfYear);
                                                editor.commit();
                                                try {
                                                    // The prompt is skipped when the activity behind the
                                                    // weak reference is gone or finishing.
                                                    if(getApplicationContext() != null && activityRef.get() != null && !activityRef.get().isFinishing())
                                                        builder.show();

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Runs after every completed load, whether or not a prompt was
                                    // shown.
                                    prefsEditor.putBoolean("is_first", false);
                                    prefsEditor.commit();
                                }
                            });
                            // Leaving the loop ends the polling thread. This break is the loop's
                            // only exit.
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        loader.start();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {

            // An empty submit is ignored. A non-empty one switches to the search tab and filters
            // it, and the catch covers the pager not being built yet.
            if(!TextUtils.isEmpty(query)) {
                tabLayout.getTabAt(4).select();
                SearchFragment frag = (SearchFragment) pagerAdapter.fragments.get(4);
                if(frag != null) {
                    frag.filterList(query);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Unlike submit, an empty string passes through here, so clearing the field also switches
        // to the search tab and filters with "".
        if(newText != null) {
            try {

                tabLayout.getTabAt(4).select();
                SearchFragment frag = (SearchFragment) pagerAdapter.fragments.get(4);
                if(frag != null)
                    frag.filterList(newText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled by setupFragments. Because getItem returns these same instances, the casts
         * elsewhere in this class act on the fragments the pager shows.
         */
        public List<Fragment> fragments;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a prebuilt instance rather than creating a fragment, so the position must be
            // within the six entries.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Six after setupFragments. Before that the list is null, which is why setupFragments
            // runs before setAdapter.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because every tab shows the custom view that setupTabs installs.
            return "";
        }
    }

    /**
     * Reveals the ad container and banner, then requests an ad. Any failure, such as a missing
     * view, is only logged.
     */
    private void loadAds() {
        try {

            findViewById(R.id.rl_ads).setVisibility(View.VISIBLE);
            AdView mAdView = (AdView) findViewById(R.id.banner);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A connected or connecting network counts as online. Offline, the container is set to GONE so
     * it takes no space.
     */
    private void showAdsIfOnline() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
            if (isConnected) {
                loadAds();
            } else {
                findViewById(R.id.rl_ads).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so progress broadcasts reach the
        // dialog only while the activity is in the foreground.
        IntentFilter iFilter = new IntentFilter("prog_main");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving for good drops the shared selection and tells bus subscribers to reset.
        BusHolder.getBus().post("reset");
        AppState.selectedFiles.clear();
        // onPause has already unregistered the receiver by this point. LocalBroadcastManager
        // simply returns for a receiver it does not hold.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        try {
            // Closes the loading dialog if the activity is destroyed before loading finished.
            if(loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen, even briefly, clears the shared selection, so a selection does not
        // survive a pause.
        BusHolder.getBus().post("reset");
        AppState.selectedFiles.clear();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);

    }

    /**
     * Receives the index of the item just processed in the "val" extra, which defaults to 0 when
     * the extra is absent.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                int pos = intent.getIntExtra("val", 0);
                // Abort clears selectedApps, so broadcasts after an abort are ignored.
                if(selectedApps != null && selectedApps.size() > 0) {
                    // Progress is shown as one-based. For example, pos 2 with five apps sets the
                    // bar to 3 and the text to "3 of 5".
                    overallProgress.setProgress(pos + 1);
                    progressCount.setText("" + (pos + 1) + " of " + totalItems);
                    currentItemName.setText("Extracting " + selectedApps.get(pos).packageName);
                    // On the last index the per-file bar is shown full, the title reports
                    // completion, and Abort becomes Close. Close keeps the same listener, so it
                    // clears and dismisses as Abort does.
                    if((pos + 1) == selectedApps.size()) {
                        fileProgress.setIndeterminate(false);
                        fileProgress.setMax(1);
                        fileProgress.setProgress(1);
                        progressTitle.setText("Extraction Complete");
                        actionButton.setText("Close");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * ACTION_SENDTO with a mailto address limits the targets to email apps, shown through a
     * chooser with a fixed subject.
     */
    public void sendFeedback() {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluetooth Sender 5.0");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(Intent.createChooser(emailIntent, "Contact Bluetooth Sender"));
    }

    /**
     * Collects ApplicationInfo for selected app entries. The package id minus its "pname:"
     * prefix is looked up as a package name. Entries that are empty or not found are
     * logged and skipped.
     */
    public void extractSelectedApps() {
        try {
            // Drops apps from a previous run before collecting the current selection.
            selectedApps.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(int i=0;i<AppState.selectedFiles.size();i++) {
            // Only package entries are used. Other selected files are ignored by extraction.
            if(AppState.selectedFiles.get(i).isPackage()) {
                try {
                    String pkg = AppState.selectedFiles.get(i).getPackageId();
                    if (pkg != null && !TextUtils.isEmpty(pkg)) {
                        //noinspection WrongConstant
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(pkg.substring(6, pkg.length()),
                                PackageManager.GET_META_DATA);
                        if(applicationInfo != null)
                            selectedApps.add(applicationInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With nothing found, no dialog or executor is created and the user is told to select
        // apps.
        if(selectedApps.size() > 0) {
            try {
                // AppState.extractEnabled is set true here and set false only by the dialog's
                // Abort/Close button.
                AppState.extractEnabled = true;
                extractionCancelled = false;
                // Unregistering first keeps a single registration, whether or not onResume has
                // already registered the receiver.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, new IntentFilter("prog_main"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            startExtraction();
        } else {
            showNoAppSelectedDialog();
        }
    }

    /**
     * Builds a non-cancelable progress dialog and then queues one task per selected app on a
     * single-thread executor. The tasks therefore run one after another in index order, each
     * passing its app and index to the shared ApkExtractor. It must run after extractSelectedApps
     * has filled selectedApps and registered progressReceiver.
     */
    public void startExtraction() {
        // One extractor object is used by all the queued tasks.
        final ApkExtractor extractor = new ApkExtractor(NavMain.this, true);
        final Typeface reg = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/reg.otf");
        // Fixed at this point, so later changes to selectedApps do not change the bar's maximum or
        // the "of" count.
        totalItems = selectedApps.size();

        // A single worker thread makes the extractions sequential, so the broadcast indices arrive
        // in ascending order.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        progressDialog = new Dialog(NavMain.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dlg_progress);
        progressTitle = (TextView) progressDialog.findViewById(R.id.d_title);
        currentItemName = (TextView) progressDialog.findViewById(R.id.d_name);
        TextView overallTv = (TextView) progressDialog.findViewById(R.id.d_overall);
        fileProgress = (ProgressBar) progressDialog.findViewById(R.id.d_first_progress);
        overallProgress = (ProgressBar) progressDialog.findViewById(R.id.d_overall_progress);
        actionButton = (Button) progressDialog.findViewById(R.id.d_button_one);
        Button button2 = (Button) progressDialog.findViewById(R.id.d_button_two);
        TextView minTv = (TextView) progressDialog.findViewById(R.id.d_tv_min);
        TextView locTv = (TextView) progressDialog.findViewById(R.id.d_location);
        progressCount = (TextView) progressDialog.findViewById(R.id.d_tv_prog);
        progressMax = (TextView) progressDialog.findViewById(R.id.d_tv_max);

        // The same button reads Abort while the run is going and Close once progressReceiver sees
        // the last index.
        actionButton.setText("Abort");
        progressMax.setText("" + totalItems);

        actionButton.setTypeface(reg);
        progressTitle.setTypeface(reg);
        minTv.setTypeface(reg);
        progressCount.setTypeface(reg);
        progressMax.setTypeface(reg);
        currentItemName.setTypeface(reg);
        overallTv.setTypeface(reg);
        locTv.setTypeface(reg);

        // Back and outside taps do not close the dialog. Only the button dismisses it, which also
        // sets extractionCancelled.
        progressDialog.setCancelable(false);
        // The executor is not stopped here, so queued tasks still run. AppState.extractEnabled is
        // the only signal this handler sets for them.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.extractEnabled = false;
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
                progressDialog.dismiss();
                selectedApps.clear();
                AppState.selectedFiles.clear();
                BusHolder.getBus().post("reset");
            }
        });

        // The overall maximum equals totalItems, so the last broadcast, at pos + 1 = totalItems,
        // fills the bar.
        overallProgress.setMax(totalItems);
        // The tasks read their own copy, as Abort clears selectedApps on the main thread.
        final List<ApplicationInfo> apps = new ArrayList<>(selectedApps);
        try {
            progressDialog.show();
            for(int i=0;i<totalItems && !extractionCancelled;i++) {
                final int index = i;
                // The executor calls each Thread's run method on its own worker, so these Thread
                // objects are never started themselves.
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Adds a 100 ms pause before each extraction, so five apps take at
                            // least half a second more.
                            Thread.sleep(100);
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        }
                        try {

                            // Reads from the apps copy, so an Abort that clears selectedApps does
                            // not change which app a queued task extracts.
                            extractor.extractApk(apps.get(index), index);
                        } catch (Exception exx) {
                            exx.printStackTrace();
                        }
                    }
                });
                try {
                    executor.execute(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // shutdown accepts no new tasks but lets the queued ones finish, after which the
            // worker thread ends.
            executor.shutdown();

            // The listener is attached after all tasks are queued. It records the dismissal in
            // extractionCancelled.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    extractionCancelled = true;
                }
            });

            // The extraction count is sent to Answers only when a network is connected or
            // connecting.
            boolean isConnected = false;
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
            if(isConnected && selectedApps != null) {
                Answers.getInstance().logCustom(new CustomEvent("APK_Extract")
                        .putCustomAttribute("Total_APK", selectedApps.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the selection holds no package entry that the package manager can resolve.
     */
    private void showNoAppSelectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NavMain.this);
        builder.setTitle("Extract APK");
        builder.setMessage("No app selected. Please select app/apps from the apps list.");
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 100 matches the request made in onCreate. Any other request code is ignored.
        if(requestCode == 100) {
            // An empty results array, which happens when the request is interrupted, is treated as
            // a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // all good
                // let's proceed with other stuff
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Loading all data.\nPlease wait...");
                loadingDialog.setCancelable(true);
                loadingDialog.show();

                // The same build order as in onCreate: adapter, tab link, fragment list,
                // setAdapter, tab styling, then polling. Here, though, the loading dialog is shown
                // first.
                pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                tabLayout.setupWithViewPager(viewPager);

                setupFragments();

                viewPager.setAdapter(pagerAdapter);
                viewPager.setOffscreenPageLimit(5);
                setupTabs();
                waitForLoad();

                // Set only after the pager and polling are in place. Drawer items then stop
                // showing the denial dialog.
                storagePermitted = true;
            } else {
                // user denied permission
                storagePermitted = false;
                // Denial only informs the user. Nothing here requests the permission again, so the
                // pager stays unbuilt for this activity instance.
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * Informational only. Closing it leaves the permission state unchanged.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NavMain.this);
        builder.setTitle("Permission Denied");
        builder.setMessage("Without permission to access storage, you can't send or share any data by this app. Please allow access to storage.");
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * When online, sends the sizes of the static item lists held by the adapter classes, and skips
     * any list that is null. The load time goes only when it is above zero. It runs once per
     * completed load, from waitForLoad's UI runnable.
     */
    private void reportStats() {
        try {
            boolean isConnected = false;
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            isConnected = netInfo != null && netInfo.isConnectedOrConnecting();
            if(isConnected) {
                if(AppList.installedApps != null)
                    Answers.getInstance().logCustom(new CustomEvent("Apps")
                        .putCustomAttribute("Total_apps", AppList.installedApps.size()));
                if(MediaAdapter.items != null)
                    Answers.getInstance().logCustom(new CustomEvent("Pics")
                        .putCustomAttribute("Total_pics", MediaAdapter.items.size()));
                if(AudioListAdapter.fullList != null)
                    Answers.getInstance().logCustom(new CustomEvent("Mus")
                        .putCustomAttribute("Total_mus", AudioListAdapter.fullList.size()));
                if(VideoAdapter.displayedItems != null)
                    Answers.getInstance().logCustom(new CustomEvent("Vids")
                        .putCustomAttribute("Total_vids", VideoAdapter.displayedItems.size()));
                if(elapsedMillis > 0)
                    Answers.getInstance().logCustom(new CustomEvent("Time")
                        .putCustomAttribute("Elapsed_time", elapsedMillis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
