package mobi.ixvavio.rnd.utils.asymmetricgridview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The layout the grid builds its rows and columns from. The adapter pools these through
 * LinearLayoutPoolObjectFactory and sets the orientation each time one is reused.
 */
public class IcsLinearLayout extends LinearLayout {

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
