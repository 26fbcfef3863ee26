/*
 * Fetches a profile's CV as bytes: the lower-cased Format name picks the path under /v2/cv/, and
 * the profile id goes in the request properties rather than the query or body.
 */
package com.alnolia.services.cv;

import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseBytes;
import com.alnolia.utilities.Settings;

public class CVService extends ICVService {

    public enum Format {

        PDF,
        DOCX;

        /**
         * For DOCX the extension is doc even though the request path ends in docx; the fallback
         * after the switch only applies to constants the switch does not list.
         */
        public String getExtension() {
            switch (this) {
                case DOCX: return "doc";
                case PDF: return "pdf";
            }
            return name().toLowerCase();
        }
    }

    public CVService(Settings settings, OperationsDispatcherService serviceOperationsDispatcher) {
        super(settings, serviceOperationsDispatcher);
    }

    protected String getCommonURLRequest() {
        return "/v2/cv/";
    }

    public void get(Profile profile, Format format) {
        DataItem requestProperties = new DataItem();
        requestProperties.put(DataItem.Key.profile.name(), profile.getId());
        String url = getCommonURLRequest() + format.name().toLowerCase();
        sendRequest(url, null, null, ResponseBytes.class, ICVServiceTask.RequestMethod.GET, requestProperties);
    }

}
