/*
 * Callback for delivering one chosen Media or a list of them.
 */
package com.telnenor.api.media;

import java.util.List;

public interface SelectedMedia {
    void onMedia(Media selectedImage);
    void onMediaList(List<Media> selectedImages);
}
