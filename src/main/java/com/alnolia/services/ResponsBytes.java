package com.alnolia.services;

/**
 * Response for binary downloads; data holds the whole body.
 */
public class ResponsBytes extends Response {
    public byte[] data;
}
