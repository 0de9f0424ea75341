/*
 * Shows one image full screen with pinch zoom. The caller passes the image address in the
 * EXTRA_IMAGE_URL extra, and the image loader fetches it into a PhotoView. A PhotoViewAttacher
 * then adds zoom and pan on top of that view. The screen stays on while the activity is open, and
 * the close button finishes it.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends BaseActivity {

    /**
     * Intent extra key that holds the image address; it is read only in onCreate.
     */
    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    protected PhotoView blogImagefullScreen;
    protected ImageButton blogImagefullClose;
    protected PhotoViewAttacher attacher;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_image);

        blogImagefullScreen = (PhotoView) findViewById(R.id.blog_image_fullscreen);
        blogImagefullClose = (ImageButton) findViewById(R.id.blog_image_close);

        blogImagefullClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // With no extras nothing is loaded and the view stays blank. If extras exist but this key
        // is missing, getString returns null and that null is what displayImage receives.
        if (getIntent().getExtras() != null)
        {
            try
            {
                // The memory cache is emptied before each load, so images cached earlier are
                // dropped. Any exception is only logged, and the screen stays open with no image.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().displayImage(getIntent().getExtras().getString(EXTRA_IMAGE_URL),blogImagefullScreen,App.self.defaultDisplayImageOptions);
                attacher = new PhotoViewAttacher(blogImagefullScreen);                
            }
            catch(Exception ex)
            {
                Helper.log("ImageActivity.displayImage: "+ex);
            }
        }                
    }
}
