/*
 * Shows the static activity_user_deal layout; the activity only inflates that content view and
 * holds no state or logic.
 */
package com.selmetec.kuplay.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.selmetec.kuplay.R;

public class UserDealActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_deal);
    }
}
