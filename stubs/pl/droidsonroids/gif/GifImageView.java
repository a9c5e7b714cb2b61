/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif.GifImageView), whose
 * native decoder is built for Android only and does not load under Robolectric. An ImageView that
 * shows a GIF resource as a GifDrawable (its first frame, still) and any other drawable as is.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        Bitmap frame = decodeGif(resId);
        if (frame != null) {
            setImageDrawable(new GifDrawable(getResources(), frame));
        } else {
            super.setImageResource(resId);
        }
    }

    /**
     * The first frame of the resource when it is a GIF file, else null.
     */
    private Bitmap decodeGif(int resId) {
        try (InputStream in = getResources().openRawResource(resId)) {
            byte[] head = new byte[4];
            if (in.read(head) != 4 || head[0] != 'G' || head[1] != 'I' || head[2] != 'F' || head[3] != '8') {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        try (InputStream in = getResources().openRawResource(resId)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
