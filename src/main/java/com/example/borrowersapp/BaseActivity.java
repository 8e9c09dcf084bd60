package com.example.borrowersapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayDeque;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds pull-to-refresh to every student screen.
 * The header bell still refreshes notifications separately; this refreshes the page below it.
 */
public class BaseActivity extends AppCompatActivity {

    /** Inactivity limit: the user gets logged out after this much idle time. */
    private static final long INACTIVITY_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * Stays null on screens excluded from pull-to-refresh or that have no scroll target.
     */
    private SwipeRefreshLayout pullToRefresh;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread and can start a logout.
     */
    private final Handler inactivityHandler = new Handler(Looper.getMainLooper());
    // A Runnable you define once; you pass it around and run it later with postDelayed().
    private final Runnable inactivityTimeoutRunnable = () -> {
        // Double-check we didn't sneak past the timeout while the screen was off
        if (InactivityManager.isTimedOut(this)) {
            // The runnable does not re-post itself; the next touch or resume arms the timer again.
            LogoutHelper.autoLogout(this);
        }
    };

    /**
     * Kept separate from inactivityHandler so that clearing pending refresh jobs can never cancel
     * the logout timer.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the offline banner while this screen is visible.
        NetworkBanner.attach(this);

        // Welcome screens have no token yet — they must never lock the student out.
        if (!enforcesInactivityTimeout()) {
            return;
        }
        // The timer is removed in onPause, so time spent away is checked here on return.
        if (InactivityManager.isTimedOut(this)) {
            LogoutHelper.autoLogout(this);
        } else {
            InactivityManager.recordInteraction(this);
            // onPause always removes this callback, so resuming never leaves two timers pending.
            inactivityHandler.postDelayed(inactivityTimeoutRunnable, INACTIVITY_TIMEOUT_MS);
            // A fresh page just opened — pull the live menu badges immediately.
            MenuBadgeHelper.refresh(this);
            // Starts live updates while this screen is in the foreground.
            LiveUpdateManager.start(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached here to match the attach in onResume.
        NetworkBanner.detach(this);
        // Stop the clock whenever the screen leaves the foreground
        inactivityHandler.removeCallbacks(inactivityTimeoutRunnable);
        // Live updates run only while the screen is in the foreground.
        LiveUpdateManager.stop(this);
    }

    /**
     * Live-sync hook. Override for a lightweight data refresh. Does nothing by default.
     */
    protected void onLiveUpdate() {
    }

    /**
     * User-initiated connection retry: runs the page refresh and then the live-sync hook.
     */
    protected void retryAfterConnectionProblem() {
        onRefreshRequested();
        onLiveUpdate();
    }

    /** Child screens can run their normal pull-to-refresh logic here. */
    protected void onRefreshRequested() {
        // The default sends a pull to the live hook, so a screen that overrides only onLiveUpdate
        // still refreshes on pull.
        onLiveUpdate();
    }

