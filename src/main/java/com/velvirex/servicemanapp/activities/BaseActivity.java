/*
 * Every activity that extends this class receives the context returned by LocaleUtils.applyLocale
 * instead of the plain base context.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.velvirex.servicemanapp.utils.LocaleUtils;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.applyLocale(newBase));
    }
}
