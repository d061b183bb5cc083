package mobi.ixvavio.rnd.domain.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Each list entry draws its own row: getView hands the entry the parent, the recycled convertView,
 * the context and the layout resource given at construction. Entries of different
 * AbstractCarouselViewAdapter subclasses can therefore share one list with their own views.
 */
public class CarouselViewAdapter extends ArrayAdapter<AbstractCarouselViewAdapter> {

    /**
     * Holds the same list passed to the superclass, so getView reads the same items that
     * ArrayAdapter counts.
     */
    List<AbstractCarouselViewAdapter> data = null;
    int layoutResourceId;
    Context context;

    public CarouselViewAdapter(Context context, int layoutResourceId, List<AbstractCarouselViewAdapter> shoutout_data) {
        super(context, layoutResourceId, shoutout_data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = shoutout_data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return data.get(position).parse(parent, convertView, context, layoutResourceId);
    }
}
