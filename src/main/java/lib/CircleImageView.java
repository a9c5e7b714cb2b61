package lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round image view: de.hdodenhof's CircleImageView under the name the layouts use.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
