/*
 * Shows the app's settings screen: a preference fragment under a custom toolbar whose title uses a
 * bold font loaded from assets. onCreate creates the fragment with a reference back to this
 * activity and places it in the settings container. While the fragment is resumed, it listens for
 * preference changes. A change to the language or theme key opens a dialog whose button calls
 * restartApp, which relaunches the splash screen in a fresh task and ends the process.
 */
package com.dortano.sender.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import com.dortano.sender.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the most recent fragment built in onCreate and is overwritten each time the activity
     * is created.
     */
    static SettingsFragment settingsFragment;

    Toolbar toolbar;
    TextView titleView;
    Typeface boldTypeface;

    public void restartApp() {
        Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
        // setFlags replaces any existing flags. NEW_TASK with CLEAR_TASK makes the splash screen
        // the root of an emptied task, so no older screen stays on the back stack. addFlags then
        // adds CLEAR_TOP to these flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // kill the process so the new language/theme is applied on restart
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_1);
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/bold.otf");
        titleView.setTypeface(boldTypeface);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title shows once, in text_view_1.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        settingsFragment = new SettingsFragment(this);
        // replace rather than add, so after re-creation the fragment restored by the system is
        // swapped out and the container holds a single fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, settingsFragment)
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set only by the one-argument constructor. The dialogs use it as their context, and their
         * buttons call restartApp through it.
         */
        SettingsActivity activity;
        /**
         * For the fragment manager when the screen is re-created; onCreate then puts a new
         * fragment in place.
         */
        public SettingsFragment() {
        }

        public SettingsFragment(SettingsActivity activity){
            this.activity = activity;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so dialogs appear only while the screen is
            // in the foreground and the listener is not registered twice.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The value is already saved when this runs, so dismissing the dialog without pressing
            // the button keeps the new choice but skips the restart. Keys other than the two below
            // are ignored.
            if (key.equalsIgnoreCase("cur_lang")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.change_lang_header);
                alertDialogBuilder.setMessage(R.string.dlg_restart_required);

                alertDialogBuilder.setNegativeButton(R.string.dlg_restart, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.restartApp();
                    }
                });
                alertDialogBuilder.show();
            }
            else if (key.equalsIgnoreCase("cur_theme")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.dlg_change_theme);
                alertDialogBuilder.setMessage(R.string.dlg_change_theme_desc);

                alertDialogBuilder.setNegativeButton(R.string.dlg_restart, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.restartApp();
                    }
                });
                alertDialogBuilder.show();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // If the preference XML has no cur_theme entry, findPreference returns null and the
            // resulting exception is caught here, so the screen still loads.
            try {
                // the theme option depends on the API level
                if (Build.VERSION.SDK_INT >= 21) {
                    findPreference("cur_theme").setVisible(true);
                } else {
                    findPreference("cur_theme").setVisible(false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
