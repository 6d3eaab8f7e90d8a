/*
 * Shows the clock screen by inflating activity_clock. There is no logic beyond that, so everything
 * on screen comes from the layout.
 */
package com.bralano.teconidsclient.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bralano.teconidsclient.R;

/**
 * 时钟页面
 */
public class ClockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);
    }
}
