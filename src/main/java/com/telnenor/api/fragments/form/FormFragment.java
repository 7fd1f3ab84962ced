/*
 * Builds a dialog form whose fields are created ahead of time and kept in a list, then placed in
 * the layout when the dialog's view is created. The add methods build each field from the context
 * given to setContext, which getContext returns, so fields can be made before the fragment is
 * attached. The caller must call setListener, which creates the request, before the save button is
 * pressed. On save, addParams reads every field into that request as a param or a file, the fields
 * lock, and the request is sent to the url from setUrl. Its finish listener then reports to the
 * caller and closes the dialog.
 */
package com.telnenor.api.fragments.form;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnenor.api.R;
import com.telnenor.api.media.GetMedia;
import com.telnenor.api.media.Media;
import com.telnenor.api.media.MediaType;
import com.telnenor.api.media.SelectedMedia;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFragment extends DialogFragment {
    public static final String TAG = "FormFragment";
    /**
     * Tag prefixes that tell image and spinner wrappers apart in addParams, which strips them by
     * length: key "photo" becomes tag "image_layout_photo", and substring(13) gives back "photo".
     */
    final String image_layout = "image_layout_";
    final String spinner_layout = "spinner_layout_";
    /**
     * Maps a full image layout tag to a file path picked in imageViewClick; the url passed to
     * addImageView is only displayed and never stored here.
     */
    private Map<String, String> imageUrls = new HashMap<>();
    LinearLayout views_layout;
    Button save, cancel;
    /**
     * Field views in the order they were added, which is both their on-screen order and the order
     * addParams reads them.
     */
    List<View> views = new ArrayList<>();
    String title = null;
    String url;
    private String saveText, cancelText;
    /**
     * Null until setListener runs; the save handler in show uses it without a check.
     */
    Request<Object> request;
    Context context;
    private RequestHelper.FinishListener finishListener;

    public FormFragment() {
        // Required empty public constructor
        super();
    }

    public static FormFragment newInstance() {
        FormFragment myFragment = new FormFragment();
        Bundle bundle = new Bundle();
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        views_layout = view.findViewById(R.id.views_layout);
        save = view.findViewById(R.id.save);
        cancel = view.findViewById(R.id.cancel);

        // Must run after the lookups above, because show uses save, cancel and views_layout.
        show();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields outlive this view, so they leave it for the next showing of the form.
        views_layout.removeAllViews();
    }

    /**
     * Set the url
     *
     * @param url String
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Each call replaces the request, so params and listener from an earlier call are dropped; the
     * field values are added later, at save time.
     */
    public void setListener(Class responseType, Listener responseListener, RequestConfig requestMethod, Map<String, Object> params) {
        request = new Request<>();

        //set request configuration
        request.setRequestConfig(requestMethod);
        //set listener
        request.listener(responseType, responseListener);
        //add params
        request.addParams(params);
    }

    public void buttonsText(String save, String cancel) {
        this.saveText = save;
        this.cancelText = cancel;
    }

    public void setFinishListener(RequestHelper.FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public RequestHelper.FinishListener getFinishListener() {
        return finishListener;
    }

    /**
     * Set the title of the form
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Wires both buttons, sets the title and attaches every stored field; it depends on the views
     * found in onCreateView.
     */
    public void show() {
        save.setText(saveText);
        cancel.setText(cancelText);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field values first, while they still hold the user's input.
                addParams();

                // Locks every field and hides both buttons, so input can't change and save can't
                // be pressed again while the request runs.
                for (int x = 0; x < views.size(); x++) {
                    views.get(x).setEnabled(false);
                }

                save.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);

                request.setFinishListener(new RequestHelper.FinishListener() {
                    @Override
                    public void onFinish(boolean actionCompleted) {
                        // The caller is told first. The dialog then closes whatever
                        // actionCompleted is, unless the user has closed it already.
                        if (getFinishListener() != null) {
                            getFinishListener().onFinish(actionCompleted);
                        }

                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }
                });

                // Sends to the url last given to setUrl.
                request.init(url);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                // Closes without sending anything.
                getDialog().dismiss();
            }
        });

        // A null title leaves the dialog's default title in place.
        if(title != null){
            getDialog().setTitle(title);
        }

        // Works on a second showing only because onDestroyView detached these same views from the
        // old layout.
        for (int x = 0; x < views.size(); x++) {
            views_layout.addView(views.get(x));
        }
    }

    private void showImages() {
        for (int x = 0; x < views.size(); x++) {
            if (views.get(x).getClass().equals(ImageView.class)) {
                ImageView imageView = (ImageView) views.get(x);
                String url = imageUrls.get(views.get(x).getTag());
                if (url != null) {
                    Glide.with(getContext())
                            .load(url)
                            .placeholder(R.drawable.add_dark)
                            .into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.add_dark);
                }
            }
        }
    }

    @Nullable
    @Override
    public Context getContext() {
        // Returns the context passed to setContext, not the host's; it is null if setContext was
        // never called.
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Chooses each field's kind by its exact class and tag. Image wrappers send their picked path
     * with addFile. Text fields send their text, including read-only ones from addTextView.
     * Spinner wrappers send the selected item's key. A field that matches no branch is skipped.
     */
    private void addParams() {
        for (int x = 0; x < views.size(); x++) {
            String key = null, value = null;
            // Uses getClass().equals, so subclasses never match, and contains() on the tag, so the
            // prefix could sit anywhere in it.
            if (views.get(x).getClass().equals(LinearLayout.class) && views.get(x).getTag().toString().contains(image_layout)) {

                for (int a = 0; a < ((LinearLayout) views.get(x)).getChildCount(); a++) {
                    if (((LinearLayout) views.get(x)).getChildAt(a).getClass().equals(ImageView.class)) {
                        key = views.get(x).getTag().toString().substring(image_layout.length());
                        value = imageUrls.get(views.get(x).getTag().toString());
                        request.addFile(key, value);
                    }
                }

            } else if (views.get(x).getClass().equals(TextInputLayout.class)) {
                // The key comes from the edit text's tag, which the add methods set to the same
                // key as the wrapper.
                key = ((TextInputLayout) views.get(x)).getEditText().getTag().toString();
                value = ((TextInputLayout) views.get(x)).getEditText().getText().toString();
                request.addParam(key,value);

            } else if (views.get(x).getClass().equals(LinearLayout.class) && views.get(x).getTag().toString().contains(spinner_layout)) {

                for (int a = 0; a < ((LinearLayout) views.get(x)).getChildCount(); a++) {
                    if (((LinearLayout) views.get(x)).getChildAt(a).getClass().equals(Spinner.class)) {
                        key = views.get(x).getTag().toString().substring(spinner_layout.length());
                        // Sends SpinnerItem.key, while the spinner shows SpinnerItem.value, so the
                        // user sees a label and the request gets its key.
                        value = ((SpinnerItem) ((Spinner) ((LinearLayout) views.get(x)).getChildAt(a)).getSelectedItem()).key;
                        request.addParam(key,value);
                    }
                }
            }
            // For a field that matched no branch, both stay null and the log shows "key=null
            // value=null".
            Log.d(TAG, "addParams: key=" + key + " value=" + value);
        }
    }

    public void addEditText(String key, String hint, String value) {
        TextInputLayout textInputLayout = new TextInputLayout(getContext());
        textInputLayout.setTag(key);
        TextInputEditText editText = new TextInputEditText(getContext());
        editText.setTag(key);
        editText.setHint(hint);
        if (value != null) {
            editText.setText(value);
        }

        textInputLayout.setHint(hint);
        textInputLayout.addView(editText);

        views.add(textInputLayout);
    }

    public void addTextView(String key, String hint, String value) {
        TextInputLayout textInputLayout = new TextInputLayout(getContext());
        textInputLayout.setTag(key);
        TextInputEditText editText = new TextInputEditText(getContext());
        editText.setTag(key);
        editText.setHint(hint);
        if (value != null) {
            editText.setText(value);
        }
        // Disabled so it can't be edited, but addParams still sends its value.
        editText.setEnabled(false);

        textInputLayout.setHint(hint);
        textInputLayout.addView(editText);

        views.add(textInputLayout);
    }

    public void addEditText(String key, String hint, String value, String regExp) {
        TextInputLayout textInputLayout = new TextInputLayout(getContext());
        textInputLayout.setTag(key);
        TextInputEditText editText = new TextInputEditText(getContext());
        editText.setTag(key);
        editText.setHint(hint);
        if (value != null) {
            editText.setText(value);
        }
        // setFilters replaces any earlier filters, and the starting text above was set before this
        // filter existed, so that text is never checked.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                if (src.equals("")) { // for backspace
                    return src;
                }
                // The filter sees only the text being inserted, one character when typing or a
                // whole block when pasting, so regExp must match that piece and not the whole
                // field: with "[0-9]+", typing "5" is kept and "a" becomes "".
                if (src.toString().matches(regExp)) {
                    return src;
                }
                return "";
            }
        }});

        textInputLayout.setHint(hint);
        textInputLayout.addView(editText);
        views.add(textInputLayout);
    }

    /**
     * Finds the first item whose key equals selected: with keys "a" and "b", selected "b" gives
     * position 1. A null or unmatched selected leaves the spinner on its first item.
     */
    public void addSpinner(String key, String hint, List<SpinnerItem> list_items, String selected, boolean isEnabled) {
        String key_layout = spinner_layout + key;
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setTag(key_layout);

        TextView textView = new TextView(getContext());
        textView.setText(hint);
        linearLayout.addView(textView);

        Spinner spinner = new Spinner(getContext());
        SpinnerAdapter adapter = new SpinnerAdapter(list_items);
        spinner.setAdapter(adapter);
        // A disabled spinner is still read by addParams, so its selection is still sent.
        spinner.setEnabled(isEnabled);
        if (selected != null) {
            int position = -1;

            for (int i = 0; i < list_items.size(); i++) {
                if (selected.equals(list_items.get(i).key)) {
                    position = i;
                    break;
                }
            }

            if(position != -1) {
                    spinner.setSelection(position);
            }
        }

        linearLayout.addView(spinner);
        views.add(linearLayout);
    }

    public void addImageView(String key, String hint, String url) {
        // Builds the same prefix as the image_layout field, which the local LinearLayout declared
        // on the next line hides in this method.
        final String image_key = "image_layout_" + key;
        LinearLayout image_layout = new LinearLayout(getContext());
        image_layout.setOrientation(LinearLayout.VERTICAL);
        image_layout.setTag(image_key);

        TextView textView = new TextView(getContext());
        textView.setText(hint);
        image_layout.addView(textView);

        final ImageView imageView = new ImageView(getContext());
        // Turns 100 dp into pixels with the system density: at density 2.0 the box is 200 px on
        // each side.
        int pixel = (int) (100 * Resources.getSystem().getDisplayMetrics().density);
        imageView.setMinimumHeight(pixel);
        imageView.setMaxHeight(pixel);
        imageView.setMinimumWidth(pixel);
        imageView.setMaxWidth(pixel);
        // The url is only shown; unless the user picks a file, addParams finds nothing for this
        // field in imageUrls.
        if (url != null) {
            Glide.with(getContext())
                    .load(url)
                    .placeholder(R.drawable.add_dark)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.add_dark);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewClick(image_key, imageView);
            }
        });

        image_layout.addView(imageView);
        views.add(image_layout);
    }

    /**
     * Opens the media picker in the child fragment manager. A single picked file has its path
     * stored under the full layout tag, which is the key addParams reads, and is shown at once; a
     * list is only logged.
     */
    public void imageViewClick(final String image_key, final ImageView imageView) {
        GetMedia getMedia = GetMedia.newInstance(getContext(), getChildFragmentManager(), getString(R.string.select));
        getMedia.show(getString(R.string.ok), getString(R.string.cancel), MediaType.ALL_IMAGE, true, 1, 3, new SelectedMedia() {
            @Override
            public void onMedia(Media media) {
                if(media == null){
                    return;
                }

                Log.d(TAG, "onMedia: " + media.getPath());
                imageUrls.put(image_key, media.getPath());
                Glide.with(getContext())
                        .load(Uri.fromFile(new File(media.getPath())))
                        .placeholder(R.drawable.add_dark)
                        .into(imageView);
            }

            @Override
            public void onMediaList(List<Media> mediaList) {
                for (int i = 0; i < mediaList.size(); i++) {
                    Log.d(TAG, "onMediaList: " + mediaList.get(i).getPath());
                }
            }
        });
    }

    /**
     * Backs each spinner with SpinnerItem objects and shows each item's value text. getItemId
     * returns 0 for every row. getView inflates a new row on each call and ignores the recycled
     * view; BaseAdapter also uses it for the drop-down rows.
     */
    public class SpinnerAdapter extends BaseAdapter {
        List<SpinnerItem> list;
        LayoutInflater inflater;

        public SpinnerAdapter(List<SpinnerItem> list) {
            this.list = list;
            inflater = (LayoutInflater.from(getContext()));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public SpinnerItem getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = inflater.inflate(R.layout.spinner_adapter, null);
            TextView names = view.findViewById(R.id.textView);
            names.setText(list.get(i).value);
            return view;
        }
    }
}
