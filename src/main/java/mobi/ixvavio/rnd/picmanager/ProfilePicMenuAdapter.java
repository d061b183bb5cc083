/*
 * An ArrayAdapter of strings that adds nothing beyond its superclass constructor.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ProfilePicMenuAdapter extends ArrayAdapter<String> {

    public ProfilePicMenuAdapter(Context context, int textViewId) {
        super(context, textViewId);
    }
}
