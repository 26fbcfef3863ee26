/*
 * Payload that serializes itself to JSON with the shared Gson. Passing the runtime class makes
 * Gson include a subclass's own fields, such as ProfileCompleteFontOption's sizes.
 */
package com.alnolia.services;

import com.google.gson.Gson;
import com.alnolia.utilities.Utility;

public class RequestPayload implements ICVServiceTask.Payload {

    @Override
    public String prepareToSend() {
        Gson gson = Utility.gson();
        return gson.toJson(this, getClass());
    }

}
