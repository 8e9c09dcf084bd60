package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

/** J6 dashboard, J7 drawer and header. */
public class DashboardTest extends AppTestBase {

    @Test
    public void dashboardShowsTheBorrowersData() {
        DashboardActivity dash = signIn("juan", "Password123!");
        waitForText(dash, "₱30.00");
        String s = screenTexts(dash);
        System.out.println("SCREEN:\n" + s);
        System.out.println("PERM: " + shadowOf(dash).getLastRequestedPermission());
        System.out.println("NEXT: " + shadowOf(dash).peekNextStartedActivity());
    }
}
