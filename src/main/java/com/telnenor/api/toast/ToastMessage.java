/*
 * Builds a toast with an optional title, message, extra views, position, duration and
 * transparency. It shows the toast by registering itself with ToastActivity under a new id and
 * starting that activity. Setters return the same object, so calls can chain.
 */
package com.telnenor.api.toast;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ToastMessage {
    private ToastGravity gravity;
    private List<View> views = new ArrayList<>();
    private Long durationMillis = 5000L;
    /**
     * Zero until show, which sets it to the current time in milliseconds. Two shows in the same
     * millisecond share an id, and the later message replaces the earlier one in ToastActivity's
     * map.
     */
    private Long toastId = 0L;
    private String title = null, message = null;
    private Context context;
    private boolean isTransparent = false;

    public ToastMessage(Context context) {
        this.context = context;
    }


    public void setTransparent() {
        this.isTransparent = true;
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public Context getContext() {
        return context;
    }

    public static ToastMessage create(Context context) {
        return new ToastMessage(context.getApplicationContext());
    }


    public void show() {
        toastId=System.currentTimeMillis();
        Intent intent = new Intent(getContext(), ToastActivity.class);
        intent.putExtra(ToastActivity.TOAST_ID, toastId);
        // create stores the application context, and starting an activity from a non-activity
        // context needs the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToastActivity.addMessage(toastId,this);
        getContext().startActivity(intent);
    }

    public void dismiss() {
        // Does nothing before the activity has registered in onCreate or after it has finished.
        if(ToastActivity.getToastActivity(toastId)!=null)
        ToastActivity.getToastActivity(toastId).dismiss();
    }

    public ToastMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToastMessage setMessage(String message) {
        this.message = message;
        return this;

    }

    public ToastMessage setGravity(ToastGravity gravity) {
        this.gravity = gravity;
        return this;

    }

    public ToastMessage setDurationMillis(int millis) {
        // Clamps to 500–10000 ms: 200 becomes 500, 20000 becomes 10000, and 3000 stays 3000.
        if (millis < 500)
            durationMillis = 500L;
        else if (millis > 10000)
            durationMillis = 10000L;
        else durationMillis = (long) millis;
        return this;
    }

    public ToastMessage addView(View... view) {
        this.views.addAll(Arrays.asList(view));
        return this;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ToastGravity getGravity() {
        return gravity;
    }

    public List<View> getViews() {
        return views;
    }
}
