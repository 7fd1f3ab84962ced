/*
 * Media kinds; a Media's path gives it only IMAGE, VIDEO or GIF.
 */
package com.telnenor.api.media;

public enum MediaType {
    ALL,
    VIDEO,
    ALL_IMAGE,
    IMAGE,
    GIF,
}
