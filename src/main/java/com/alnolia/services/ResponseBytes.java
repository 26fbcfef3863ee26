/*
 * Extends Response with the raw bytes of a download body, held in one array.
 */
package com.alnolia.services;

/**
 * Response for binary downloads; data holds the whole body.
 */
public class ResponseBytes extends Response {
    public byte[] data;
}
