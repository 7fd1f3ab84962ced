/*
 * Lets the user pick an age range between 18 and 65. newDialog swaps out any dialog already under
 * TAG and attaches the callback. onCreateView seeds both pickers from the session user's age, then
 * from the saved filter range. maxEdit keeps the max picker's lower bound equal to the min
 * picker's value, and onDismiss delivers the pair. Setting values in code fires no change
 * listener, so every seeding step calls maxEdit itself.
 */
package com.welvevan.videochat.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;

/**
 * Dialog with two pickers for a minimum and maximum age. The pair is reported to selectedAge
 * whenever the user dismisses the dialog.
 */
public class AgePickerFragment extends DialogFragment {

    public static final String TAG = "AgePickerFragment";

    /**
     * Set only by newDialog, never stored in the arguments Bundle.
     */
    SelectedAge selectedAge;

    NumberPicker min, max;
    Button save;

    /**
     * Removing the old fragment and showing the new one share one transaction, so at most one age
     * dialog stays attached; the back-stack entry lets Back undo it.
     */
    public static void newDialog(FragmentManager fragmentManager, SelectedAge selectedAge) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AgePickerFragment dialogFragment = newInstance();
        dialogFragment.selectedAge = selectedAge;
        dialogFragment.show(ft, TAG);
    }

    public static AgePickerFragment newInstance() {
        AgePickerFragment fragment = new AgePickerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AgePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sized on every resume, once the dialog window exists: a 1080 by 1920 screen gives a 900
        // by 960 window.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        getDialog().getWindow().setLayout((int) (width / 1.2), height / 2);
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_age_picker, container, false);
        min = view.findViewById(R.id.min);
        max = view.findViewById(R.id.max);
        save = view.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgePickerFragment.this.dismiss();
            }
        });

        // Both pickers sit at their lowest value, 18, until seeded; wrapping lets the wheel roll
        // from 65 back to the floor.
        min.setMinValue(18);
        min.setMaxValue(65);
        min.setWrapSelectorWheel(true);
        min.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "onValueChange: min " + oldVal + " " + newVal);
                // Keeps max's floor in step with min. Raising min above max's value drags max up
                // to it, while lowering min leaves max unchanged.
                maxEdit();
            }
        });

        max.setMinValue(18);
        max.setMaxValue(65);
        max.setWrapSelectorWheel(true);
        // An age under 18 leaves both pickers at 18.
        if (Session.getUser().getAge() >= 18) {
            min.setValue(Session.getUser().getAge());
            max.setValue(Session.getUser().getAge());
        }
        // Applies the seeded minimum to max's range: age 30 restricts max to 30 through 65.
        maxEdit();
        max.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "onValueChange: max " + oldVal + " " + newVal);
            }
        });

        // A saved filter range overrides the age defaults, but only when both ends are set. max's
        // lower bound follows the saved minimum before the saved maximum is set.
        if (Session.getUser().getfAgeMin() != null && Session.getUser().getfAgeMax() != null) {
            min.setValue(Session.getUser().getfAgeMin());
            maxEdit();
            max.setValue(Session.getUser().getfAgeMax());
        }


        return view;
    }

    /**
     * NumberPicker raises its value to a new minimum. So if min shows 40 and max shows 35, max
     * becomes 40 with range 40 to 65, and at min 65 max has a single choice.
     */
    private void maxEdit() {
        int minV = min.getValue();
        max.setMinValue(minV);
        max.setMaxValue(65);
        max.setWrapSelectorWheel(true);
    }


    /**
     * Package-private, so only classes in this package can supply the callback.
     */
    interface SelectedAge {
        void onAge(int min, int max);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for Save and for any other dismissal, so the caller receives the last values. A
        // dialog closed by its screen's end, or recreated by the system without a caller, reports
        // nothing.
        if (selectedAge != null && isAdded())
            selectedAge.onAge(min.getValue(), max.getValue());
    }
}
