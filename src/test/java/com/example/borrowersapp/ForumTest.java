/*
 * Exercises the discussion forum and its thread screen through the UI and through the API. Helpers
 * sign in, open the forum from the drawer, open a thread by tapping its row, and post text through
 * a confirm dialog. serverPost and find then read back what the server stored, so each UI step is
 * checked against saved data. The later tests call DiscussionAdapter and ReplyAdapter directly on
 * Gson-built lists to pin down filtering and reply collapsing without any network.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** J20: the discussion forum and its threads, signed in as juan against the server stand-in. */
public class ForumTest extends AppTestBase {

    private static final String ALGO = "Best resources for learning algorithms?"; // Ana's: a book, a link, 3 comments
    private static final String STUDY = "Study group for Calculus finals";        // Maria's: no likes or comments
    /**
     * Sorts last of the three titles in the newest-first list.
     */
    private static final String NOLI = "Review: Noli Me Tangere";

    /**
     * The EditText return type means a view of another class at that id fails with a cast error.
     */
    private static EditText field(Dialog d, int id) {
        return d.findViewById(id);
    }

    /**
     * Waits for ALGO so the list has loaded before any test reads or taps it.
     */
    private DiscussionForumActivity openForum() {
        DashboardActivity dash = signIn("juan", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_forum, 0);
        DiscussionForumActivity forum = follow(dash, DiscussionForumActivity.class);
        waitForText(forum, ALGO);
        return forum;
    }

    /**
     * Taps the row holding title, follows the started details screen, and waits until it shows the
     * title.
     */
    private DiscussionDetailsActivity openThread(DiscussionForumActivity forum, String title) {
        row(forum.findViewById(R.id.rvDiscussions), title).performClick();
        DiscussionDetailsActivity details = follow(forum, DiscussionDetailsActivity.class);
        waitForText(details, title);
        return details;
    }

