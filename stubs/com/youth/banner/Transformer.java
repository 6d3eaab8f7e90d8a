// Stand-in for the banner library's com.youth.banner.Transformer (1.x API), which no registry serves:
// the page transitions. Each one gives the scale, rotation, slide and alpha a new page starts from;
// the Banner animates it from there to its place.
package com.youth.banner;

import android.view.View;

public enum Transformer {
    Default(1f, 0f, 0f, 1f, 1f),
    Accordion(1f, 0f, 0f, 1f, 0f),
    BackgroundToForeground(0.5f, 0f, 0f, 1f, 0f),
    ForegroundToBackground(1.5f, 0f, 0f, 1f, 0f),
    CubeIn(1f, 0f, -90f, 1f, 1f),
    CubeOut(1f, 0f, 90f, 1f, 1f),
    DepthPage(0.75f, 0f, 0f, 0f, 0f),
    FlipHorizontal(1f, 0f, 180f, 1f, 0f),
    FlipVertical(1f, 180f, 0f, 1f, 0f),
    RotateDown(1f, 0f, 0f, 1f, 1f) {
        @Override
        void start(View page) {
            super.start(page);
            page.setRotation(-20f);
        }
    },
    RotateUp(1f, 0f, 0f, 1f, 1f) {
        @Override
        void start(View page) {
            super.start(page);
            page.setRotation(20f);
        }
    },
    ScaleInOut(0f, 0f, 0f, 1f, 0f),
    Stack(1f, 0f, 0f, 1f, 0f),
    Tablet(1f, 0f, 30f, 1f, 1f),
    ZoomIn(0f, 0f, 0f, 0f, 0f),
    ZoomOut(0.85f, 0f, 0f, 0.5f, 1f),
    ZoomOutSlide(0.85f, 0f, 0f, 0.5f, 0.5f);

    private final float scale;
    private final float rotationX;
    private final float rotationY;
    private final float alpha;
    private final float slide;

    Transformer(float scale, float rotationX, float rotationY, float alpha, float slide) {
        this.scale = scale;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.alpha = alpha;
        this.slide = slide;
    }

    /** Puts the page where this transition starts it. */
    void start(View page) {
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setRotationX(rotationX);
        page.setRotationY(rotationY);
        page.setRotation(0f);
        page.setAlpha(alpha);
        page.setTranslationX(slide * page.getWidth());
    }
}
