/*
 * Registers itself in the static MainActivity.navigationController and, on creation, opens
 * EnvironmentsActivity through goForward with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.dalvirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalvirel.nav.NavigationControllerActivity;

public class NavigationActivity extends NavigationControllerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.navigationController = this;
        goForward("EnvironmentsActivity", new Intent(this, EnvironmentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), false);
    }
}