    /**
     * The one-element array lets the polling lambda hand back the view it found.
     */
    private View row(RecyclerView rv, String text) {
        View[] found = new View[1];
        waitUntil("a row with \"" + text + "\"", () -> {
            // Scanning from the last child down and overwriting each time leaves the lowest
            // matching index, the topmost row on screen.
            for (int i = rv.getChildCount() - 1; i >= 0; i--)
                if (texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Presses the positive button of the dialog titled title, then idles the main looper so the
     * work posted by the click runs.
     */
    private void confirm(String title) {
        waitForDialogText(title);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post as the server now holds it, seen by juan. */
    private ForumPost serverPost(String title) throws Exception {
        // Fetches every post synchronously with the app's own Retrofit client and returns the
        // first exact title match, or null; null is how a test proves nothing was posted.
        for (ForumPost p : RetrofitClient.getClient(context()).create(ApiService.class)
                .getForumPosts().execute().body().getPosts()) {
            if (title.equals(p.getTitle())) return p;
        }
        return null;
    }

    /**
     * Depth first through comments and their nested replies, returning the first comment whose
     * body matches exactly, or null.
     */
    private static ForumComment find(List<ForumComment> list, String body) {
        for (ForumComment c : list) {
            ForumComment r = body.equals(c.getBody()) ? c : find(c.getReplies(), body);
            if (r != null) return r;
        }
        return null;
    }

    private void send(DiscussionDetailsActivity details, String text, String confirmTitle) {
        type(details, R.id.etReply, text);
        click(details, R.id.btnSendReply);
        confirm(confirmTitle);
        // The send button being enabled again marks the request as done; a failed request also
        // re-enables it.
        waitUntil("the send button back", () -> details.findViewById(R.id.btnSendReply).isEnabled());
    }

    /**
     * Uses the comment's own reply button, so the confirm dialog carries the reply title rather
     * than the comment one.
     */
    private void replyTo(DiscussionDetailsActivity details, String comment, String text) {
        row(details.findViewById(R.id.rvReplies), comment).findViewById(R.id.btnReplyToComment).performClick();
        send(details, text, "Post this reply?");
    }

    // The job, part by part.

    @Test
    public void listsNewestFirstAndSearchesLocally() {
        DiscussionForumActivity forum = openForum();
        String shown = screenTexts(forum);
        // Positions in the screen text prove newest first: STUDY, then ALGO, then NOLI.
        assertTrue(shown.indexOf(STUDY) < shown.indexOf(ALGO) && shown.indexOf(ALGO) < shown.indexOf(NOLI));
        // The padded author query checks that search trims spaces and matches author names.
        type(forum, R.id.etSearchDiscussions, " ana reyes ");
        waitUntil("only Ana's post", () -> !screenTexts(forum).contains(STUDY));
        assertTrue(screenTexts(forum).contains(ALGO) && !screenTexts(forum).contains(NOLI));
        type(forum, R.id.etSearchDiscussions, "no such words");
        waitForText(forum, "No matching discussions");
        // With no match the list is hidden and only the empty message remains.
        assertEquals(View.GONE, forum.findViewById(R.id.rvDiscussions).getVisibility());
        click(forum, R.id.btnClearSearch);
        waitForText(forum, NOLI);
        assertFalse(screenTexts(forum).contains("No matching discussions"));
    }

    @Test
    public void startDiscussionChecksEachFieldThenPostsAndOpensItsLink() throws Exception {
        DiscussionForumActivity forum = openForum();
        click(forum, R.id.btnStartDiscussion);
        Dialog d = latestDialog();
        View post = d.findViewById(R.id.btnSubmitPost);
        post.performClick();
        // Each click reports only the first empty or invalid field, in the order title, message,
        // link; filling it lets the next check run.
        assertEquals("Please enter a discussion title.", String.valueOf(field(d, R.id.etDiscussionTitle).getError()));
        field(d, R.id.etDiscussionTitle).setText("Free e-text sites");
        post.performClick();
        assertEquals("Please enter a message.", String.valueOf(field(d, R.id.etDiscussionMessage).getError()));
        field(d, R.id.etDiscussionMessage).setText("Project Gutenberg has the classics.");
        field(d, R.id.etDiscussionResourceUrl).setText("not a link");
        post.performClick();
        assertEquals("Please enter a valid URL.", String.valueOf(field(d, R.id.etDiscussionResourceUrl).getError()));
        // Still null after three rejected clicks, so invalid input never reached the server.
        assertNull(serverPost("Free e-text sites"));

        // A link without a scheme passes; the thread opens it over https.
        field(d, R.id.etDiscussionResourceUrl).setText("www.gutenberg.org");
        post.performClick();
        confirm("Post this discussion?");
        waitForText(forum, "Your discussion is now posted.");
        ForumPost saved = serverPost("Free e-text sites");
        // Body, link exactly as typed without a scheme, and the absent book, joined with | so one
        // assert checks all three; the missing book prints as null.
        assertEquals("Project Gutenberg has the classics.|www.gutenberg.org|null",
                saved.getBody() + "|" + saved.getResourceUrl() + "|" + saved.getBook());
        DiscussionDetailsActivity details = openThread(forum, "Free e-text sites");
        click(details, R.id.rowDetailResource);
        Intent view = shadowOf(details).getNextStartedActivity();
        // The scheme-less link is opened with https prefixed, through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://www.gutenberg.org", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void threadOpensItsBookWhichStartsADiscussionAboutIt() throws Exception {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        click(details, R.id.cardDiscussionBook);
        BookDetailsActivity book = follow(details, BookDetailsActivity.class);
        waitForText(book, "Thomas H. Cormen");
        click(book, R.id.btnDiscussThisBook);
        DiscussionForumActivity forum = follow(book, DiscussionForumActivity.class);
        Dialog d = latestDialog();
        // The book screen's discuss button reopens the forum with the start dialog already showing
        // and the book attached to it.
        assertTrue(d.isShowing() && texts(d.findViewById(R.id.cardDiscussionBook)).contains("Introduction to Algorithms"));
        field(d, R.id.etDiscussionTitle).setText("CLRS chapter 15");
        field(d, R.id.etDiscussionMessage).setText("Who has solved 15-4?");
        d.findViewById(R.id.btnSubmitPost).performClick();
        confirm("Post this discussion?");
        waitForText(forum, "CLRS chapter 15");
        // The saved post is linked to the book by its ISBN.
        assertEquals("9780262033848", serverPost("CLRS chapter 15").getBook().getIsbn());
    }

    @Test
    public void likeInTheListThenUnlikeInTheThread() throws Exception {
        DiscussionForumActivity forum = openForum();
        // like is looked up once; the wait below reads this same view's text.
        View like = row(forum.findViewById(R.id.rvDiscussions), STUDY).findViewById(R.id.btnLike);
        like.performClick();
        waitUntil("the like to count", () -> texts(like).contains("1"));
        // The like is stored on the server, not only counted on screen.
        assertTrue(serverPost(STUDY).isLiked());

        DiscussionDetailsActivity details = openThread(forum, STUDY);
        // The thread shows the like made in the list: label Liked with a count of 1.
        assertTrue(screenTexts(details).contains("Liked\n1 Like\n"));
        click(details, R.id.btnDetailLike);
        // Unliking drops the count to 0, and the text becomes Like with the plural Likes.
        waitForText(details, "Like\n0 Likes");
        assertEquals(0, serverPost(STUDY).getLikeCount());
    }

    @Test
    public void commentReplyAndLikeAReply() throws Exception {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        assertTrue(screenTexts(details).contains("Replies (3)"));
        // Whitespace-only text is refused with a hint.
        type(details, R.id.etReply, "   ");
        click(details, R.id.btnSendReply);
        waitForText(details, "Please type a reply");

        send(details, "MIT OCW lectures follow the book.", "Post this comment?");
        waitForText(details, "Replies (4)");
        // A comment sent from the main box is top level, with no parent id.
        assertNull(find(serverPost(ALGO).getComments(), "MIT OCW lectures follow the book.").getParentCommentId());

        RecyclerView rv = details.findViewById(R.id.rvReplies);
        row(rv, "Khan Academy").findViewById(R.id.btnReplyToComment).performClick();
        // Tapping a comment's reply button shows a banner naming whom the reply is for.
        assertTrue(screenTexts(details).contains("Replying to Maria"));
        send(details, "Thanks, I will try it.", "Post this reply?");
        waitForText(details, "Thanks, I will try it.");
        // Sending clears the replying-to banner.
        assertEquals(View.GONE, details.findViewById(R.id.rowReplyingTo).getVisibility());
        // The stored reply has the replied-to comment as its parent, so it is nested, not top
        // level.
        assertEquals(Integer.valueOf(903), find(serverPost(ALGO).getComments(), "Thanks, I will try it.").getParentCommentId());

        View reply = row(rv, "Agreed, try the end-of-chapter");
        reply.findViewById(R.id.btnReplyLike).performClick();
        // The count is read from the reply row's own counter view.
        waitUntil("the reply's like", () -> "1".contentEquals(((TextView) reply.findViewById(R.id.tvReplyLikeCount)).getText()));
        assertTrue(find(serverPost(ALGO).getComments(), "Agreed, try the end-of-chapter problems too.").isLiked());
    }

    @Test
    public void longThreadCollapsesAndExpands() {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        RecyclerView rv = details.findViewById(R.id.rvReplies);
        // The comment already has one reply; two more make three, one over the limit of two.
        replyTo(details, "dynamic programming", "Second reply.");
        replyTo(details, "dynamic programming", "Third reply.");
        waitForText(details, "View previous 2 replies");
        // Collapsed, only the newest of the three replies shows; the older two are behind a View
        // previous 2 replies toggle.
        assertTrue(texts(rv).contains("Third reply.") && !texts(rv).contains("Agreed, try"));
        row(rv, "View previous 2 replies").findViewById(R.id.tvCollapseToggle).performClick();
        waitForText(details, "Hide replies");
        assertTrue(texts(rv).contains("Agreed, try"));
        row(rv, "Hide replies").findViewById(R.id.tvCollapseToggle).performClick();
        waitForText(details, "View previous 2 replies");
    }

    // The rules underneath.

    @Test
    public void searchStaysAppliedWhenTheListReloads() {
        DiscussionForumActivity forum = openForum();
        type(forum, R.id.etSearchDiscussions, "study");
        waitUntil("the search", () -> !screenTexts(forum).contains(ALGO));
        // A thread is opened and finished while a search is active, and the forum is then paused
        // and resumed so it reloads its list.
        openThread(forum, STUDY).finish();
        // controllers holds every launched activity's controller; only the forum's is cycled.
        for (ActivityController<?> c : controllers) if (c.get() == forum) c.pause().resume();
        View list = forum.findViewById(R.id.rvDiscussions);
        waitUntil("the reload", () -> list.getVisibility() == View.VISIBLE);
        // The reloaded list is still filtered by the query typed earlier.
        assertTrue(screenTexts(forum).contains(STUDY) && !screenTexts(forum).contains(ALGO));
    }

    @Test
    public void filterMatchesTitleAuthorOrBodyFromTheFullList() {
        List<ForumPost> posts = new Gson().fromJson("[{'Title':'Tolkien maps','AuthorName':'Ana'},"
                + "{'AuthorName':'Pedro Tolkien'},{'Title':'Other','Body':'About TOLKIEN'},{'Title':'None'}]",
                new TypeToken<List<ForumPost>>() {}.getType());
        DiscussionAdapter adapter = new DiscussionAdapter(posts);
        String[] queries = {"  TOLK ", "tolkien m", "pedro", "   ", null};
        // TOLK, trimmed and matched without case, hits title, author and body: 3. tolkien m hits
        // only the title Tolkien maps: 1. pedro hits one author: 1. Blank and null show all 4.
        int[] counts = {3, 1, 1, 4, 4};
        for (int i = 0; i < queries.length; i++) {
            adapter.filter(queries[i]);
            assertEquals(queries[i], counts[i], adapter.getItemCount());
        }
        // updateList replaces the source list, so about, found only in the dropped third post's
        // body, matches nothing.
        adapter.updateList(posts.subList(0, 2));
        adapter.filter("about");
        assertEquals(0, adapter.getItemCount());
    }

    /** The reply rows' bodies and toggle labels; then taps the toggle at clickAt. */
    private String rows(ReplyAdapter a, int clickAt) {
        // Creates and binds one holder per adapter position by hand, so every item's text is read
        // without laying out a RecyclerView.
        FrameLayout parent = new FrameLayout(context());
        StringBuilder out = new StringBuilder();
        View toggle = null;
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.onCreateViewHolder(parent, a.getItemViewType(i));
            a.onBindViewHolder(h, i);
            // Toggle holders expose tvToggle and reply holders tvContent; any other holder type
            // would fail this cast.
            TextView t = h instanceof ReplyAdapter.ToggleViewHolder
                    ? ((ReplyAdapter.ToggleViewHolder) h).tvToggle : ((ReplyAdapter.ReplyViewHolder) h).tvContent;
            out.append(t.getText()).append('|');
            if (i == clickAt) toggle = t;
        }
        // The tap happens after all rows are read, so the returned text shows the state before the
        // toggle.
        if (toggle != null) toggle.performClick();
        return out.toString();
    }

    @Test
    public void threadsOfMoreThanTwoRepliesCollapseToTheLastAndStayAsSet() {
        // Comment 1 has two replies and stays open; comment 2 has three, more than two, so it
        // collapses to its last.
        List<ForumComment> top = new Gson().fromJson("[{'ForumCommentID':1,'Body':'a','Replies':[{'Body':'a1'},{'Body':'a2'}]},"
                + "{'ForumCommentID':2,'Body':'b','Replies':[{'Body':'b1'},{'Body':'b2'},{'Body':'b3'}]}]",
                new TypeToken<List<ForumComment>>() {}.getType());
        ReplyAdapter adapter = new ReplyAdapter(top, null);
        // Position 4 is comment 2's toggle saying 2 replies are hidden; tapping it expands the
        // thread for the next read.
        assertEquals("a|a1|a2|b|View previous 2 replies|b3|", rows(adapter, 4));
        // -1 taps nothing; expanded, all three replies show and the toggle moves after them as
        // Hide replies.
        assertEquals("a|a1|a2|b|b1|b2|b3|Hide replies|", rows(adapter, -1));
        // A new reply keeps the thread open.
        top.get(1).addReply(new Gson().fromJson("{'Body':'b4'}", ForumComment.class));
        // After addReply, refresh keeps comment 2 expanded rather than collapsing it again.
        adapter.refresh();
        // Position 8 is now Hide replies; tapping it collapses to b4 with the 3 earlier replies
        // hidden.
        assertEquals("a|a1|a2|b|b1|b2|b3|b4|Hide replies|", rows(adapter, 8));
        assertEquals("a|a1|a2|b|View previous 3 replies|b4|", rows(adapter, -1));
    }

    @Test
    public void failedRequestsLeaveEverythingToTryAgain() {
        DiscussionForumActivity forum = openForum();
        // The thread is opened first so its reply box can be used after the server stops.
        DiscussionDetailsActivity details = openThread(forum, STUDY);
        click(forum, R.id.btnStartDiscussion);
        Dialog d = latestDialog();
        field(d, R.id.etDiscussionTitle).setText("Offline");
        field(d, R.id.etDiscussionMessage).setText("Posted while the library is down.");
        // From here every request fails.
        server.stop();

        d.findViewById(R.id.btnSubmitPost).performClick();
        confirm("Post this discussion?");
        waitUntil("the post error", () -> texts(d.getWindow().getDecorView()).contains("Error: "));
        TextView post = d.findViewById(R.id.btnSubmitPost);
        // After the failure the dialog stays open with both buttons enabled and the Post label
        // restored, so the post can be tried again.
        assertTrue(d.isShowing() && post.isEnabled() && d.findViewById(R.id.btnCancelPost).isEnabled());
        assertEquals("Post", post.getText().toString());

        send(details, "Kept for later.", "Post this comment?");
        // A failed comment leaves the typed text in the box.
        assertEquals("Kept for later.", ((EditText) details.findViewById(R.id.etReply)).getText().toString());
    }
}
