/*
 * Request payload carrying a code and a value string.
 */
package com.alnolia.model.profile;

import com.alnolia.services.RequestPayload;

public class CustomLabel extends RequestPayload {


    public String code;
    public String value;
}
