/*
 * A pass-through screen: it starts the player activity and finishes itself during onCreate, so it
 * never stays in the back stack.
 */
package com.bralano.teconidsclient.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 节目解压完成后启动：打开 MainActivity 读取新节目，然后结束
 */
public class ProgramLoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
