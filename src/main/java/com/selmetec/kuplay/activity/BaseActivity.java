package com.selmetec.kuplay.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the kuplay web screens.
 */
public class BaseActivity extends AppCompatActivity {
}
