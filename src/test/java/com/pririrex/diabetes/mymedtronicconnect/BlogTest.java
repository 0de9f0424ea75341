/*
 * Exercises the blog screens against a replacement server: the home screen's pager, BlogActivity,
 * ImageActivity, CommentsActivity and its comment dialog. Each screen is reached by following the
 * intent the previous one started. Stories come from App.self.cachedBlogStories, either as loaded
 * from the feed or as written by storeStory into the blogs table and restored. Pages, rows and
 * dialog fields are read back as the text a person sees, so assertions compare visible output.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.activities.BlogActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.CommentsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.ImageActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The blog with the replacement server: stories from the home screen's feed load or the blogs
 * table, sharing, the image viewer, the video link, comments and the comment dialog.
 */
public class BlogTest extends AppTestBase {

    @Before
    public void setUp() {
        // The stories, comments and submit answers asserted below all come from this server.
        ReplacementServer.startShared();
        // AsyncTasks (feed load, comment submit) run their work at once; their results still
        // reach the main looper as posted messages, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With terms accepted and setup done, MainActivity shows its home pager instead of routing
        // away as on a first launch; commit writes before the first launch reads it.
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("acceptTerms", true).putBoolean("initialSetup", true).commit();
    }

    @Test
    public void blogShowsEveryStoryTurnsSharesAndOpensImageAndVideo() throws Exception {
        MainActivity main = launch(MainActivity.class);
        ViewPager home = (ViewPager) main.findViewById(R.id.view_pager);
        // The feed holds three stories, so the home pager and the blog pager each have three
        // pages.
        assertEquals(3, home.getAdapter().getCount());
        // With the home pager at item 0, clicking a page opens the blog at story 0.
        home.getChildAt(0).performClick();
        BlogActivity blog = (BlogActivity) follow(main);
        ViewPager pager = (ViewPager) blog.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());

        // Each row holds a date, a headline and a phrase from the story's HTML, in pager order
        // with the newest story first.
        String[][] stories = {
                {"March 04, 2024", "Welcome to your pump companion", "get the most from your pump"},
                {"February 20, 2024", "Rotating your infusion sites", "every two to three days"},
                {"January 15, 2024", "Wearing the Enlite sensor", "around the clock"}};
        for (int i = 0; i < stories.length; i++) {
            pager.setCurrentItem(i);
            // Idling lets the page change reach App.self.currentBlogStoryIndex before it is
            // checked.
            ShadowLooper.idleMainLooper();
            assertEquals(i, App.self.currentBlogStoryIndex);
            // A ViewPager's child index need not match its item index, so the page is found by its
            // tag.
            View page = currentPage(pager);
            assertEquals(stories[i][0], ((TextView) page.findViewById(R.id.blog_date)).getText().toString());
            assertEquals(stories[i][1], ((TextView) page.findViewById(R.id.blog_headline)).getText().toString());
            String html = shadowOf((WebView) page.findViewById(R.id.story_content)).getLastLoadDataWithBaseURL().data;
            // The HTML must also carry the Comments button that openComments presses later.
            assertTrue(html.contains(stories[i][2]) && html.contains("value=\"Comments\""));
            ImageView image = (ImageView) page.findViewById(R.id.blog_image);
            // The image arrives in the background; 200 tries 20 ms apart allow about 4 s.
            waitFor(200, () -> image.getDrawable() != null);
        }

        // Share on the story shown (the second one).
        pager.setCurrentItem(1);
        // Idling moves the current story to item 1 before the share reads it.
        ShadowLooper.idleMainLooper();
        // The chooser wraps an ACTION_SEND whose text is the headline, " : " and the story URL.
        blog.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Rotating your infusion sites : http://www.news-site.example/stories/102",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // A story without a video opens its image full screen; the close button returns.
        currentPage(pager).performClick();
        // Story 1 has no video, so the click starts ImageActivity with the image URL as an extra.
        ImageActivity viewer = (ImageActivity) follow(blog);
        assertEquals("http://www.news-site.example/images/story2.png",
                viewer.getIntent().getStringExtra(ImageActivity.EXTRA_IMAGE_URL));
        viewer.findViewById(R.id.blog_image_close).performClick();
        assertTrue(viewer.isFinishing());

