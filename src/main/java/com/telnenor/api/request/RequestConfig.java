/*
 * Modes that Request.setConfig maps to cache flags or POST.
 */
package com.telnenor.api.request;

public enum RequestConfig {
    REFRESH_FULL_CACHE,FULL_CACHE,SOFT_CACHE,HARD_CACHE,NO_CACHE,POST
}
