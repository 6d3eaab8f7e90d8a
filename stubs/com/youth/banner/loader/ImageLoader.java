// Stand-in for the banner library's com.youth.banner.loader.ImageLoader (1.x API), which no registry
// serves: how the Banner shows one image in an ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
