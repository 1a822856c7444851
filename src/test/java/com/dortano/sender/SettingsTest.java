/*
 * Robolectric tests of the settings screen. One stores a dark theme and German in the default
 * preferences, runs the application's onCreate again, and checks night mode, the locale and a dark
 * window background. Another recreates the screen, then checks that the title appears once and
 * that Up leads to the main activity. A third changes the theme and then the language through
 * their preferences and checks the restart dialogs.
 */
package com.dortano.sender;

import android.graphics.Color;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.TypedValue;

import com.dortano.sender.activities.SettingsActivity;
import com.dortano.sender.utils.App;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen: changing the theme, then the language, asks for a restart, and the
 * stored choices apply when the process starts. Restart itself ends the process, so no test
 * presses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void storedDarkThemeAndGermanApplyWhenTheProcessStarts() throws Exception {
        // onCreate changes the JVM default locale, which would leak into later tests, so the old
        // one is restored in finally.
        Locale before = Locale.getDefault();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            // commit writes synchronously, so onCreate reads both values.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cur_theme", "dark").putString("cur_lang", "de").commit();
            // A process start: the Picasso singleton is set anew.
            declaredField(Picasso.class, "singleton").set(null, null);
            app.onCreate();
            // The stored "dark" maps to MODE_NIGHT_YES, and "de" reaches both Locale's default and
            // the resources' configuration.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals("de", Locale.getDefault().getLanguage());
            assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            TypedValue background = new TypedValue();
            settings.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
            // A red channel below 0x80 in colorBackground stands for a dark background; the
            // failure message shows the colour in hex.
            assertTrue(Integer.toHexString(background.data), Color.red(background.data) < 0x80);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void screenSurvivesRecreationShowsItsTitleOnceAndLeadsUpToTheMainScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Recreation repeats a configuration change; the settings title must then appear exactly
        // once among the window's texts.
        controller.recreate();
        idle();
        SettingsActivity settings = controller.get();
        assertEquals(1, Collections.frequency(texts(settings.getWindow().getDecorView()), settings.getString(R.string.settings)));
        // Up leads to the main screen.
        assertEquals(NavMain.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void themeAndLanguageChangesAskForARestart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        ((ListPreference) fragment.findPreference("cur_theme")).setValue("dark");
        idle();
        assertTrue(dialogTexts().contains(settings.getString(R.string.dlg_change_theme_desc)));

        // Clears the dialogs recorded so far, so the next checks see only the dialog that the
        // language change opens.
        ShadowDialog.reset();
        ((ListPreference) fragment.findPreference("cur_lang")).setValue("de");
        idle();
        assertTrue(dialogTexts().contains(settings.getString(R.string.dlg_restart_required)));
        assertTrue(dialogTexts().contains(settings.getString(R.string.change_lang_header)));
    }
}
