package com.telnenor.api.request;

/**
 * One file part of a request: its file name, extension, bytes, MIME type and the path it was read
 * from. Request sends the part by reopening the file at that path.
 */
public class DataPart {
    private final String name;
    private final String ex;
    private final byte[] bytes;
    private final String type;
    private final String path;

    public DataPart(String name, String ex, byte[] bytes, String type, String path) {
        this.name = name;
        this.ex = ex;
        this.bytes = bytes;
        this.type = type;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
