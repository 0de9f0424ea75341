/*
 * Shows blog stories as swipeable pages. onResume builds the pages from the cached story list in
 * App.self when none exist yet. onBlogStoriesLoaded inflates one page per story with an image,
 * date, headline and WebView body, installs the pager adapter and restores the saved story index.
 * onPageSelected records the index and picks the current story from the same cached list.
 * onBottomReached then logs a read event once per selection. The share menu item sends the current
 * page's story name and URL.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.ViewPagerAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.BlogStory;
import com.pririrex.diabetes.mymedtronicconnect.providers.BlogProvider;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.WebAppInterface;
import com.pririrex.diabetes.mymedtronicconnect.widget.CirclePageIndicator;
import com.pririrex.diabetes.mymedtronicconnect.widget.CustomWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BlogActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        BlogProvider.OnBlogStoriesLoadedListener, CustomWebView.OnBottomReachedListener {
    /**
     * Tells setPlayVideoClickListener whether a tap on a page opens the story's video URL or its
     * large image.
     */
    protected static final int TYPE_VIDEO = 0;
    protected static final int TYPE_IMAGE = 1;

    protected ProgressBar headlinesProgressBar;
    protected ViewPager viewPager;
    protected CirclePageIndicator pageIndicatorView;
    protected final ArrayList<View> viewPagerPages = new ArrayList<View>();
    /**
     * Story for the selected page, taken from App.self.cachedBlogStories by position in
     * onPageSelected and used by onBottomReached for its analytics event.
     */
    protected BlogStory currentBlogStory = null;
    /**
     * Reset on every page selection so the read event is logged at most once per viewing of a
     * story.
     */
    protected boolean blogReaded = false;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the action bar overlay the content
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setupActionBar(R.string.mt_blog_title);

        setContentView(R.layout.activity_blog);

        headlinesProgressBar = (ProgressBar)findViewById(R.id.headlines_progress);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pageIndicatorView = (CirclePageIndicator)findViewById(R.id.page_indicator);

        viewPagerPages.clear();

        // Only the indicator is given this listener, so page-change events reach the activity
        // through it once setViewPager links it to viewPager.
        pageIndicatorView.setOnPageChangeListener(this);

        // Flurry Analytics
        FlurryAgent.logEvent("Blog");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the pages only on the first resume or when none exist, so coming back to the
        // screen keeps existing pages. A null cache leads to the load-failure toast in
        // onBlogStoriesLoaded.
        if (viewPagerPages.isEmpty()) {
            onBlogStoriesLoaded(App.self.cachedBlogStories);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blog_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.share) {
            // Guards against an empty or shorter page list; with no pages, nothing is shared.
            if (viewPagerPages.size() > viewPager.getCurrentItem()) {
                BlogStory blogStory = (BlogStory)viewPagerPages.get(viewPager.getCurrentItem()).getTag();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, blogStory.getName() + " : " + blogStory.getUrl());

                try {
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.mt_blog_share_with)));
                    FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Share blog", blogStory.getName()));
                } catch (Exception e) {
                    Helper.log(e);
                }
            }

            // The offline toast appears after a share attempt too, since the chooser still opens
            // without a network.
            if (!App.self.isNetworkConnected()) {
                Helper.showToast(R.string.mt_common_no_network_connection);
            }

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @SuppressLint("InflateParams")
    public void onBlogStoriesLoaded(ArrayList<BlogStory> blogStories) {
        ViewGroup pageView;

        try {
            headlinesProgressBar.setVisibility(View.GONE);

            if (blogStories == null) {
                Helper.showToast(R.string.mt_common_cant_load_blog);
            } else {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                viewPagerPages.clear();

                for (final BlogStory blogStory : blogStories) {
                    pageView = (ViewGroup) inflater.inflate(R.layout.page_blog_story, null);

                    // The image loader's memory cache is cleared before each story's image
                    // request, so images are not kept across pages in that cache.
                    ImageLoader.getInstance().clearMemoryCache();

                    // Large and extra-large screens both pass this test and get the pad image;
                    // smaller screens get the regular one.
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        ImageLoader.getInstance().displayImage(blogStory.getPadImage(), ((ImageView) pageView.findViewById(R.id.blog_image)), App.self.defaultDisplayImageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage(blogStory.getImage(), ((ImageView) pageView.findViewById(R.id.blog_image)), App.self.defaultDisplayImageOptions);
                    }

                    ((TextView) pageView.findViewById(R.id.blog_date)).setText(Helper.formatDate(blogStory.getDatetime(), "MMMM dd, yyyy"));
                    ((TextView) pageView.findViewById(R.id.blog_headline)).setText(Html.fromHtml(blogStory.getName()));
                    pageView.findViewById(R.id.video_play_overlay).setVisibility(blogStory.getVideo() != null && blogStory.getVideo().length() != 0 ? View.VISIBLE : View.GONE);

                    CustomWebView contentWebView = (CustomWebView)pageView.findViewById(R.id.story_content);

                    contentWebView.setOnBottomReachedListener(this);
                    // Story bodies get the JavaScript bridge under the name "Android", which is
                    // the name the injected comments button calls.
                    setWebViewContent(contentWebView, blogStory.getBody(), true, new WebAppInterface(this), "Android");

                    // The same non-empty check controls the play overlay above, so the overlay
                    // appears exactly on pages whose tap opens the video.
                    if (blogStory.getVideo() != null && blogStory.getVideo().length() != 0) {
                        setPlayVideoClickListener(pageView, blogStory.getName(), blogStory.getVideo(), TYPE_VIDEO, this);
                    } else {
                        setPlayVideoClickListener(pageView, blogStory.getName(), blogStory.getPadImage(), TYPE_IMAGE, this);
                    }

                    // The share item reads the story back from this tag for the current page.
                    pageView.setTag(blogStory);

                    viewPagerPages.add(pageView);
                }

                viewPager.setAdapter(new ViewPagerAdapter(viewPagerPages));
                pageIndicatorView.setViewPager(viewPager);

                // If the pager already sits at the saved index, no change event will fire, so
                // onPageSelected is called directly. For example, with a saved index of 0 and a
                // new adapter at page 0, the direct call still sets currentBlogStory.
                if (viewPager.getCurrentItem() != App.self.currentBlogStoryIndex) {
                    pageIndicatorView.setCurrentItem(App.self.currentBlogStoryIndex);
                } else {
                    onPageSelected(App.self.currentBlogStoryIndex);
                }
            }
        } catch (Exception e) {
            Helper.log("BlogActivity.onBlogStoriesLoaded: " + e);
        }
    }

    protected void setPlayVideoClickListener(ViewGroup container, final String title, final String url, final int type, final Context context) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                // A video URL needs a network and opens through ACTION_VIEW, marked to be cleared
                // from the task on reset. An image opens ImageActivity with the URL under
                // "EXTRA_IMAGE_URL" only when the URL is non-empty.
                switch (type) {
                case TYPE_VIDEO:
                    if (App.self.isNetworkConnected()) {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                            startActivity(intent);
                        } catch (Exception e) {
                            Helper.log(e);
                        }
                    } else {
                        Helper.showToast(R.string.mt_common_no_network_connection);
                    }
                    break;

                case TYPE_IMAGE:
                    if (url != null && url.length() != 0) {
                        FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Blog image", title));
                        intent = new Intent(BlogActivity.this, ImageActivity.class);
                        intent.putExtra("EXTRA_IMAGE_URL", url);
                        startActivity(intent);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The index is stored on App.self, so the next build of this screen restores the same
        // page.
        App.self.currentBlogStoryIndex = position;

        if (currentBlogStory != null) {
            currentBlogStory = null;
        }

        // The story is read by position from the cached list, not from the page tag, so the pages
        // must come from that list in the same order.
        if (!App.self.cachedBlogStories.isEmpty()) {
            currentBlogStory = App.self.cachedBlogStories.get(position);
            FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Open blog", currentBlogStory.getName()));
        }

        blogReaded = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBottomReached() {
        // Logs the read event only on the first bottom-reached signal after a page selection;
        // later scrolls to the bottom are ignored until blogReaded is reset.
        if (!blogReaded) {
            FlurryAgent.logEvent("Blog", AnalyticsHelper.params("Read blog", currentBlogStory.getName()));
            blogReaded = true;
        }
    }
}
