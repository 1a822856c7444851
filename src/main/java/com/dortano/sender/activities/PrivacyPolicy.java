/*
 * Screen that inflates the privacy policy layout and sets its toolbar's title from a string
 * resource; it keeps no state and does nothing beyond building this one view.
 */
package com.dortano.sender.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dortano.sender.R;

/**
 * Says what the app reads and hands on.
 */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.privacy_policy);
    }
}
