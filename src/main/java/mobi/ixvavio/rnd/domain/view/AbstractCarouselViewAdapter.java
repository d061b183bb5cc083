/*
 * Base for carousel entries, each of which builds its own row view when CarouselViewAdapter asks.
 */
package mobi.ixvavio.rnd.domain.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractCarouselViewAdapter {
    public abstract View parse(ViewGroup parent, View convertView, Context context, int layoutResourceId);
}
