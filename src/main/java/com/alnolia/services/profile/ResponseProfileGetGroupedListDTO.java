/*
 * Response wrapping a grouped-list response in its responseDto field.
 */
package com.alnolia.services.profile;

import com.alnolia.services.Response;

public class ResponseProfileGetGroupedListDTO extends Response{
	
	public ResponseProfileGetGroupedList responseDto;

}
