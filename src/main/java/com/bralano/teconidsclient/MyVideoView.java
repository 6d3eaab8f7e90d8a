/*
 * A VideoView that takes the size its parent offers and ignores the video's own dimensions.
 */
package com.bralano.teconidsclient;

import android.content.Context;
import android.widget.VideoView;

/**
 * 视频控件：填满给定区域，不按视频比例缩放
 */
public class MyVideoView extends VideoView {

    public MyVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a suggested size of 0, getDefaultSize returns the spec's size for EXACTLY and
        // AT_MOST, and 0 for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
