/*
 * Response whose getTemplates returns the pimpPreviews list, which is null when it was never set.
 */
package mobi.ixvavio.rnd.domain.api.response;

import java.util.List;

import mobi.ixvavio.rnd.domain.PimpTemplateItem;

public class PimpPreviewResponse  extends BaseApiResponse {

    private List<PimpTemplateItem> pimpPreviews;


    public List<PimpTemplateItem> getTemplates(){
        return pimpPreviews;
    }

}