        // A story with a video opens the video.
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // Story 0 has a video, so the same click starts an ACTION_VIEW with the video URL as data
        // instead of the image viewer.
        currentPage(pager).performClick();
        Intent video = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://media-store.example/2_1_pump530basics_(Pump_Basics)_Getting_Started.mp4",
                video.getDataString());
    }

    @Test
    public void commentsListRepliesUnderTheirParentOrShowTheEmptyView() throws Exception {
        BlogActivity blog = openBlogFromHome(1);
        CommentsActivity comments = openComments(blog);
        // The two-bullet reply sits right under its parent and before the next root comment, even
        // though that root has the same date.
        assertEquals("• Anna | February 21, 2024 | Thanks, the site tracker is really useful.", row(comments, 0));
        assertEquals("•• Anna | February 22, 2024 | Every three days works well for me.", row(comments, 1));
        assertEquals("• Mark | February 22, 2024 | How often do you change the Quick-set?", row(comments, 2));
        assertEquals(View.GONE, comments.findViewById(R.id.comments_empty).getVisibility());

        // The comments screen is closed before the blog turns to story 0, which has no comments.
        comments.finish();
        turnTo(blog, 0);
        CommentsActivity none = openComments(blog);
        // An empty list shows the empty view and hides the list; screen confirms the message is
        // visible.
        assertEquals(View.VISIBLE, none.findViewById(R.id.comments_empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.comments_list).getVisibility());
        assertTrue(screen(none).contains("No comments yet"));
    }

    @Test
    public void addCommentAndReplySendsThemWithProgressAndRemembersNameAndEmail() throws Exception {
        // The unique text lets rowOf find exactly this comment among those returned on later
        // loads.
        String text = "Good tips " + System.nanoTime();
        CommentsActivity comments = openComments(openBlogFromHome(2));
        AlertDialog dialog = openDialog(comments, null);
        fill(dialog, "Rita", "rita@mail.example", text);
        // The submit work has already run, but its result is still a posted message. So the
        // progress dialog and the comment dialog both stay open until the looper idles.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(dialog.isShowing());
        // Idling delivers the result: both dialogs close, a toast confirms, and the name and
        // e-mail are stored.
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals("Your comment has been sent. It will appear after review.", ShadowToast.getTextOfLatestToast());
        assertEquals("Rita", Preferences.getPreferences(comments).getString(Preferences.COMMENTS_NAME, ""));
        assertEquals("rita@mail.example", Preferences.getPreferences(comments).getString(Preferences.COMMENTS_EMAIL, ""));

        // The next feed load brings the comment back; a reply to it opens with the name and
        // e-mail filled in and comes back under it.
        comments = openComments(openBlogFromHome(2));
        int at = rowOf(comments, text);
        // Reply on the new comment's row opens the dialog already filled from the stored name and
        // e-mail.
        dialog = openDialog(comments, at);
        assertEquals("Rita", ((EditText) dialog.findViewById(R.id.dialog_comments_name)).getText().toString());
        assertEquals("rita@mail.example", ((EditText) dialog.findViewById(R.id.dialog_comments_email)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_comments_text)).setText("Reply to " + text);
        // Only the text was changed; the prefilled name and e-mail are sent as they stand.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Your comment has been sent. It will appear after review.", ShadowToast.getTextOfLatestToast());

        comments = openComments(openBlogFromHome(2));
        at = rowOf(comments, text);
        // The root comment has one bullet and its reply follows at the next row with two. The
        // reply is matched by pattern because its date is not known. The text holds only letters,
        // spaces and digits, so it can go into the pattern unquoted.
        assertTrue(row(comments, at).startsWith("• Rita | "));
        assertTrue(row(comments, at + 1).matches("•• Rita \\| .* \\| Reply to " + text));
    }

    @Test
    public void threadingPutsRepliesDepthFirstUnderTheirParentAndDropsOrphans() throws Exception {
        // Ids 7 and 8 are roots (parent 0). 9 and 12 reply to 7, and 10 replies to 9. 11 points at
        // 42, which no comment has. The HTML in 8's content tests markup removal.
        storeStory("201", "["
                + "{\"id\":7,\"name\":\"Ann\",\"date\":\"2024-05-01 10:00:00\",\"content\":\"Root A\",\"parent\":0},"
                + "{\"id\":8,\"name\":\"Ben\",\"date\":\"2024-05-02 10:00:00\",\"content\":\"Root <b>B</b>\",\"parent\":0},"
                + "{\"id\":9,\"name\":\"Cid\",\"date\":\"2024-05-03 10:00:00\",\"content\":\"Reply to A\",\"parent\":7},"
                + "{\"id\":10,\"name\":\"Dee\",\"date\":\"2024-05-04 10:00:00\",\"content\":\"Reply to reply\",\"parent\":9},"
                + "{\"id\":11,\"name\":\"Eve\",\"date\":\"2024-05-05 10:00:00\",\"content\":\"Lost\",\"parent\":42},"
                + "{\"id\":12,\"name\":\"Fay\",\"date\":\"2024-05-06 10:00:00\",\"content\":\"Second reply to A\",\"parent\":7}]");
        // Launched directly, without the home screen's feed load, so it shows the stories just
        // restored from the table.
        CommentsActivity comments = openComments(launch(BlogActivity.class));
        ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // Six comments go in and five come out, because the orphan with parent 42 is dropped.
        assertEquals(5, list.getAdapter().getCount());
        // The stored date "2024-05-01 10:00:00" is shown as "May 01, 2024".
        assertEquals("• Ann | May 01, 2024 | Root A", row(comments, 0));
        assertEquals("•• Cid | May 03, 2024 | Reply to A", row(comments, 1));
        // Replies are laid out depth-first: 10 under 9 under 7, then 7's second reply 12, and only
        // then the next root, 8, whose bold markup is stripped to "Root B".
        assertEquals("••• Dee | May 04, 2024 | Reply to reply", row(comments, 2));
        assertEquals("•• Fay | May 06, 2024 | Second reply to A", row(comments, 3));
        assertEquals("• Ben | May 02, 2024 | Root B", row(comments, 4));
    }

    @Test
    public void commentDialogNamesTheWrongFieldAndStaysOpen() throws Exception {
        storeStory("202", "[]");
        CommentsActivity comments = openComments(launch(BlogActivity.class));
        AlertDialog dialog = openDialog(comments, null);
        // Each case is name, e-mail, text and the expected toast. Together they show three rules.
        // All-blank fields give the general message even when one holds a space. A bad e-mail is
        // named before a missing name or text (fourth case). Text of spaces counts as missing.
        String[][] cases = {
                {"", " ", "", "Please fill in all fields."},
                {"Rita", "rita@", "Hello", "Please enter a valid email address."},
                {"", "rita@mail.example", "Hello", "Please enter your name."},
                {" ", "bad", "", "Please enter a valid email address."},
                {"Rita", "rita@mail.example", "  ", "Please enter your comment."}};
        for (String[] c : cases) {
            // Resetting keeps an earlier case's toast from satisfying this one.
            ShadowToast.reset();
            fill(dialog, c[0], c[1], c[2]);
            ShadowLooper.idleMainLooper();
            // The inputs go into the failure message to name the case that broke.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // No progress dialog appeared, so nothing was sent.
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
        // No submission passed validation, so no name was stored.
        assertEquals("", Preferences.getPreferences(comments).getString(Preferences.COMMENTS_NAME, ""));

        // Without a network the dialog says so and sends nothing.
        ConnectivityManager cm = (ConnectivityManager) comments.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app sees itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(dialog, "Rita", "rita@mail.example", "Hello");
        ShadowLooper.idleMainLooper();
        assertEquals("No network connection. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Cancel closes it; the menu opens a new one.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored, so the next dialog starts from a normal state.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        AlertDialog next = openDialog(comments, null);
        // The menu builds a fresh dialog rather than reshowing the dismissed one.
        assertTrue(next != dialog && next.isShowing());
    }

    @Test
    public void serverErrorShowsTheErrorToastAndLeavesTheDialogOpen() throws Exception {
        // A stored story the server does not know: it answers with an error.
        storeStory("999", "[]");
        CommentsActivity comments = openComments(launch(BlogActivity.class));
        AlertDialog dialog = openDialog(comments, null);
        fill(dialog, "Rita", "rita@mail.example", "Hello");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        // The dialog stays open with its text, so the comment can be sent again.
        assertEquals("An unknown error occurred.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Hello", ((EditText) dialog.findViewById(R.id.dialog_comments_text)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The home screen loads the feed; its page for the story opens the blog at that story. */
    private static BlogActivity openBlogFromHome(int story) throws Exception {
        MainActivity main = launch(MainActivity.class);
        ViewPager home = (ViewPager) main.findViewById(R.id.view_pager);
        // Idling lets the home pager settle on the story before a page is clicked.
        home.setCurrentItem(story);
        ShadowLooper.idleMainLooper();
        home.getChildAt(0).performClick(); // every home page opens the blog at the story shown
        BlogActivity blog = (BlogActivity) follow(main);
        // The blog must open at the same item the home pager showed.
        assertEquals(story, ((ViewPager) blog.findViewById(R.id.view_pager)).getCurrentItem());
        return blog;
    }

    private static void turnTo(BlogActivity blog, int story) {
        ((ViewPager) blog.findViewById(R.id.view_pager)).setCurrentItem(story);
        // Idling lets the page change and the app's current story index take effect before callers
        // read them.
        ShadowLooper.idleMainLooper();
    }

    private static View currentPage(ViewPager pager) {
        BlogStory story = App.self.cachedBlogStories.get(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Tags are compared by identity, so a page matches only if its tag is the very
            // BlogStory object in App.self.cachedBlogStories.
            if (pager.getChildAt(i).getTag() == story) {
                return pager.getChildAt(i);
            }
        }
        // Reached when the current story's page is not among the pager's children.
        throw new AssertionError("no page for story " + pager.getCurrentItem());
    }

    /**
     * Presses the Comments button under the story shown. Its script calls Android.showComments();
     * a web view lets scripts reach only methods marked @JavascriptInterface.
     */
    private static CommentsActivity openComments(BlogActivity blog) throws Exception {
        ViewPager pager = (ViewPager) blog.findViewById(R.id.view_pager);
        WebView web = (WebView) currentPage(pager).findViewById(R.id.story_content);
        // The story's script must call Android.showComments, and the same bridge is called here
        // directly.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Android.showComments()"));
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method showComments = bridge.getClass().getMethod("showComments");
        // Without the annotation the script could not reach the method, so a passing reflective
        // call alone would prove nothing.
        assertTrue(showComments.isAnnotationPresent(JavascriptInterface.class));
        showComments.invoke(bridge);
        // follow launches the CommentsActivity that showComments started.
        return (CommentsActivity) follow(blog);
    }

    /** Opens the comment dialog from the menu (row null) or a row's Reply. */
    private static AlertDialog openDialog(CommentsActivity comments, Integer row) {
        if (row == null) {
            comments.onOptionsItemSelected(new RoboMenuItem(R.id.comment_add_new));
        } else {
            rowView(comments, row).findViewById(R.id.comment_reply).performClick();
        }
        // Idling lets the dialog show before it is taken as the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, String name, String email, String text) {
        ((EditText) dialog.findViewById(R.id.dialog_comments_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_comments_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.dialog_comments_text)).setText(text);
        // No idle follows the press, so each caller decides when the submit result is delivered.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View rowView(CommentsActivity comments, int position) {
        ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // Without a recycled view the adapter builds a new row, so rows beyond the visible ones
        // can be read without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    /** A row as seen: depth bullets, name, date and text. */
    private static String row(CommentsActivity comments, int position) {
        View v = rowView(comments, position);
        // For example "•• Cid | May 03, 2024 | Reply to A".
        return text(v, R.id.comment_depth) + " " + text(v, R.id.comment_name) + " | "
                + text(v, R.id.comment_date) + " | " + text(v, R.id.comment_content);
    }

    private static int rowOf(CommentsActivity comments, String content) {
        ListView list = (ListView) comments.findViewById(R.id.comments_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose text ends with the content wins.
            if (row(comments, i).endsWith("| " + content)) {
                return i;
            }
        }
        throw new AssertionError("no comment " + content);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** One story in the blogs table, read back as the app does at start. */
    private static void storeStory(String id, String commentsJson) {
        // The story id is stored in blog_id and fills the story URL. Image, pad image and video
        // are empty. The given JSON goes into the comments column.
        DbHelper.exec(App.self.db, "REPLACE INTO blogs (_id,blog_id,name,datetime,body,url,image,pad_image,video,comments) VALUES (?,?,?,?,?,?,?,?,?,?)",
                new String[]{"0", id, "Stored story", "2024-05-01 09:00:00", "<p>Stored body</p>",
                        "http://www.news-site.example/stories/" + id, "", "", "", commentsJson});
        // The cache is reloaded from the table, so a BlogActivity launched next shows the stored
        // story.
        App.self.cachedBlogStories = BlogProvider.restoreBlogStories();
    }
}
