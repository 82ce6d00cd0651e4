package com.dalvirel.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalvirel.AppTest;
import com.dalvirel.R;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void firstStartShowsTheLoginScreen() {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertTrue(first.findViewById(R.id.etUserName).isShown());
        assertTrue(first.findViewById(R.id.etPassword).isShown());
    }
}
