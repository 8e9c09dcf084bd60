package com.example.borrowersapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the launcher routes by the saved session. */
public class StartupTest extends AppTestBase {

    @Test
    public void withoutSessionOpensSignIn() {
        StartupActivity startup = launch(StartupActivity.class);
        MainActivity main = follow(startup, MainActivity.class);
        assertTrue(screenTexts(main).contains("Sign In"));
    }
}
