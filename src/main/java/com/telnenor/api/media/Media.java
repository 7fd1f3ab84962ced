/*
 * Describes one file or folder in the picker: its name, path, content Uri, date, kind and
 * extension, plus selection and upload flags. setPath derives the kind and the extension from the
 * path. compareTo orders items by date, newest first.
 */
package com.telnenor.api.media;

import android.net.Uri;

public class Media implements Comparable<Media> {
    String name;
    String path;
    boolean folder;
    boolean select;
    boolean upload = false;
    boolean uploaded = false;
    boolean uploading = false;
    boolean error = false;
    Uri uri;
    /**
     * Stays 0 for items made by the folder constructor, so they sort after any item with a
     * positive date.
     */
    Long date = 0l;
    MediaType type;
    String ex = "";

    // newest first
    @Override
    public int compareTo(Media o) {
        // A null date passed to the first constructor makes the unboxing throw; the catch then
        // treats the pair as equal.
        try {
            if (this.getDate() > o.getDate()) {
                return -1;
            } else if (this.getDate() < o.getDate()) {
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }


    public Media(String name, String path, Uri uri, Long date) {
        setName(name);
        setPath(path);
        setUri(uri);
        this.date = date;
    }

    public Media(String name, String path, boolean folder) {
        setName(name);
        setPath(path);
        this.folder = folder;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // A null path throws here. Only the last five characters, lowercased, are checked, in the
        // order jpg, jpeg, png, bmp, mp4, gif, and the first match wins; e.g. 'a/clip.MP4' gives
        // '.mp4', so the type is VIDEO. A path of four characters or fewer, or one with no match,
        // leaves the type unchanged, which is null for a new item.
        if (path.length() > 4) {
            if (path.substring(path.length() - 5)
                    .toLowerCase().contains("jpg")) {
                setType(MediaType.IMAGE);
            } else if (path.substring(path.length() - 5)
                    .toLowerCase().contains("jpeg")) {
                setType(MediaType.IMAGE);
            } else if (path.substring(path.length() - 5)
                    .toLowerCase().contains("png")) {
                setType(MediaType.IMAGE);
            } else if (path.substring(path.length() - 5)
                    .toLowerCase().contains("bmp")) {
                setType(MediaType.IMAGE);
            } else if (path.substring(path.length() - 5)
                    .toLowerCase().contains("mp4")) {
                setType(MediaType.VIDEO);
            } else if (path.substring(path.length() - 5)
                    .toLowerCase().contains("gif")) {
                setType(MediaType.GIF);
            }
        }
        // The extension is the text after the last dot, with its case kept; e.g. 'photo.PNG' gives
        // 'PNG'. A path with no dot yields the whole path, a dot in a folder name counts too, and
        // a path made only of dots yields ''.
        String[] s = path.split("\\.");
        String ex = "";
        try {
            if (s.length > 0)
                ex = s[s.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        setEx(ex);
        this.path = path;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Long getDate() {
        return date;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setEx(String ex) {
        this.ex = ex;
    }

    public String getEx() {
        return ex;
    }
}
