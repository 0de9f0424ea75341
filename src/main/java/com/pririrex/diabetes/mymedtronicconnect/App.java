/*
 * Application subclass that builds the process-wide state other code reaches through the static
 * App.self, so every field here is only usable after onCreate has run. Startup opens the writable
 * SQLite database, configures the shared image loader, creates the private video folder, and
 * starts the video download task on Honeycomb or newer. It then restores cached blog stories,
 * turns on push, and reloads the saved infusion selector, gender flag and videos response from
 * preferences.
 */
package com.pririrex.diabetes.mymedtronicconnect;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.pririrex.diabetes.mymedtronicconnect.database.DbOpenHelper;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSelector;
import com.pririrex.diabetes.mymedtronicconnect.models.InfusionSite;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.providers.VideoProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.IntentReceiver;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.minidev.json.JSONValue;

public class App extends Application {

    public static App self;
	
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public final Handler handler = new Handler();
	/**
	 * Looks the broadcast manager up on each call against the application context, so receivers
	 * registered in one activity and unregistered in another hit the same instance.
	 */
	public LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(getApplicationContext());
	}

	public DisplayImageOptions defaultDisplayImageOptions;

	public String videoPath;
	public VideoProvider.DownloadTask downloadVideosTask;
	/**
	 * Thread-safe queue of pending video downloads and map of keys flagged for cancellation; both
	 * exist before VideoProvider.startDownloadTask is called in onCreate.
	 */
	public LinkedBlockingQueue<VideoProvider.DownloadInfo> videosForDownload = new LinkedBlockingQueue<VideoProvider.DownloadInfo>();
	public ConcurrentHashMap<String, Boolean> videosForCancel = new ConcurrentHashMap<String, Boolean>();
    public boolean alertsRefreshingDone = false;

	public ArrayList<BlogStory> cachedBlogStories;
	public int currentBlogStoryIndex;

	public DbOpenHelper dbOpenHelper;
	public SQLiteDatabase db;

    public InfusionSelector infusionSelector = new InfusionSelector();
    public boolean female = false;
    public InfusionSite infusionSite = null;
    public String videos = "";

	@Override
	public void onCreate() {
		super.onCreate();

        // Set before anything else in onCreate so the database helper and providers called below
        // can already reach App.self.
        self = this;
        dbOpenHelper = new DbOpenHelper(this);
		// Opened once and kept for the life of the process; getWritableDatabase creates or
		// upgrades the schema on first use.
		db = dbOpenHelper.getWritableDatabase();

		File cacheDir = StorageUtils.getCacheDirectory(this);

		// The disc cache keeps at most 100 image files, and downloads use a 12000 ms connect
		// timeout and a 10000 ms read timeout.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
			.discCache(new FileCountLimitedDiscCache(cacheDir, 100))
            .imageDownloader(new BaseImageDownloader(this, 12000, 10000))
			.build();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

		// RGB_565 stores two bytes per pixel instead of four and drops alpha, and resetting the
		// view stops a recycled view showing its previous image while loading.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

        File path = new File( getFilesDir(), "videos");
        if (!path.exists())
            path.mkdir();
        videoPath = path.getAbsolutePath();

		// Background video downloading starts only on API 11 (Honeycomb) or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			VideoProvider.startDownloadTask();

		cachedBlogStories = BlogProvider.restoreBlogStories();

		// Push setup errors are logged and swallowed so the rest of startup still runs.
		try {
			UAirship.takeOff(this);
			PushManager.enablePush();
			PushManager.shared().setIntentReceiver(IntentReceiver.class);
		} catch (Exception e) {
			Helper.log("PushManager.enablePush(): " + e);
		}

        // The empty default means nothing was saved, so parsing is skipped; if strict JSON parsing
        // fails the selector keeps its freshly constructed state.
        if (Preferences.getPreferences(this).getString("infusionSelector", "").length() != 0) {
            try {
                infusionSelector.fromJson(JSONValue.parseStrict(Preferences.getPreferences(this).getString("infusionSelector", "")));
            } catch (Exception e) {
                Helper.log("InfusionSelector.fromJson" + e);
            }
        }

        // Missing keys fall back to false and an empty string.
        try {
            female = Preferences.getPreferences(this).getBoolean("trackerGender", false);
            videos = Preferences.getPreferences(this).getString("videosResponse", "");
        } catch (Exception e) {}
	}

	/**
	 * Reports true whenever any active network exists, without checking that it is actually
	 * connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}
}
