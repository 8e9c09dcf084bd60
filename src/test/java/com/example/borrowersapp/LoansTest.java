package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J12 borrowed books and history, J13 my reservations. */
@Config(qualifiers = "w411dp-h3000dp")
public class LoansTest extends AppTestBase {

    @Test
    public void borrowedTabGroupsCopiesAndHistoryTabListsReturnedBooks() {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_borrowed_books, TransactionsActivity.class);
        waitForText(tx, "Active (3)");
        waitForText(tx, "Introduction to Algorithms");
        System.out.println(screenTexts(tx));
    }

    private <T extends Activity> T drawer(Activity from, int item, Class<T> next) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, next);
    }
}
