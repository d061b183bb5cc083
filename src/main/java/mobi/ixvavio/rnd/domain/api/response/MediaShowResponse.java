/*
 * Response holding media picture items; the list starts empty, so the getter returns an empty list
 * rather than null until it is replaced.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;
import java.util.List;

public class MediaShowResponse extends BaseApiResponse {

    private List<MediaPicItem> items = new ArrayList<>();

    public List<MediaPicItem> getMediaPicItems() {
        return items;
    }

    public void setMediaPicItems(List<MediaPicItem> mediaPicItems) {
        this.items = mediaPicItems;
    }

}
