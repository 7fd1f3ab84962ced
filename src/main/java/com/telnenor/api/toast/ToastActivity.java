/*
 * Shows a ToastMessage in a small activity window and closes it after the message's duration or on
 * dismiss. Static maps link the two by id: ToastMessage.show stores the message and starts this
 * activity with the id as an extra, onCreate looks the message up and registers itself, and finish
 * removes both entries. The back key is ignored.
 */
package com.telnenor.api.toast;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnenor.api.R;

import java.util.HashMap;
import java.util.Random;

public class ToastActivity extends AppCompatActivity {

    final String TAG = "ToastActivity";
    public static final String TOAST_ID = "toast_id";

    /**
     * Keyed by toast id. Because they are static, these maps hold each message and activity from
     * show or onCreate until finish.
     */
    private static HashMap<Long,ToastMessage> messages=new HashMap<>();
    private static HashMap<Long,ToastActivity> toastActivities=new HashMap<>();
    /**
     * current ToastMessage
     */
    ToastMessage toastMessage = null;

    Long toastId = 0l;

    RelativeLayout main_view;
    LinearLayout views;
    TextView title, message;

    int randomAnim = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        toastId = getIntent().getLongExtra(TOAST_ID,0l);
        // The extra defaults to 0 when it is absent. Both that case and an id with no stored
        // message end the activity before any layout is set.
        if(toastId==0){
            finish();
            return;
        }
        toastMessage = messages.get(toastId);
        if (toastMessage == null) {
            finish();
            return;
        }
        Log.d(TAG, "onCreate: "+toastId);
        randomAnim();

        if (toastMessage.isTransparent())
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setTheme(android.R.style.Theme_Holo_Light_Panel);
        setContentView(R.layout.activity_toast);

        main_view = findViewById(R.id.main_view);
        views = findViewById(R.id.views);
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);

        // reads the display size (not used further)
        Point mMetrics = new Point();
        getWindowManager().getDefaultDisplay().getSize(mMetrics);

        // TOP and BOTTOM offset the window 200 pixels from that edge, and CENTER uses no offset. A
        // message whose gravity was never set matches no branch and keeps the window's defaults.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        if (toastMessage.getGravity() == ToastGravity.TOP) {
            wmlp.y = 200;
            wmlp.gravity = Gravity.TOP;
        }else if (toastMessage.getGravity() == ToastGravity.CENTER) {
            wmlp.gravity = Gravity.CENTER;
        } else if (toastMessage.getGravity() == ToastGravity.BOTTOM) {
            wmlp.y = 200;
            wmlp.gravity = Gravity.BOTTOM;
        }


        if (toastMessage.getTitle() != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(toastMessage.getTitle());
        }

        if (toastMessage.getMessage() != null) {
            message.setVisibility(View.VISIBLE);
            message.setText(toastMessage.getMessage());
        }

        // Views are added as given; onDestroy takes them back, so the message can show again.
        for (int i = 0; i < toastMessage.getViews().size(); i++) {
            // A view that still has a parent makes addView throw, so a view can be in only one
            // shown toast at a time.
            views.addView(toastMessage.getViews().get(i));
        }


        // ToastMessage keeps the duration between 500 and 10000 ms, with 5000 by default, so this
        // branch always runs and the activity closes itself after that delay.
        if (toastMessage.getDurationMillis() > 0) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, toastMessage.getDurationMillis());
        }

        // Registering here lets ToastMessage.dismiss reach this activity by id.
        addActivity(toastId,    this);


    }
    
    private void randomAnim(){
        if (randomAnim==-1){
            // nextInt(4) gives a value from 0 to 3, one for each animation pair below. Keeping the
            // choice lets finish reuse the same pair for closing that was used for opening.
            randomAnim=new Random().nextInt(4);
        }

        if(randomAnim==0)
            overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
        else if(randomAnim==1)
            overridePendingTransition(R.anim.top_in, R.anim.top_out);
        else if(randomAnim==2)
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        else if(randomAnim==3)
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        randomAnim();
        Log.d(TAG, "finish: "+toastId);
        // Removing both entries drops the message and activity references, so later dismiss calls
        // on the message do nothing.
        messages.remove(toastId);
        toastActivities.remove(toastId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // views is null when onCreate ended early without a layout.
        if (views != null) views.removeAllViews();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onBackPressed() {

    }

    public static void addMessage(Long id, ToastMessage message){
        messages.put(id,message);
    }
    public static void addActivity(Long id, ToastActivity activity){
        toastActivities.put(id,activity);
    }
    public static ToastActivity getToastActivity(Long id){
        return toastActivities.get(id);
    }
}
