/*
 * Tests the app's data rules under the shared test base: JSON node conversions, date and period
 * text, the SQLite helper, schema upgrades, blog feed loading and video catalogue parsing. Several
 * tests change shared application state. The upgrade test closes `App.self.db` and leaves the last
 * database it opens in that field. `loadFeed` and `catalogue` stop the shared stub server, serve
 * their own content, and stop their server in a `finally` block.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pririrex.diabetes.mymedtronicconnect.database.DbHelper;
import com.pririrex.diabetes.mymedtronicconnect.database.DbOpenHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.models.Video;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

import static com.pririrex.diabetes.mymedtronicconnect.utils.Helper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the setup and home screens: conversions, dates, storage, feed and video keys. */
public class DataRulesTest extends AppTestBase {

    /**
     * JUnit creates fresh directories for each test and deletes them afterwards; `catalogue`
     * builds each store layout inside one of them.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void helperConversionsNeverFailOnOddNodes() throws Exception {
        // Each key covers one conversion case: a numeric id, a JSON null, a nested array, a padded
        // number string, a non-numeric string, a decimal string, a boolean and a list.
        Object node = JSONValue.parseStrict("{\"id\":12,\"title\":null,\"comments\":[{\"id\":1}],\"n\":\" 7 \","
                + "\"bad\":\"x\",\"d\":\"2.5\",\"b\":true,\"list\":[true]}");
        assertEquals("12", asString(node, "id"));
        assertEquals("", asString(node, "title"));
        assertEquals("", asString(node, "missing"));
        // A node that is not a JSON object yields an empty string rather than an exception.
        assertEquals("", asString("not an object", "id"));
        // Because `comments` is an array, `asString` has to give back JSON text that `parseStrict`
        // can read again; the first element's id is then 1.
        assertEquals(1, asInt(asList(JSONValue.parseStrict(asString(node, "comments"))).get(0), "id"));
        // The three-argument form returns its default, here null, when the node is a plain string
        // with no such key.
        assertNull(asString("<ListBucketResult/>", "error", null));

        // `asInt` is lenient: " 7 " is trimmed to 7 and "x" becomes 0. `asInteger` is strict and
        // throws `NumberFormatException` on "x".
        assertEquals(7, asInt(node, "n"));
        assertEquals(0, asInt(node, "bad"));
        assertEquals(Integer.valueOf(7), asInteger(" 7 "));
        try {
            asInteger("x");
            fail();
        } catch (NumberFormatException expected) {
        }
        // `asDouble` reads decimal strings and integer nodes alike, so id 12 gives 12.0. The
        // string overload returns its default for both "" and "abc".
        assertEquals(2.5, asDouble(node, "d"), 0);
        assertEquals(12, asDouble(node, "id"), 0);
        assertEquals(0, asDouble("", 0), 0);
        assertEquals(1, asDouble("abc", 1), 0);
        assertTrue(asBoolean(node, "b"));
        assertFalse(asBoolean(node, "missing"));
        assertEquals(1, asList(node, "list").size());
        assertTrue(asList(null).isEmpty());

        assertEquals("", urlEncode(null));
        // This is form encoding: the space becomes '+' and '&' becomes "%26".
        assertEquals("a+b%26c", urlEncode("a b&c"));
        assertFalse(isEmailValid(""));
        assertTrue(isEmailValid("ann@mail.example"));
        assertEquals("d", defaultize(null, "d"));
    }

    @Test
    public void datesFormatAndParseWithoutThrowing() {
        // The third constructor argument is the datetime. "09:30:00" formats as "9:30 AM" under
        // "h:mm a", because 'h' does not pad the hour.
        BlogStory story = new BlogStory("1", "t", "2024-03-04 09:30:00", "", "", "", "", "", "[]");
        assertEquals("March 04, 2024", formatDate(story.getDatetime(), "MMMM dd, yyyy"));
        assertEquals("9:30 AM", formatDate(story.getDatetime(), "h:mm a"));
        // Unparseable and empty datetimes both format as "", not as an exception.
        assertEquals("", formatDate(new BlogStory("1", "t", "4 March", "", "", "", "", "", "[]").getDatetime(), "MMMM dd, yyyy"));
        assertEquals("", formatDate(new BlogStory("1", "t", "", "", "", "", "", "", "[]").getDatetime(), "MMMM dd, yyyy"));

        // A span of one day, one hour and one minute must use singular units; counts above one
        // take plurals.
        long minute = 60 * 1000L, hour = 60 * minute, day = 24 * hour;
        assertEquals("1 day 1 hour 1 minute", getPeriod(0, day + hour + minute));
        assertEquals("2 days 3 hours 5 minutes", getPeriod(0, 2 * day + 3 * hour + 5 * minute));
        // When the end comes before the start, the result is "0 minutes", not a negative period.
        assertEquals("0 minutes", getPeriod(day, 0));
        assertEquals("3 days ago", getTimeAgo(System.currentTimeMillis() - 3 * day, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void dbHelperRunsWithAndWithoutArgumentsAndPassesErrorsOn() {
        SQLiteDatabase db = App.self.db;
        // This covers both call shapes: a null argument array and a bound argument array.
        DbHelper.exec(db, "CREATE TABLE t (a TEXT NOT NULL)", null);
        DbHelper.exec(db, "INSERT INTO t (a) VALUES (?)", new String[] {"x"});
        assertEquals(1, count(db, "SELECT a FROM t WHERE a='x'"));
        try {
            // A NOT NULL violation must reach the caller as `SQLiteException` instead of being
            // swallowed.
            DbHelper.exec(db, "INSERT INTO t (a) VALUES (NULL)", null);
            fail();
        } catch (SQLiteException expected) {
        }
    }

    static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Joins the CREATE statements from `sqlite_master` in name order and skips names that start
     * with "android". Two databases with the same text have the same schema.
     */
    static String schema(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE name NOT LIKE 'android%' ORDER BY name", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0)).append('\n');
        }
        c.close();
        return out.toString();
    }

    @Test
    public void upgradeFromEachOlderVersionEndsWithTheFreshSchemaAndKeepsAlertsAndTasks() throws Exception {
        // The fresh schema is read before the app database is closed, and closing it lets the file
        // be deleted.
        Context context = RuntimeEnvironment.getApplication();
        String fresh = schema(App.self.db);
        int tasks = context.getResources().getStringArray(R.array.default_checklist_items).length;
        App.self.db.close();
        // For each older version, `onUpgrade(0, version)` builds that version and the version
        // number is stamped on it. Reopening through `DbOpenHelper` then runs the upgrade from
        // that version to `DB_VERSION`.
        for (int version = 1; version < DbOpenHelper.DB_VERSION; version++) {
            context.deleteDatabase(DbOpenHelper.DB_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DbOpenHelper.DB_NAME), null);
            new DbOpenHelper(context).onUpgrade(old, 0, version); // the steps that built this older version
            old.setVersion(version);
            old.close();
            // A file planted in `videoPath` lets the test check that the upgrade removes stored
            // videos.
            File video = new File(App.self.videoPath, "vid_old");
            assertTrue(video.createNewFile());

            SQLiteDatabase db = new DbOpenHelper(context).getWritableDatabase();
            assertEquals("from " + version, fresh, schema(db));
            // Alert row 1 must carry the resource name, and the task count must equal the default
            // checklist array length.
            Cursor alert = db.rawQuery("SELECT name FROM alerts WHERE _id=1", null);
            alert.moveToFirst();
            assertEquals(context.getString(R.string.mt_alerts_tracker_reminder), alert.getString(0));
            alert.close();
            assertEquals(tasks, count(db, "SELECT * FROM tasks"));
            assertFalse("from " + version, video.exists());
            // Only the last iteration's database is left open, as `App.self.db`; every earlier one
            // is closed.
            App.self.db = db;
            if (version < DbOpenHelper.DB_VERSION - 1) {
                db.close();
            }
        }
    }

    /** Serves the given body as the blog feed on port 80 and runs the app's feed load. */
    static List<BlogStory> loadFeed(String body) throws Exception {
        ReplacementServer.startShared().stop();
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Every path answers 200 with the body's UTF-8 bytes, and the content length is the byte
        // count, not the character count.
        feed.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        feed.start();
        try {
            // The callback appends to a list and `waitFor` polls until it is non-empty, so the
            // first delivered list is returned. The `finally` block stops the server even if the
            // wait fails.
            final List<List<BlogStory>> result = new ArrayList<>();
            BlogProvider.loadBlogStories(stories -> result.add(stories));
            waitFor(() -> !result.isEmpty());
            return result.get(0);
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void feedFillsMissingFieldsAndAnErrorKeepsTheStoredStories() throws Exception {
        // The feed mixes a string id, an empty comments string, a numeric id, null title and
        // video, and a nested comments array.
        List<BlogStory> stories = loadFeed("[{\"id\":\"a1\",\"title\":\"One\",\"comments\":\"\"},"
                + "{\"id\":2,\"title\":null,\"video\":null,\"comments\":[{\"id\":1,\"parent\":0}]}]");
        assertEquals(2, stories.size());
        // An empty comments string becomes "[]", null fields become "", and a comments array is
        // kept as JSON text.
        assertEquals("[]", stories.get(0).getComments());
        assertEquals("", stories.get(1).getName());
        assertEquals("", stories.get(1).getVideo());
        assertEquals(1, asInt(asList(JSONValue.parseStrict(stories.get(1).getComments())).get(0), "id"));
        // The last stored row keeps the numeric id as "2" and stores empty strings, not NULL, for
        // name, datetime and video; NULL would read as "null".
        Cursor rows = App.self.db.rawQuery("SELECT blog_id,name,datetime,video FROM blogs ORDER BY _id", null);
        rows.moveToLast();
        assertEquals("2,,,", rows.getString(0) + "," + rows.getString(1) + "," + rows.getString(2) + "," + rows.getString(3));
        rows.close();

        // An error object and an empty array both return the earlier stories, and the stored copy
        // still holds two.
        assertEquals(stories, loadFeed("{\"error\":\"down\"}"));
        assertEquals(stories, loadFeed("[]"));
        assertEquals(2, BlogProvider.restoreBlogStories().size());
    }

    /** Runs the app's catalogue request against a store holding files with the given names. */
    VideoProvider.VideoResult catalogue(String... keys) throws Exception {
        // Lays out a store directory: an empty videos folder, a stories file holding an empty JSON
        // array, and the stub keystore. Each key becomes an empty file.
        File dir = temp.newFolder();
        new File(dir, "data/videos").mkdirs();
        Files.write(new File(dir, "data/stories.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/server/server.jks").toPath(), new File(dir, "server.jks").toPath());
        for (String key : keys) {
            new File(dir, "data/videos/" + key).createNewFile();
        }
        ReplacementServer.startShared().stop();
        // The directory property is set only around the constructor and cleared straight after, so
        // later servers do not pick it up.
        System.setProperty("stubs.server.dir", dir.getPath());
        ReplacementServer store = new ReplacementServer();
        System.clearProperty("stubs.server.dir");
        store.start();
        try {
            return VideoProvider.videos();
        } finally {
            store.stop();
        }
    }

    @Test
    public void videoKeysParseIntoNamesSortByNumberAndABadKeyFailsTheList() throws Exception {
        // The store lists keys by name, so 10_ comes before 2_ and 10_10_ before 10_2_.
        VideoProvider.VideoResult result = catalogue("10_10_c_(Later_Group)_Third.mp4", "10_1_a_(Later_Group)_First.mp4",
                "10_2_b_(Later_Group)_Second.mp4", "2_0_solo_()_My_Pump*_Basics.mp4");
        // Keys are group_position_id_(parent)_title. Underscores become spaces and '*' becomes ®.
        // Sorting is numeric by group, then position, so 2/0 comes before 10/1 and 10/2 before
        // 10/10.
        assertNull(result.getError());
        assertTrue(result.isUpdated());
        List<String> seen = new ArrayList<>();
        for (Video video : result.getVideoList()) {
            seen.add(video.getGroupId() + "/" + video.getPositionId() + " " + video.getVideoId() + " [" + video.getParent() + "] " + video.getTitle());
        }
        assertEquals("[2/0 solo [] My Pump\u00AE Basics, 10/1 a [Later Group] First, 10/2 b [Later Group] Second, "
                + "10/10 c [Later Group] Third]", seen.toString());
        // The media URL uses the raw key, with the '*' left unchanged.
        assertEquals("https://media-store.example/2_0_solo_()_My_Pump*_Basics.mp4", result.getVideoList().get(0).getUrl());

        // One key without parentheses fails the whole list with ":Unknown", and an empty store
        // gives the same error.
        assertEquals(":Unknown", catalogue("1_0_ok_()_Fine.mp4", "no-parentheses.mp4").getError());
        assertEquals(":Unknown", catalogue().getError());
    }
}
