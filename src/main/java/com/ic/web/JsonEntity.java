/*
 * Wraps a string as a UTF-8 encoded request body. It always reports a JSON content type with a
 * UTF-8 charset, and UTF-8 as the content encoding.
 */
package com.ic.web;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class JsonEntity extends StringEntity {

    /**
     * The string is encoded to bytes with the UTF-8 charset when the entity is constructed.
     */
    public JsonEntity(String tobeEncodedJsonString) throws UnsupportedEncodingException {
        super(tobeEncodedJsonString, "utf-8");
    }
    
    @Override
    public Header getContentType() {
        return new BasicHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");
    }

    @Override
    public Header getContentEncoding() {
        return new BasicHeader(HTTP.CONTENT_ENCODING, 
                HTTP.UTF_8);
    }
}
