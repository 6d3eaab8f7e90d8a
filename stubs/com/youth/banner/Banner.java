// Stand-in for the banner library's com.youth.banner.Banner (1.x API), which no registry serves: shows
// its images one at a time through the ImageLoader, moving on every delay with the chosen transition.
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    /**
     * One ImageView is reused for every image here, whereas the library's 1.x Banner pages through
     * a ViewPager; each transition is replayed on this single view instead of between two pages.
     */
    private final ImageView page;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
        }
    };
    private ImageLoader imageLoader;
    private Transformer transformer = Transformer.Default;
    private int delayTime = 2000;
    private List<?> images = new ArrayList<>();
    private int current;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /** The indicator style; this stand-in draws no indicator. */
    public Banner setBannerStyle(int bannerStyle) {
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setBannerAnimation(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public Banner setImages(List<?> images) {
        this.images = images;
        return this;
    }

    public Banner start() {
        show(0);
        return this;
    }

    private void show(int index) {
        removeCallbacks(next);
        if (images.isEmpty()) {
            return;
        }
        current = index % images.size();
        imageLoader.displayImage(getContext(), images.get(current), page);
        transformer.start(page);
        page.animate().scaleX(1f).scaleY(1f).rotationX(0f).rotationY(0f).rotation(0f).alpha(1f)
                .translationX(0f).setDuration(800).start();
        if (images.size() > 1) {
            postDelayed(next, delayTime);
        }
    }
}
