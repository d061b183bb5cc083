/*
 * Orders carousel items by itemPosition, largest first. Positions 5 and 2 give -1, so 5 sorts
 * ahead; equal positions give 0.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import java.util.Comparator;

public class CarouselItemsComparable implements Comparator<AbstractCarouselItem> {

	@Override
	public int compare(AbstractCarouselItem lhs, AbstractCarouselItem rhs) {
		return (lhs.getItemPosition() > rhs.getItemPosition()) ? -1 
				: (lhs.getItemPosition() == rhs.getItemPosition() ? 0 : 1);
	}

}
