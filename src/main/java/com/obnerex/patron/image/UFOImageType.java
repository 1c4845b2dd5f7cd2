/*
 * Image kinds with their URL path segment; ENone marks a name that is used as the URL unchanged.
 */
package com.obnerex.patron.image;

public enum UFOImageType {
    EResource("res"),
    EThumbnail("thumb"),
    ENone("");

    private String path;

    UFOImageType(String type) {
        path = type;
    }

    public String getPath() {
        return path;
    }
}
