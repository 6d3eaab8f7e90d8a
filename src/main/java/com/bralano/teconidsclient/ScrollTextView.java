/*
 * A text view that always reports itself focused, so marquee scrolling set on it keeps running
 * without real focus.
 */
package com.bralano.teconidsclient;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends AppCompatTextView {


    @SuppressWarnings("unused")
    public ScrollTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
