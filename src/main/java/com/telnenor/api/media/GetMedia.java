/*
 * Opens the media picker dialog through a fragment manager and passes the caller's options to it.
 * A factory stores the manager and an optional title. show then removes any existing
 * 'dialog_media' fragment, puts the transaction on the back stack, configures the single
 * MediaFragment made in the constructor and shows it under that tag.
 */
package com.telnenor.api.media;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class GetMedia {
    private Context context;
    private MediaFragment mediaFragment;
    private String title;
    private FragmentManager fragmentManager;

    /**
     * The constructor alone leaves fragmentManager null, so show works only on instances made by a
     * newInstance factory.
     */
    public GetMedia(Context context) {
        this.context = context;
        mediaFragment = MediaFragment.newInstance();
        mediaFragment.setContext(this.context);
    }

    public static GetMedia newInstance(Context context, FragmentManager fragmentManager) {
        GetMedia bottomDialog = new GetMedia(context);
        bottomDialog.fragmentManager = fragmentManager;
        return bottomDialog;
    }

    public static GetMedia newInstance(Context context, FragmentManager fragmentManager, String title) {
        GetMedia bottomDialog = new GetMedia(context);
        bottomDialog.fragmentManager = fragmentManager;
        bottomDialog.title = title;
        return bottomDialog;
    }


    public void show(String saveText, String cancelText, MediaType mediaType, boolean nameShow
            , int maxCount, int spanCount, SelectedMedia selectedMedia) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("dialog_media");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        mediaFragment.setTitle(title);
        mediaFragment.setMaxCount(maxCount);
        mediaFragment.setMediaType(mediaType);
        mediaFragment.setNameShow(nameShow);
        // A maxCount of 1 or less makes the picker single-choice; e.g. maxCount 1 leads to onMedia
        // with the first pick instead of onMediaList.
        mediaFragment.setMultiple(maxCount > 1);
        mediaFragment.setSpanCount(spanCount);
        mediaFragment.setSelectedMedia(selectedMedia);
        mediaFragment.buttonsText(saveText, cancelText);
        mediaFragment.show(ft, "dialog_media");
    }
}