    /** Pre-login flows are excluded bcuz there is no signed-in session to refresh yet. */
    protected boolean supportsPullToRefresh() {
        // Screens added to this list keep their own layout unwrapped.
        return !(this instanceof MainActivity)
                && !(this instanceof StartupActivity)
                && !(this instanceof SignUpActivity)
                && !(this instanceof VerifyCodeActivity)
                && !(this instanceof NewPasswordActivity)
                && !(this instanceof ResetPasswordActivity)
                && !(this instanceof RegistrationOtpActivity)
                && !(this instanceof RegistrationCreatePasswordActivity)
                // Full-screen document viewers
                && !(this instanceof EBookReaderActivity)
                && !(this instanceof BookPreviewViewerActivity)
                && !(this instanceof ReportIncidentActivity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate's setContentView, so the XML views are already in place for the wrap
        // and the header lookup.
        super.onPostCreate(savedInstanceState);
        // Wrap the finished screen ONLY after the XML views exist.
        if (supportsPullToRefresh()) {
            installPullToRefresh();
        }

        // Every screen with a header bell gets a cart button beside it.
        addCartButton();
    }

    /**
     * Adds a cart icon beside the existing notification bell (btnNotificationsFrame),
     * built in code so no per-screen markup is needed. Screens without the bell are skipped.
     */
    private void addCartButton() {
        // The bell's parent becomes the header bar the cart is inserted into.
        View bell = findViewById(R.id.btnNotificationsFrame);
        if (bell == null || !(bell.getParent() instanceof ViewGroup)) {
            return; // no header on this screen (welcome/auth screens) — nothing to do
        }
        ViewGroup bar = (ViewGroup) bell.getParent();
        float dp = getResources().getDisplayMetrics().density;

        // Touch + borderless ripple.
        FrameLayout cart = new FrameLayout(this);
        // A generated id keeps the cart's id from clashing with ids in the inflated layout.
        cart.setId(View.generateViewId());
        cart.setClickable(true);
        cart.setFocusable(true);
        cart.setContentDescription("My Cart");
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        cart.setBackgroundResource(ripple.resourceId);

        // Artwork = the ic_cart drawable, tinted with the nav color.
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_cart);
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.nav_bg)));
        // A 24dp icon with a 4dp inset sits in the top-left of the 46dp slot, leaving room for the
        // badge at 12dp.
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                Math.round(24 * dp), Math.round(24 * dp), Gravity.START | Gravity.TOP);
        iconLp.topMargin = Math.round(4 * dp);
        iconLp.setMarginStart(Math.round(4 * dp));
        cart.addView(icon, iconLp);

        // Numeric badge — hidden until the cart has items.
        TextView badge = new TextView(this);
        // The badge is found later by this tag, not by id, because it is created in code.
        badge.setTag(CART_BADGE_TAG);
        badge.setBackgroundResource(R.drawable.bg_notification_badge);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(9);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                Math.round(18 * dp), Math.round(18 * dp), Gravity.START | Gravity.TOP);
        badgeLp.topMargin = Math.round(2 * dp);
        badgeLp.setMarginStart(Math.round(12 * dp));
        cart.addView(badge, badgeLp);

        cart.setOnClickListener(v -> {
            if (this instanceof MyCartActivity) return; // already there — a click is a no-op, not a loop
            startActivity(new Intent(this, MyCartActivity.class));
        });

        // The cart slot is a 46dp square in every layout branch.
        int slotSize = Math.round(46 * dp);
        if (bar instanceof RelativeLayout) {
            // Anchored just before the bell, vertically centered.
            RelativeLayout.LayoutParams slotLp = new RelativeLayout.LayoutParams(slotSize, slotSize);
            // START_OF needs the bell's id, which it has because it was found by id.
            slotLp.addRule(RelativeLayout.START_OF, bell.getId());
            slotLp.addRule(RelativeLayout.CENTER_VERTICAL);
            bar.addView(cart, slotLp);
        } else if (bar instanceof FrameLayout) {
            // Mirror the bell's END margin, then step one bell-width further toward the start.
            FrameLayout.LayoutParams slotLp = new FrameLayout.LayoutParams(
                    slotSize, slotSize, Gravity.END | Gravity.CENTER_VERTICAL);
            ViewGroup.LayoutParams bellLp = bell.getLayoutParams();
            int bellEndMargin = bellLp instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) bellLp).getMarginEnd() : 0;
            // The bell's layout width must be an exact pixel size for this offset. For example, a
            // 10px end margin plus a 120px bell width places the cart 130px from the end, just
            // before the bell.
            slotLp.setMarginEnd(bellEndMargin + bell.getLayoutParams().width);
            bar.addView(cart, slotLp);
        } else {
            // Other parents: insert at the bell's index.
            int bellIndex = bar.indexOfChild(bell);
            // Inserting at the bell's index puts the cart before it and moves the bell one slot
            // later.
            bar.addView(cart, bellIndex, new ViewGroup.LayoutParams(slotSize, slotSize));
        }

        // Filled right away so the count is correct as soon as the header appears.
        refreshCartBadge();
    }

    /** Tagged on the header badge so it can be found/updated regardless of screen layout. */
    private static final String CART_BADGE_TAG = "topbar_cart_badge";

    /**
     * Fetches the menu-badges payload (cart item count included) and updates the header
     * cart badge in place.
     */
    protected void refreshCartBadge() {
        // Only screens that actually carry the cart button need the network call.
        if (getWindow().getDecorView().findViewWithTag(CART_BADGE_TAG) == null) return;

        // Retrofit on Android delivers the callbacks on the main thread, so views can be touched
        // there.
        RetrofitClient.getClient(this).create(ApiService.class).getMenuBadges()
                .enqueue(new Callback<MenuBadgeResponse>() {
                    @Override
                    public void onResponse(Call<MenuBadgeResponse> call, Response<MenuBadgeResponse> response) {
                        MenuBadgeResponse body = response.body();
                        // body() is null for non-2xx responses. A closing screen, an error or a
                        // failed payload leaves the badge unchanged.
                        if (isFinishing() || body == null || !body.isSuccess()) return;
                        setCartBadge(getWindow().getDecorView(), body.getCartCount());
                    }

                    @Override
                    public void onFailure(Call<MenuBadgeResponse> call, Throwable t) {
                        // Stay quiet: a transient failure must not flash a wrong count.
                    }
                });
    }

    /**
     * Shows/hides the header cart badge (tag CART_BADGE_TAG) found under the given root.
     */
    static void setCartBadge(View root, int count) {
        // Static and root-based so callers outside this activity can update the badge too.
        if (root == null) return;
        View v = root.findViewWithTag(CART_BADGE_TAG);
        if (!(v instanceof TextView)) return;
        TextView badge = (TextView) v;
        // Worked example: 5 shows "5" and 150 shows "99+". Zero or a negative count hides the
        // badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void installPullToRefresh() {
        ViewGroup content = findViewById(android.R.id.content);
        View target = findScrollTarget(content);
        // Screens with no scrollable view get no pull-to-refresh.
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) target.getParent();

        // Already wrapped, so a second call does not nest another wrapper.
        if (parent instanceof SwipeRefreshLayout) {
            return;
        }

        // Index and layout params are captured before removal so the wrapper takes the target's
        // exact slot and constraints.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();

        parent.removeViewAt(index);

        pullToRefresh = new SwipeRefreshLayout(this);
        pullToRefresh.setId(View.generateViewId());
        pullToRefresh.setColorSchemeColors(Color.parseColor("#0039A6"), Color.parseColor("#F5B800"));
        // The wrapper owns the target now, and the target fills it completely.
        pullToRefresh.addView(target, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        parent.addView(pullToRefresh, index, params);

        pullToRefresh.setOnRefreshListener(() -> {
            onRefreshRequested();
            MenuBadgeHelper.refresh(this);

            // This destroys old refresh jobs before starting the latest one.
            refreshHandler.removeCallbacksAndMessages(null);
            // The spinner hides after a fixed 1.2 s whether or not the loads have finished. A new
            // pull restarts the delay.
            refreshHandler.postDelayed(() -> {
                if (pullToRefresh != null) {
                    pullToRefresh.setRefreshing(false);
                }
            }, 1200);
        });
    }

    /**
     * Breadth-first, so the shallowest scrollable view wins, and earlier children win among
     * equals. NavigationView subtrees are skipped so the drawer's own list is never chosen. The
     * root itself is never returned.
     */
    private View findScrollTarget(ViewGroup root) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);

        while (!queue.isEmpty()) {
            View view = queue.poll();

            if (view instanceof NavigationView) {
                continue;
            }

            if (view != root
                    && (view instanceof NestedScrollView
                    || view instanceof ScrollView
                    || view instanceof RecyclerView)) {
                return view;
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }

        return null;
    }

    /**
     * Only ACTION_DOWN counts, so each gesture re-arms the timer once instead of on every move
     * event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch resets the idle clock, then re-arms the countdown. onTouch on a
        // listener only sees its own widget; this sees the whole screen.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && enforcesInactivityTimeout()) {
            InactivityManager.recordInteraction(this);
            inactivityHandler.removeCallbacks(inactivityTimeoutRunnable);
            inactivityHandler.postDelayed(inactivityTimeoutRunnable, INACTIVITY_TIMEOUT_MS);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The timeout only watches a SIGNED-IN student. We decide by checking for an API token:
     * if there isn't one, no one is logged in, so there's nothing to time out. The two
     * welcome screens are listed explicitly to short-circuit them before touching SharedPreferences.
     */
    private boolean enforcesInactivityTimeout() {
        if (this instanceof MainActivity || this instanceof StartupActivity) {
            return false; // pre-login welcome screens — never force these to log anyone out
        }
        // Blank or whitespace-only tokens count as signed out.
        String token = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                .getString("API_TOKEN", null);
        return token != null && !token.trim().isEmpty();
    }

    // ------------------------------------------------------------------
    // Global transitions: slide when ENTERING a screen, reverse-slide when
    // popping BACK. Applied by overriding every entry/exit point here, so
    // every activity that extends BaseActivity animates for free.
    // ------------------------------------------------------------------

    @Override
    public void startActivity(Intent intent) {
        // overridePendingTransition only affects the transition just requested, so it must follow
        // the start call.
        super.startActivity(intent);            // start the new screen normally
        applyForwardTransition();               // THEN slide-in from the right
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);   // start the new screen (with its options) normally
        applyForwardTransition();               // THEN slide-in from the right
    }

    @Override
    public void finish() {
        // Placing the transition after super.finish() makes it apply to this screen's closing.
        super.finish();                         // close this screen normally
        applyBackTransition();                  // THEN reverse-slide from the left
    }

    private void applyForwardTransition() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void applyBackTransition() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
