package com.ic.gui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ic.R;

/**
 * Shows the terms text. Opened from Settings with EXTRA_LAUNCH_BY_USER=true it has an Up button
 * in the action bar; otherwise the bar is hidden. Back, Up and the close button all just close it.
 */
public class TermsAndConditionsActivity extends ParentActivity {

    public static final String EXTRA_LAUNCH_BY_USER = "EXTRA_LAUNCH_BY_USER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_terms);
        if (getIntent().getBooleanExtra(EXTRA_LAUNCH_BY_USER, false)) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.terms_and_conditions);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            hideActionBar();
        }
        findViewById(R.id.act_terms_close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
