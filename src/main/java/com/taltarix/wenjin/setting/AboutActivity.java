/*
 * Shows the about screen from the setting_about layout, and onBackClicked, a public View handler,
 * finishes the activity to leave it.
 */
package com.taltarix.wenjin.setting;

import android.os.Bundle;
import android.view.View;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;

public class AboutActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about);
    }

    public void onBackClicked(View v){
        finish();
    }
}
