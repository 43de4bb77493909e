/*
 * Help screen that sets up the toolbar and appends the capture folder's absolute path to the first
 * help message. It runs an AdManager from creation until destruction.
 */
package com.norvirio.intruder.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.norvirio.intruder.IntruderStorage;
import com.norvirio.intruder.R;
import com.norvirio.intruder.ads.AdManager;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private android.support.v7.app.ActionBar supportActionBar;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        supportActionBar = getSupportActionBar();

        TextView helpTextView1 = (TextView) findViewById(R.id.help_1);
        // The path is read from IntruderStorage at display time, so the text names the same folder
        // MainActivity lists.
        helpTextView1.setText(getResources().getString(R.string.message_help_1) + " " + IntruderStorage.getStorageDir().getAbsolutePath());

        adManager = new AdManager(this);
        adManager.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with start() in onCreate, so ads stop when the screen goes away.
        adManager.stop();
    }

}
