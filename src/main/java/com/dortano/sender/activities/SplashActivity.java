/*
 * Splash screen that starts the welcome text animation on its TextSurface, then, after a delay,
 * opens NavMain. The delay runs on a Handler made in onCreate, so the runnable runs on the main
 * thread.
 */
package com.dortano.sender.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.dortano.sender.NavMain;
import com.dortano.sender.R;
import com.dortano.sender.utils.TextAnimator;

import su.levenetc.android.textsurface.TextSurface;

/**
 * The app's start: plays the welcome text, then opens the main screen once its 4.2 s have run.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextAnimator.playWelcomeAnimation((TextSurface) findViewById(R.id.text_surface), getAssets());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, NavMain.class));
                // Finishing the splash removes it from the back stack, so Back from the main
                // screen does not return here.
                finish();
            }
        }, 4200);
    }
}
