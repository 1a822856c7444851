package com.dortano.sender;

import android.support.v7.preference.ListPreference;

import com.dortano.sender.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * The settings screen (J15): changing the theme, then the language, asks for a restart. Restart
 * itself ends the process, so no test presses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void themeAndLanguageChangesAskForARestart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        ((ListPreference) fragment.findPreference("cur_theme")).setValue("dark");
        idle();
        assertTrue(dialogTexts().contains(settings.getString(R.string.dlg_change_theme_desc)));

        ShadowDialog.reset();
        ((ListPreference) fragment.findPreference("cur_lang")).setValue("de");
        idle();
        assertTrue(dialogTexts().contains(settings.getString(R.string.dlg_restart_required)));
        assertTrue(dialogTexts().contains(settings.getString(R.string.change_lang_header)));
    }
}
