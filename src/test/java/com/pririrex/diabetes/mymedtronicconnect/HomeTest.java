/*
 * Checks the home screen across one launched activity. The blog feed from the stub server fills a
 * three-page pager, and each ten-second idle of the main looper moves it one page, with the
 * indicator dot following. Each card and bottom button starts its screen. After a restart without
 * the server, the pages come back from the blogs table. pagesOf waits for the pager's adapter, and
 * filledDot renders the window to a shadow canvas to read which dot was drawn filled. The steps
 * depend on each other in order and share the database held by App.self.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.diabetes.mymedtronicconnect.activities.ActionsActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.BlogActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.HelpActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MainActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.MyOrderActivity;
import com.pririrex.diabetes.mymedtronicconnect.activities.SettingsActivity;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.TimeUnit;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /** Idles the main looper until the pager holds pages (the feed loads in the background). */
    static ViewPager pagesOf(Activity home) throws Exception {
        ViewPager pager = home.findViewById(R.id.view_pager);
        // The adapter is null until set, so it is tested before getCount() to avoid a
        // NullPointerException while waiting.
        waitFor(750, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return pager;
    }

    /**
     * Draws a frame of the screen a second later (the pager's scroll runs in frames) and returns
     * the page whose dot the indicator fills.
     */
    static int filledDot(Activity activity) {
        // Advancing the clock lets pending scroll frames run before the draw, so the dots match
        // the page after the latest change.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The 480 by 800 bitmap is only a surface for the shadow canvas to record draw calls; its
        // pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        ShadowCanvas dots = shadowOf(canvas);
        // The last recorded circle is taken as the filled dot, and the loop compares it with the
        // circles at even indices 0, 2, 4 and so on, up to but not including that last one. With
        // seven circles for three pages, for example, pages 0 to 2 are matched against indices 0,
        // 2 and 4.
        int count = dots.getCirclePaintHistoryCount();
        float filled = dots.getDrawnCircle(count - 1).centerX;
        for (int page = 0; 2 * page < count - 1; page++) {
            if (dots.getDrawnCircle(2 * page).centerX == filled) {
                return page;
            }
        }
        // -1 means no page circle shares the filled circle's x, which then fails the equality
        // check in the test.
        return -1;
    }

    @Test
    public void homeShowsFeedPagesRotatesAndOpensScreens() throws Exception {
        ReplacementServer.startShared();
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("acceptTerms", true).putBoolean("initialSetup", true).commit();
        MainActivity home = launch(MainActivity.class);
        ViewPager pager = pagesOf(home);
        // The stub feed serves three stories; the rotation loop and the offline restart below both
        // rely on that count.
        assertEquals(3, pager.getAdapter().getCount());

        View first = pager.getChildAt(0);
        assertEquals("March 04, 2024", ((TextView) first.findViewById(R.id.blog_date)).getText().toString());
        assertEquals("Welcome to your pump companion", ((TextView) first.findViewById(R.id.blog_headline)).getText().toString());
        // Only the first story shows the play overlay and page 1 has it GONE, so the overlay
        // follows each story, not the layout.
        assertEquals(View.VISIBLE, first.findViewById(R.id.video_play_overlay).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(1).findViewById(R.id.video_play_overlay).getVisibility());
        ImageView image = first.findViewById(R.id.blog_image);
        // The image arrives after the text, so it is awaited on its own.
        waitFor(() -> image.getDrawable() != null);

        // The feed is also written to the blogs table in feed order; the offline part below reads
        // it back from there.
        Cursor rows = App.self.db.rawQuery("SELECT blog_id,name FROM blogs ORDER BY _id", null);
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        assertEquals("101", rows.getString(0));
        rows.close();

        // Each ten-second idle must move one page forward, and after the last page the pager
        // wraps: 0 -> 1 -> 2 -> 0.
        for (int expected : new int[] {1, 2, 0}) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(expected, pager.getCurrentItem());
            assertEquals(expected, filledDot(home));
        }

        // getNextStartedActivity removes the intent it returns, so each check below sees only the
        // start caused by its own click.
        first.performClick();
        assertEquals(BlogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        int[] buttons = {R.id.button_actions, R.id.button_settings, R.id.button_help, R.id.button_myorder};
        Class<?>[] screens = {ActionsActivity.class, SettingsActivity.class, HelpActivity.class, MyOrderActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // A later start without the network: App.onCreate restores the stories from the blogs table.
        ReplacementServer.startShared().stop();
        // The earlier download task is cancelled before App.onCreate runs a second time on the
        // same application object.
        App.self.downloadVideosTask.cancel(true);
        App.self.onCreate();
        MainActivity offline = launch(MainActivity.class);
        // A single idle is enough here, unlike the wait in pagesOf, because the pages now come
        // from the table.
        ShadowLooper.idleMainLooper();
        ViewPager kept = (ViewPager) offline.findViewById(R.id.view_pager);
        assertEquals(3, kept.getAdapter().getCount());
        // Page 1's headline shows the rows come back in their stored order, not just in the right
        // number.
        assertEquals("Rotating your infusion sites", ((TextView) kept.getChildAt(1).findViewById(R.id.blog_headline)).getText().toString());
    }
}
