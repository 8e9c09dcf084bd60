package com.example.borrowersapp;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the menu badge counts and shows them on the drawer menu
 * (Borrowed Books = overdue, My Reservations = ready-for-pickup,
 * Fines = unpaid fines) and on the toolbar cart.
 *
 * Items' action view is expected to be a TextView. Safe to call on any
 * Activity hosting a drawer.
 */
public final class MenuBadgeHelper {

    private MenuBadgeHelper() {}

    public static void refresh(Activity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        if (nav == null) return;

        // Re-check whenever the drawer opens, not just on screen entry.
        // Tagged on the drawer instance so the listener is registered only once.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The nav_view id is only a tag key here; a non-null tag marks that this drawer already
        // has the listener, so repeated refresh calls do not add more.
        if (drawer != null && drawer.getTag(R.id.nav_view) == null) {
            drawer.setTag(R.id.nav_view, Boolean.TRUE);
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    load(activity, nav);
                }
            });
        }

        load(activity, nav);
    }

    private static void load(Activity activity, NavigationView nav) {
        RetrofitClient.getClient(activity).create(ApiService.class).getMenuBadges()
                .enqueue(new Callback<MenuBadgeResponse>() {
                    @Override
                    public void onResponse(Call<MenuBadgeResponse> call, Response<MenuBadgeResponse> response) {
                        MenuBadgeResponse body = response.body();
                        // Results for a finishing activity, failed responses, and bodies with
                        // success false are dropped, leaving the existing badges unchanged.
                        if (activity.isFinishing() || !response.isSuccessful() || body == null || !body.isSuccess()) return;
                        apply(nav, body);
                    }

                    @Override
                    public void onFailure(Call<MenuBadgeResponse> call, Throwable t) {
                        // Badge is supplemental; drawer still works without it.
                    }
                });
    }

    /** Applies an already-fetched response. */
    public static void apply(Activity activity, MenuBadgeResponse body) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        if (nav == null || body == null) return;
        apply(nav, body);
    }

    private static void apply(NavigationView nav, MenuBadgeResponse body) {
        set(nav, R.id.nav_borrowed_books, body.getOverdueBooks());
        set(nav, R.id.nav_my_reservations, body.getReadyForPickup());
        set(nav, R.id.nav_fines, body.getUnpaidFines());
        // The cart badge is looked up from the root view, not the drawer view.
        BaseActivity.setCartBadge(nav.getRootView(), body.getCartCount());
    }

    private static void set(NavigationView nav, int itemId, int count) {
        MenuItem item = nav.getMenu().findItem(itemId);
        // Items without a TextView action view are skipped, so menus lacking a badge slot still
        // work.
        if (item == null || !(item.getActionView() instanceof TextView)) return;
        TextView badge = (TextView) item.getActionView();
        // 150 shows as "99+"; 0 or a negative count hides the badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
