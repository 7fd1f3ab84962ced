/*
 * Shows a dialog that lists media for the user to pick, then hands the picks to a SelectedMedia
 * callback. GetMedia sets the context, options and callback through the setters before the dialog
 * is shown. onCreateView binds the views and calls show, which either asks for storage permission
 * or configures the media view and lists the files. Save reports the selection and closes the
 * dialog; Cancel closes it without reporting.
 */
package com.telnenor.api.media;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telnenor.api.Permis;
import com.telnenor.api.R;

public class MediaFragment extends DialogFragment {

    public static final String TAG = "MediaFragment";

    String title = null;
    SelectedMedia selectedMedia;
    Button cancel, save;
    private String saveText, cancelText;
    LinearLayout views_layout;
    Context context;
    MediaView media_view;
    /**
     * Defaults when no setter is called: images, three columns, names hidden, and multi-select of
     * up to 20 items.
     */
    MediaType mediaType = MediaType.ALL_IMAGE;
    private int spanCount = 3;
    private boolean nameShow = false;
    private boolean multiple = true;
    private int maxCount = 20;


    public static MediaFragment newInstance() {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MediaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        views_layout = view.findViewById(R.id.views_layout);
        save = view.findViewById(R.id.save);
        cancel = view.findViewById(R.id.cancel);
        media_view = view.findViewById(R.id.media_view);
        // show needs the views bound above, so it must stay after the findViewById calls.
        show();
        return view;
    }

    /**
     * The picker takes the window's width, so that each cell fills its grid column.
     */
    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * show() runs again, listing the media, only once file access was granted; a denial leaves
     * the picker empty without asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Permis.files(getContext()))
            show();
    }

    /**
     * Must be called before the dialog is shown, because getContext below returns this value
     * instead of the host's, and show passes it to the permission check.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public Context getContext() {
        return context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void buttonsText(String saveText, String cancelText) {
        this.saveText = saveText;
        this.cancelText = cancelText;
    }

    public SelectedMedia getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(SelectedMedia selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setNameShow(boolean nameShow) {
        this.nameShow = nameShow;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void show() {
        if (!Permis.files(getContext())) {
            // Uses request code 1, and the answer arrives in onRequestPermissionsResult. Until
            // then the media view is left unconfigured.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            media_view.setMaxCount(maxCount);
            media_view.setType(mediaType);
            media_view.setMultiple(multiple);
            media_view.setNameShow(nameShow);
            media_view.show(spanCount);
            media_view.setVisibility(View.VISIBLE);
        }
        // The buttons are set up on every run of show, so a second run after permission is granted
        // replaces the earlier listeners.
        save.setText(saveText);
        cancel.setText(cancelText);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedMedia() != null) {
                    // With multiple on, the full list goes out even when it is empty. In single
                    // mode, only the first selected file is passed, and nothing is reported when
                    // no item is selected.
                    if (multiple)
                        getSelectedMedia().onMediaList(media_view.getSelectedFiles());
                    else if (media_view.getSelectedFiles().size() > 0)
                        getSelectedMedia().onMedia(media_view.getSelectedFiles().get(0));
                }
                // The dialog closes whether or not a callback is set.
                getDialog().dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports nothing to the callback.
                save.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                getDialog().dismiss();
            }
        });
        // A null title leaves the dialog's default title.
        if (title != null)
            getDialog().setTitle(title);


    }
}
