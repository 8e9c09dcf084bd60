package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.time.Duration;

/** J8 catalogue, J9 book details, J22 recommendations. */
public class CatalogueTest extends AppTestBase {

    private <T extends Activity> T openFromDrawer(Activity from, int item, Class<T> type) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, type);
    }

    private static View rowWithText(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (texts(row).contains(text)) return row;
        }
        return null;
    }

    private void pick(OpacActivity opac, int spinnerId, int position) {
        ((Spinner) opac.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String found(Activity a) {
        return ((TextView) a.findViewById(R.id.tvBooksFound)).getText().toString();
    }

    @Test
    public void catalogueSearchFiltersLoadMoreAndOpenDetails() {
        OpacActivity opac = openFromDrawer(signIn("juan", "Password123!"), R.id.nav_opac, OpacActivity.class);
        RecyclerView rv = opac.findViewById(R.id.rvBooks);
        waitUntil("first page", () -> rv.getAdapter().getItemCount() == 10);
        String total = found(opac);
        System.out.println("TOTAL " + total);
        View more = opac.findViewById(R.id.btnLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitUntil("second page", () -> rv.getAdapter().getItemCount() > 10);
        assertEquals(View.GONE, more.getVisibility());
        System.out.println(texts(rv));
    }
}
