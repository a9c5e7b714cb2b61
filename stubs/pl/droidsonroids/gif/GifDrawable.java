/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif.GifDrawable), whose native
 * decoder is built for Android only and does not load under Robolectric. It holds the GIF's first
 * frame as a still bitmap; recycle() frees it and the drawable draws nothing afterwards.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    private boolean mRecycled;

    GifDrawable(Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mRecycled) {
            super.draw(canvas);
        }
    }

    public void recycle() {
        mRecycled = true;
        getBitmap().recycle();
    }
}
