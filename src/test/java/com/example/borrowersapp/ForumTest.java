package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.List;

/** J20: the discussion forum and its threads, signed in as juan against the server stand-in. */
public class ForumTest extends AppTestBase {

    private static final String ALGO = "Best resources for learning algorithms?";
    private static final String STUDY = "Study group for Calculus finals";
    private static final String NOLI = "Review: Noli Me Tangere";

    // ------------------------------------------------------------------ helpers

    private DiscussionForumActivity openForum() {
        DashboardActivity dash = signIn("juan", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_forum, 0);
        DiscussionForumActivity forum = follow(dash, DiscussionForumActivity.class);
        waitForText(forum, ALGO);
        return forum;
    }

    private DiscussionDetailsActivity openThread(DiscussionForumActivity forum, String title) {
        row(forum.findViewById(R.id.rvDiscussions), title).performClick();
        DiscussionDetailsActivity details = follow(forum, DiscussionDetailsActivity.class);
        waitForText(details, title);
        return details;
    }

    /** The list row showing text (the first whose texts contain it). */
    private View row(RecyclerView rv, String text) {
        View[] found = new View[1];
        waitUntil("a row with \"" + text + "\"", () -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (texts(rv.getChildAt(i)).contains(text)) {
                    found[0] = rv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(String title) {
        waitForDialogText(title);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The posts as the server now holds them, seen by juan. */
    private List<ForumPost> serverPosts() throws Exception {
        return RetrofitClient.getClient(context()).create(ApiService.class).getForumPosts().execute().body().getPosts();
    }

    private ForumPost serverPost(String title) throws Exception {
        for (ForumPost p : serverPosts()) if (title.equals(p.getTitle())) return p;
        return null;
    }

    private static ForumComment find(List<ForumComment> list, String body) {
        for (ForumComment c : list) {
            if (body.equals(c.getBody())) return c;
            ForumComment r = find(c.getReplies(), body);
            if (r != null) return r;
        }
        return null;
    }

    private static CharSequence error(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getError();
    }

    private void sendReply(DiscussionDetailsActivity details, String text, String confirmTitle) {
        type(details, R.id.etReply, text);
        click(details, R.id.btnSendReply);
        confirm(confirmTitle);
        waitForText(details, text);
    }

    // ------------------------------------------------------------------ the job, part by part

    @Test
    public void listsNewestFirstAndSearchesLocally() {
        DiscussionForumActivity forum = openForum();
        String shown = screenTexts(forum);
        assertTrue(shown.indexOf(STUDY) < shown.indexOf(ALGO) && shown.indexOf(ALGO) < shown.indexOf(NOLI));
        assertTrue(shown.contains("by Ana Reyes"));

        type(forum, R.id.etSearchDiscussions, " ana reyes ");
        waitUntil("only Ana's post", () -> !screenTexts(forum).contains(STUDY));
        assertTrue(screenTexts(forum).contains(ALGO));
        assertFalse(screenTexts(forum).contains(NOLI));

        type(forum, R.id.etSearchDiscussions, "no such words");
        waitForText(forum, "No matching discussions");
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
        assertEquals(View.GONE, d.findViewById(R.id.cardDiscussionBook).getVisibility());
        View post = d.findViewById(R.id.btnSubmitPost);

        post.performClick();
        assertEquals("Please enter a discussion title.", String.valueOf(error(d, R.id.etDiscussionTitle)));
        ((EditText) d.findViewById(R.id.etDiscussionTitle)).setText("Free e-text sites");
        post.performClick();
        assertEquals("Please enter a message.", String.valueOf(error(d, R.id.etDiscussionMessage)));
        ((EditText) d.findViewById(R.id.etDiscussionMessage)).setText("Project Gutenberg has the classics.");
        ((EditText) d.findViewById(R.id.etDiscussionResourceUrl)).setText("not a link");
        post.performClick();
        assertEquals("Please enter a valid URL.", String.valueOf(error(d, R.id.etDiscussionResourceUrl)));
        assertNull(serverPost("Free e-text sites"));

        // A link without a scheme passes the app's check; the thread opens it over https.
        ((EditText) d.findViewById(R.id.etDiscussionResourceUrl)).setText("www.gutenberg.org");
        post.performClick();
        confirm("Post this discussion?");
        waitForText(forum, "Your discussion is now posted.");
        assertFalse(d.isShowing());
        ForumPost saved = serverPost("Free e-text sites");
        assertEquals("Project Gutenberg has the classics.", saved.getBody());
        assertEquals("www.gutenberg.org", saved.getResourceUrl());
        assertNull(saved.getBook());

        DiscussionDetailsActivity details = openThread(forum, "Free e-text sites");
        assertTrue(screenTexts(details).contains("https://www.gutenberg.org"));
        click(details, R.id.rowDetailResource);
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.gutenberg.org", view.getDataString());
    }

    @Test
    public void threadOpensItsBookWhichStartsADiscussionAboutIt() throws Exception {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        click(details, R.id.rowDetailResource);
        assertEquals("https://en.wikipedia.org/wiki/Algorithm", shadowOf(details).getNextStartedActivity().getDataString());

        assertTrue(screenTexts(details).contains("Introduction to Algorithms"));
        click(details, R.id.cardDiscussionBook);
        BookDetailsActivity book = follow(details, BookDetailsActivity.class);
        waitForText(book, "Thomas H. Cormen");
        click(book, R.id.btnDiscussThisBook);
        DiscussionForumActivity forum = follow(book, DiscussionForumActivity.class);

        Dialog d = latestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.findViewById(R.id.cardDiscussionBook)).contains("Introduction to Algorithms"));
        ((EditText) d.findViewById(R.id.etDiscussionTitle)).setText("CLRS chapter 15");
        ((EditText) d.findViewById(R.id.etDiscussionMessage)).setText("Who has solved 15-4?");
        d.findViewById(R.id.btnSubmitPost).performClick();
        confirm("Post this discussion?");
        waitForText(forum, "CLRS chapter 15");
        assertEquals("9780262033848", serverPost("CLRS chapter 15").getBook().getIsbn());
    }

    @Test
    public void likeInTheListThenUnlikeInTheThread() throws Exception {
        DiscussionForumActivity forum = openForum();
        View card = row(forum.findViewById(R.id.rvDiscussions), STUDY);
        card.findViewById(R.id.btnLike).performClick();
        waitUntil("the like to count", () -> texts(card.findViewById(R.id.btnLike)).contains("1"));
        assertTrue(serverPost(STUDY).isLiked());

        DiscussionDetailsActivity details = openThread(forum, STUDY);
        assertTrue(screenTexts(details).contains("1 Like\n"));
        assertTrue(screenTexts(details).contains("Liked"));
        click(details, R.id.btnDetailLike);
        waitForText(details, "0 Likes");
        ForumPost saved = serverPost(STUDY);
        assertFalse(saved.isLiked());
        assertEquals(0, saved.getLikeCount());
        click(details, R.id.btnDetailLike);
        waitForText(details, "1 Like\n");
        assertEquals(1, serverPost(STUDY).getLikeCount());
    }

    @Test
    public void commentReplyAndLikeAReply() throws Exception {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        assertTrue(screenTexts(details).contains("Replies (3)"));

        type(details, R.id.etReply, "   ");
        click(details, R.id.btnSendReply);
        waitForText(details, "Please type a reply");

        sendReply(details, "MIT OCW lectures follow the book.", "Post this comment?");
        waitForText(details, "Replies (4)");
        ForumComment c = find(serverPost(ALGO).getComments(), "MIT OCW lectures follow the book.");
        assertNull(c.getParentCommentId());

        RecyclerView rv = details.findViewById(R.id.rvReplies);
        row(rv, "Khan Academy").findViewById(R.id.btnReplyToComment).performClick();
        idle();
        assertTrue(screenTexts(details).contains("Replying to Maria"));
        sendReply(details, "Thanks, I will try it.", "Post this reply?");
        assertEquals(View.GONE, details.findViewById(R.id.rowReplyingTo).getVisibility());
        assertEquals(Integer.valueOf(903),
                find(serverPost(ALGO).getComments(), "Thanks, I will try it.").getParentCommentId());

        View reply = row(rv, "Agreed, try the end-of-chapter");
        reply.findViewById(R.id.btnReplyLike).performClick();
        waitUntil("the reply's like", () -> "1".contentEquals(
                ((android.widget.TextView) reply.findViewById(R.id.tvReplyLikeCount)).getText()));
        assertTrue(find(serverPost(ALGO).getComments(), "Agreed, try the end-of-chapter problems too.").isLiked());
    }

    @Test
    public void longThreadCollapsesAndExpands() {
        DiscussionDetailsActivity details = openThread(openForum(), ALGO);
        RecyclerView rv = details.findViewById(R.id.rvReplies);
        for (String text : new String[] {"Second reply.", "Third reply."}) {
            row(rv, "dynamic programming").findViewById(R.id.btnReplyToComment).performClick();
            idle();
            sendReply(details, text, "Post this reply?");
        }
        waitForText(details, "View previous 2 replies");
        String shown = texts(rv);
        assertFalse(shown.contains("Agreed, try the end-of-chapter"));
        assertTrue(shown.contains("Third reply."));

        row(rv, "View previous 2 replies").findViewById(R.id.tvCollapseToggle).performClick();
        waitForText(details, "Hide replies");
        shown = texts(rv);
        assertTrue(shown.indexOf("Agreed") < shown.indexOf("Second reply.")
                && shown.indexOf("Third reply.") < shown.indexOf("Hide replies"));

        row(rv, "Hide replies").findViewById(R.id.tvCollapseToggle).performClick();
        waitForText(details, "View previous 2 replies");
    }
}
