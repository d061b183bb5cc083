/*
 * API response that adds a list of AsymmMediaPicItem pictures to the base response fields. The
 * list starts empty, so a response without items gives an empty list rather than null.
 */
package mobi.ixvavio.rnd.picmanager;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;

public class AsymmMediaShowResponse extends BaseApiResponse {
    private List<AsymmMediaPicItem> items = new ArrayList<AsymmMediaPicItem>();

    /**
     * @return the mediaPicItems
     */
    public List<AsymmMediaPicItem> getMediaPicItems() {
        return items;
    }

    /**
     * @param mediaPicItems the mediaPicItems to set
     */
    public void setMediaPicItems(List<AsymmMediaPicItem> mediaPicItems) {
        this.items = mediaPicItems;
    }


}
