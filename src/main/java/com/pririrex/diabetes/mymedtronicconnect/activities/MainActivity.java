/*
 * Shows a home screen that sends first-time users to the terms screen or the setup screen, and
 * otherwise offers four navigation buttons and a paged carousel of blog stories. The carousel is
 * rebuilt by onBlogStoriesLoaded both when onCreate asks BlogProvider to load stories with this
 * activity as listener and on every onResume from the stories cached in App.self. The current page
 * index also lives in App.self, so it outlasts this activity. onPageSelected and
 * switchPageRunnable pass control back and forth through the handler to advance the carousel every
 * ten seconds, and only while isActive is true between onResume and onPause.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ViewPagerAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;
import com.pririrex.diabetes.mymedtronicconnect.widget.CirclePageIndicator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, BlogProvider.OnBlogStoriesLoadedListener {

    /**
     * Inflated story pages, one per story, in story order; the pager adapter is built over this
     * list.
     */
    protected final ArrayList<View> viewPagerPages = new ArrayList<View>();
    protected final Handler handler = new Handler();

    protected ProgressBar headlinesProgressBar;
    protected CirclePageIndicator pageIndicatorView;
    protected ViewPager viewPager;

    protected ImageView actionsButton;
    protected ImageView settingsButton;
    protected ImageView helpButton;
    protected ImageView myOrderButton;

    /**
     * Set true in onResume and false in onPause, so onPageSelected only schedules the timer while
     * the screen is in the foreground.
     */
    protected boolean isActive = false;
    /**
     * Delay in milliseconds, as Handler.postDelayed takes it, so each story is shown for 10
     * seconds.
     */
    protected static final long BLOG_PAGE_DURATION = 10000;

    protected final Runnable switchPageRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps from the last story back to the first: with 3 stories, index 2 goes to 0, and
            // index 1 goes to 2.
            if (App.self.currentBlogStoryIndex == App.self.cachedBlogStories.size() - 1) {
                App.self.currentBlogStoryIndex = 0;
            }
            else {
                App.self.currentBlogStoryIndex++;
            }
            viewPager.setCurrentItem(App.self.currentBlogStoryIndex, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // start terms activity if user has not yet accepted
        if (!Preferences.getPreferences(this).getBoolean("acceptTerms", false)) {
            startActivity(new Intent(this, TermsActivity.class));
            finish();
            return;
        }

        // start initial setup activity if user has not yet set his data
        if (!Preferences.getPreferences(this).getBoolean("initialSetup", false)) {
            startActivity(new Intent(this, InitialSetupActivity.class));
            finish();
            return;
        }

        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);


        headlinesProgressBar = (ProgressBar)findViewById(R.id.headlines_progress);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pageIndicatorView = (CirclePageIndicator)findViewById(R.id.page_indicator);

        actionsButton = (ImageView)findViewById(R.id.button_actions);
        settingsButton = (ImageView)findViewById(R.id.button_settings);
        helpButton = (ImageView)findViewById(R.id.button_help);
        myOrderButton = (ImageView)findViewById(R.id.button_myorder);

        actionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActionsActivity.class));
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
            }
        });

        myOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyOrderActivity.class));
            }
        });

        // A fresh launch always starts the carousel at the first story; onResume later restores
        // the page from App.self instead.
        viewPagerPages.clear();
        pageIndicatorView.setOnPageChangeListener(this);
        App.self.currentBlogStoryIndex = 0;
        BlogProvider.loadBlogStories(this);

        FlurryAgent.logEvent("Main screen");

    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Rebuilds the pages from the cached stories each time the screen returns; a null cache
        // takes the toast branch instead.
        onBlogStoriesLoaded(App.self.cachedBlogStories);
        pageIndicatorView.setCurrentItem(App.self.currentBlogStoryIndex);
    }

    @Override
    protected void onPause() {
        // Cancels the pending page switch so the carousel does not advance while paused.
        handler.removeCallbacks(switchPageRunnable);
        isActive = false;
        super.onPause();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onBlogStoriesLoaded(ArrayList<BlogStory> blogStories) {

        try {
            headlinesProgressBar.setVisibility(View.GONE);
            if (blogStories == null) {
                Helper.showToast(R.string.mt_common_cant_load_blog);
            }
            else {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clearing first keeps a second call, such as the one in onResume, from adding
                // duplicate pages.
                viewPagerPages.clear();
                for (BlogStory blogStory : blogStories) {
                    ViewGroup pageView = (ViewGroup)inflater.inflate(R.layout.page_main_headline, null);
                    ImageLoader.getInstance().clearMemoryCache();

                    // For pad
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        ImageLoader.getInstance().displayImage(blogStory.getPadImage(), (ImageView)pageView.findViewById(R.id.blog_image), App.self.defaultDisplayImageOptions);
                    }
                    else { // for phone
                        ImageLoader.getInstance().displayImage(blogStory.getImage(), (ImageView)pageView.findViewById(R.id.blog_image), App.self.defaultDisplayImageOptions);
                    }
                    ((TextView)pageView.findViewById(R.id.blog_date)).setText(Helper.formatDate(blogStory.getDatetime(), "MMMM dd, yyyy"));
                    ((TextView)pageView.findViewById(R.id.blog_headline)).setText(Html.fromHtml(blogStory.getName()));
                    // The play overlay appears only when the story has a non-null, non-empty video
                    // string.
                    pageView.findViewById(R.id.video_play_overlay).setVisibility(blogStory.getVideo() != null && blogStory.getVideo().length() != 0 ? View.VISIBLE : View.GONE);

                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every page opens the same blog screen, and no story data is put in
                            // the intent.
                            startActivity(new Intent(MainActivity.this, BlogActivity.class));
                        }
                    });

                    viewPagerPages.add(pageView);
                }
                viewPager.setAdapter(new ViewPagerAdapter(viewPagerPages));
                pageIndicatorView.setViewPager(viewPager);
                // When the pager is not yet at the stored index, moving the indicator changes the
                // page. When it already sits there, no page change occurs, so onPageSelected is
                // called directly to start the timer.
                if (viewPager.getCurrentItem() != App.self.currentBlogStoryIndex) {
                    pageIndicatorView.setCurrentItem(App.self.currentBlogStoryIndex);
                }
                else {
                    onPageSelected(App.self.currentBlogStoryIndex);
                }
            }
        }
        catch (Exception e) {
            Helper.log("MainActivity.onBlogStoriesLoaded: " + e);
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // A null token removes every pending callback and message of this handler, not just
            // the page switch.
            handler.removeCallbacksAndMessages(null);
        }
        catch (Exception e) {
        }
        super.onDestroy();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        handler.removeCallbacks(switchPageRunnable);
        if (isActive) {
            handler.postDelayed(switchPageRunnable, BLOG_PAGE_DURATION);
        }
        App.self.currentBlogStoryIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
