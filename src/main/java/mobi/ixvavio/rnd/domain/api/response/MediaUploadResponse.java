/*
 * Same picture-item holder as the media show response, but it extends ApiResponse rather than
 * BaseApiResponse. The list starts empty.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.api.ApiResponse;

public class MediaUploadResponse extends ApiResponse {


    private List<MediaPicItem> items = new ArrayList<>();

    public List<MediaPicItem> getMediaPicItems() {
        return items;
    }

    public void setMediaPicItems(List<MediaPicItem> mediaPicItems) {
        this.items = mediaPicItems;
    }
}
