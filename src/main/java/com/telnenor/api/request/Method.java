package com.telnenor.api.request;

/**
 * Integer codes for the request method; only GET and POST exist.
 */
public interface Method {
    /**
     * Supported request methods.
     */
    int GET = 1;
    int POST = 2;
}
