/*
 * Supplies inline images for HTML text rendered by Android's Html class. getDrawable returns a
 * placeholder drawable at once and asks the shared ImageLoader to fetch the source in the
 * background. When loading completes, the listener wraps the bitmap in a new drawable and gives it
 * and the placeholder SIZE-square bounds. It then swaps the bitmap drawable into the placeholder
 * and invalidates the container so the text is redrawn with the image.
 */
package com.pririrex.diabetes.mymedtronicconnect.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class URLImageParser implements Html.ImageGetter {
    /**
     * Edge length in pixels used for the loaded view's layout params and for both drawables'
     * bounds.
     */
    protected static final int SIZE = 25;
    protected Context context;
    protected View container;

    public URLImageParser(View container, Context context) {
        this.context = context;
        this.container = container;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Until the download lands, the placeholder is built by treating the source string as a
        // file path.
        UrlImageDrawable urlDrawable = new UrlImageDrawable(context.getResources(), source);

        ImageLoader.getInstance().loadImage(source, new ImageLoadingListener(urlDrawable));

        return urlDrawable;
    }

    protected class UrlImageDrawable extends BitmapDrawable {

        /**
         * Public so the listener can replace it after loading; draw delegates to whatever it
         * holds.
         */
        public Drawable drawable;

        public UrlImageDrawable(Resources res, String filepath) {
            super(res, filepath);
            drawable = new BitmapDrawable(res, filepath);
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

    }

    protected class ImageLoadingListener extends SimpleImageLoadingListener {
        protected UrlImageDrawable urlImageDrawable;

        public ImageLoadingListener(UrlImageDrawable urlImageDrawable) {
            this.urlImageDrawable = urlImageDrawable;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            view.getLayoutParams().width = SIZE;
            view.getLayoutParams().height = SIZE;

            Drawable result = new BitmapDrawable(context.getResources(), loadedImage);
            result.setBounds(0, 0, SIZE, SIZE);

            urlImageDrawable.setBounds(0, 0, SIZE, SIZE);
            // The placeholder object stays the one the text holds; only its inner drawable
            // changes.
            urlImageDrawable.drawable = result;

            // The text was already laid out with the placeholder, so without this redraw the image
            // would not appear.
            container.invalidate();
        }
    }
}
