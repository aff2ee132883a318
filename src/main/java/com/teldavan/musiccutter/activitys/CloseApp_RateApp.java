/*
 * Inflates the rate-app layout in onCreate and gives each of its two buttons a click listener. The
 * activity keeps no state, so each click acts on its own.
 */
package com.teldavan.musiccutter.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.teldavan.musiccutter.R;

/**
 * Asks the user to rate the app. The rate button opens the app's store page; close finishes.
 */
public class CloseApp_RateApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_app);
        findViewById(R.id.rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is built from getPackageName at click time, so it names the package
                // that is running this activity.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this activity finishes; the screens below it on the back stack stay.
                finish();
            }
        });
    }
}
