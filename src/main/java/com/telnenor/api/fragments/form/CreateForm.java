package com.telnenor.api.fragments.form;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;

import java.util.List;
import java.util.Map;

/**
 * A class to create a form
 */
public class CreateForm {

    private Context context;
    //the title of the form.
    private String title;
    //the fragment manager
    private FragmentManager fragmentManager;

    /**
     * One fragment per form. Each add call appends a field to its list, and fields are shown and
     * submitted in call order.
     */
    private FormFragment formFragment;

    /**
     * Passes the context on before any field is added. The fragment's field builders get their
     * context from it, because no activity is attached yet.
     */
    public CreateForm(Context context) {
        this.context = context;
        formFragment = FormFragment.newInstance();
        formFragment.setContext(this.context);
    }

    /**
     * Start form implementation
     *
     * @param context         context
     * @param fragmentManager fragmentManager
     * @return the form
     */
    public static CreateForm newInstance(Context context, FragmentManager fragmentManager) {
        CreateForm form = new CreateForm(context);
        // show() needs this manager. A form built with the public constructor has none set.
        form.fragmentManager = fragmentManager;
        return form;
    }

    /**
     * Start form implementation
     *
     * @param context         context
     * @param fragmentManager fragmentManager
     * @param title           title
     * @return the form
     */
    public static CreateForm newInstance(Context context, FragmentManager fragmentManager, String title) {
        CreateForm form = new CreateForm(context);
        form.fragmentManager = fragmentManager;
        // The two-argument factory leaves this null, and the dialog then keeps its default title.
        form.title = title;

        return form;
    }

    /**
     * Add a edit text field
     *
     * @param key   input tag
     * @param hint  input hint
     * @param value input value
     */
    public void addEditText(String key, String hint, String value) {
        formFragment.addEditText(key, hint, value);
    }

    /**
     * Add a text view field
     *
     * @param key   text view tag
     * @param hint  text view hint
     * @param value text view value
     */
    public void addTextView(String key, String hint, String value) {
        formFragment.addTextView(key, hint, value);
    }

    /**
     * Add a edit text field with regex validation
     *
     * @param key   input tag
     * @param hint  input hint
     * @param value input value
     * @param regex input regex
     */
    public void addEditText(String key, String hint, String value, String regex) {
        formFragment.addEditText(key, hint, value, regex);
    }

    /**
     * Add a image view field
     *
     * @param key   input tag
     * @param hint  input hint
     * @param value input value
     */
    public void addImageView(String key, String hint, String value) {
        formFragment.addImageView(key, hint, value);
    }

    /**
     * Add a spinner
     *
     * @param key       spinner tag
     * @param hint      spinner hint
     * @param items     list of items
     * @param selected  key selected
     * @param isEnabled if isEnabled or not
     */
    public void addSpinner(String key, String hint, List<SpinnerItem> items, String selected, boolean isEnabled) {
        formFragment.addSpinner(key, hint, items, selected, isEnabled);
    }

    /**
     * Show the form in a dialog fragment.
     *
     * @param url              url
     * @param params           params
     * @param method           method
     * @param saveText         saveText
     * @param cancelText       cancelText
     * @param finishListener   finishListener
     * @param responseType     responseType
     * @param responseListener responseListener
     */
    public void show(String url, Map<String, Object> params, RequestConfig method, String saveText, String cancelText, RequestHelper.FinishListener finishListener, Class responseType, Listener responseListener) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only one form dialog is kept under this tag. An earlier one is removed in the same
        // transaction that shows the new one.
        Fragment prev = fragmentManager.findFragmentByTag("dialog_form");
        if (prev != null) {
            ft.remove(prev);
        }
        // Records the transaction so it can be popped from the back stack.
        ft.addToBackStack(null);
        // Every setting must be in place before show(). The fragment reads them only when its view
        // is created.
        formFragment.setTitle(title);
        formFragment.buttonsText(saveText, cancelText);
        formFragment.setFinishListener(finishListener);
        formFragment.setListener(responseType, responseListener, method, params);
        formFragment.setUrl(url);
        // Commits the transaction. The prepared fields are attached once the fragment's view
        // exists.
        formFragment.show(ft, "dialog_form");
    }

}
