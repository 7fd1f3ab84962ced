/*
 * Shows a filter dialog over MainActivity that holds one of two child fragments, picked by a
 * boolean argument: a gender chooser, or an age, country and language chooser. Each child writes
 * every choice twice. It goes into the session user, which decides what shows as selected when a
 * dialog opens, and into five static strings of the outer class. When the dialog is dismissed it
 * gathers the non-null strings into a map and hands them to MainActivity.newToken. Because the
 * strings are static, values set in one dialog stay and are sent again from later dialogs of
 * either kind until they are overwritten.
 */
package com.welvevan.videochat.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnenor.api.ManraApi;
import com.welvevan.videochat.ConfigSync;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.CreditView;
import com.welvevan.videochat.LanguageSync;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.TypeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterFragment extends DialogFragment {

    private static final String TAG = "FilterFragment";
    /**
     * Argument key that newInstance writes and onCreate reads back to learn which child fragment
     * to show.
     */
    private static final String IS_GENDER ="\u0131s_gender";
    /**
     * Stays false when there are no arguments; true shows GenderFragment, false shows
     * OtherFilterFragment.
     */
    boolean isGender=false;
    private Button save;
    private Button remove_filter;
    private ImageView icon;
    private TextView title;
    /**
     * These filter values are shared by every instance and both nested fragments. Java null leaves
     * the key out of the map built in onDismiss, while the text "null" still sends the key with
     * that text, so the two mean different things.
     */
    private static String f_gender;
    private static String f_age_max;
    private static String f_age_min;
    private static String f_country;
    private static String f_language;
    /**
     * Read by position through SectionsPagerAdapter.
     */
    private List<Page> pages = new ArrayList<>();


    /**
     * Removes any dialog already shown under the same tag, so only one filter dialog exists at a
     * time. The back-stack entry lets Back pop it, and show(ft, tag) commits the transaction.
     */
    public static void newDialog(FragmentManager supportFragmentManager, boolean isGender) {
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        Fragment prev = supportFragmentManager.findFragmentByTag("filter_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        FilterFragment.newInstance(isGender).show(ft, "filter_fragment");
    }


    /**
     * Like the two age setters below, this uses String.valueOf(Object), which turns a null
     * argument into the text "null", so these three never store Java null; an int such as 25
     * becomes "25".
     */
    private static void setF_gender(Object o) {
        f_gender =String.valueOf(o);
    }
    public static void setF_age_min(Object o) {
        f_age_min =String.valueOf(o);
    }
    public static void setF_age_max(Object o) {
        f_age_max= String.valueOf(o);
    }

    /**
     * Unlike the Object setters, these two store Java null as given, which would leave the key out
     * of the submitted map.
     */
    public static void setF_language(String f_language) {
        FilterFragment.f_language = f_language;
    }

    public static void setF_country(String f_country) {
        FilterFragment.f_country = f_country;
    }

    /**
     * Runs on Save, on "remove filter" and on any other dismissal by the user alike, so the current
     * static values are submitted. A dialog closed by its screen's end submits nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // A key is added only when its static is non-null. For example, if the gender dialog is
        // the first one used after the process starts, the map holds just f_gender.
        Map<String, String> filterParams=new HashMap<>();
        if(FilterFragment.f_gender!=null)
            filterParams.put("f_gender", f_gender);
        if(FilterFragment.f_age_min!=null)
            filterParams.put("f_age_min", f_age_min);
        if(FilterFragment.f_age_max!=null)
            filterParams.put("f_age_max", f_age_max);
        if(FilterFragment.f_language!=null)
            filterParams.put("f_language", f_language);
        if(FilterFragment.f_country!=null)
            filterParams.put("f_country", f_country);

        // The cast requires MainActivity as the host. isAdded guards against calling into an
        // activity the fragment has already left.
        if(isAdded())
            ((MainActivity)getActivity()).newToken(filterParams);
        Log.d(TAG, "onDismiss: "+filterParams);
        super.onDismiss(dialog);
    }

    public FilterFragment() {
        // Required empty public constructor
    }

    public static FilterFragment newInstance(boolean is_gender) {

        // The flag goes through arguments rather than a field, so it survives when the framework
        // recreates the fragment with the empty constructor.
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_GENDER,is_gender);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isGender = getArguments().getBoolean(IS_GENDER);
        }
        // setStyle must run before the dialog is built, which is why it sits here: it gives no
        // title bar and a Holo light dialog theme.
        setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }


    @Override
    public void onResume() {
        super.onResume();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Resizes the window on every resume to a fraction of the display; a 1080x1920 display
        // gives 900 wide and 1476 high after truncation.
        int width = (int) (size.x / 1.2);
        int height = (int) (size.y / 1.3);
        getDialog().getWindow().setLayout(width, height);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_filter, container, false);
        save=view.findViewById(R.id.save);
        remove_filter=view.findViewById(R.id.remove_filter);
        icon=view.findViewById(R.id.icon);
        title=view.findViewById(R.id.title);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Clears every filter by setting the "null" text rather than Java null, so all five keys
        // still reach newToken. The session's filters are cleared too, so a dialog opened before
        // the server answers shows none and sends none again.
        remove_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setF_age_max("null");
                setF_age_min("null");
                setF_country("null");
                setF_gender("null");
                setF_language("null");
                Session.getUser().setfAgeMax(null);
                Session.getUser().setfAgeMin(null);
                Session.getUser().setFCountry(null);
                Session.getUser().setFGender(null);
                Session.getUser().setFLanguage(null);
                dismiss();
            }
        });

        // Exactly one child goes into filter_frame. Using the child fragment manager ties the
        // child's lifetime to this dialog.
        if(isGender){
            title.setText(getString(R.string.select_gender));
            icon.setImageResource(R.drawable.gender_all);
            getDialog().setTitle(getString(R.string.select_gender));
            Fragment selectGenderFragment = GenderFragment.newInstance();
            FragmentManager fm=getChildFragmentManager();
            FragmentTransaction ft=fm.beginTransaction();
            ft.replace(R.id.filter_frame, selectGenderFragment).commit();
        }else {
            title.setText(getString(R.string.other_filter));
            icon.setImageResource(R.drawable.country);
            Fragment selectOtherFilterFragment=OtherFilterFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.filter_frame,selectOtherFilterFragment).commit();
        }


        return view;
    }

    /**
     * Pairs a tab title with its fragment for SectionsPagerAdapter.
     */
    private class Page {
        String title;

        Fragment fragment;

        public Page(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    /**
     * Count, items and titles all follow the current contents of pages, so the adapter reflects
     * whatever that list holds when it is asked.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position).fragment;
        }

        @Override
        public int getCount() {
            return  pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }

    /**
     * Three tappable rows. Each writes its gender into both the static value and the session user,
     * then redraws the highlights.
     */
    public static class GenderFragment extends Fragment{

        LinearLayout only_woman,only_man,all_gender;

        CreditView only_woman_credit,only_man_credit;

        public static GenderFragment newInstance() {
            Bundle args = new Bundle();
            GenderFragment fragment = new GenderFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_select_gender, container, false);
            only_woman=view.findViewById(R.id.only_woman);
            only_man=view.findViewById(R.id.only_man);
            all_gender=view.findViewById(R.id.all_gender);

            only_woman_credit=view.findViewById(R.id.only_woman_credit);
            only_man_credit=view.findViewById(R.id.only_man_credit);

            // Both single-gender rows show the same config value read under filter_gender; the
            // all-genders row has no credit view.
            only_woman_credit.setCredit(ConfigSync.get("filter_gender",3));
            only_man_credit.setCredit(ConfigSync.get("filter_gender",3));

            only_woman.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // String.valueOf in the setter and here produce the same text, so setback can
                    // match the session value against TypeHelper.WOMAN.
                    setF_gender(TypeHelper.WOMAN);
                    Session.getUser().setFGender(String.valueOf(TypeHelper.WOMAN));
                    setback();

                }
            });
            only_man.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setF_gender(TypeHelper.MAN);
                    Session.getUser().setFGender(String.valueOf(TypeHelper.MAN));
                    setback();
                }
            });
            all_gender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing all stores the text "null" for submission but Java null in the
                    // session, and setback reads Java null as all genders.
                    setF_gender("null");
                    Session.getUser().setFGender(null);
                    setback();
                }
            });
            // Runs once the views exist, so the row matching the stored session choice is
            // highlighted when the dialog opens.
            setback();
            return view;
        }

        /**
         * Compares the session value with the text form of each gender. If it holds anything other
         * than null, WOMAN or MAN, no branch runs and the rows keep their current backgrounds.
         */
        public void setback(){
            if(Session.getUser().getFGender()==null){
                all_gender.setBackground(getResources().getDrawable(R.drawable.filter_checked));
                only_woman.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                only_man.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));

            }else if(Session.getUser().getFGender().equals(String.valueOf(TypeHelper.WOMAN))){
                only_woman.setBackground(getResources().getDrawable(R.drawable.filter_checked));
                all_gender.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                only_man.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));

            }else if(Session.getUser().getFGender().equals(String.valueOf(TypeHelper.MAN))){
                only_man.setBackground(getResources().getDrawable(R.drawable.filter_checked));
                only_woman.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                all_gender.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
            }
        }

    }

    /**
     * Holds three toggle rows, for age, country and language. Turning a row on opens a picker
     * whose callback stores the result; turning it off clears both the static value and the
     * session value.
     */
    public static class OtherFilterFragment extends Fragment{

        LinearLayout language_view,country_view,age_view;

        TextView age_filter, country_filter,language_filter,age_info,country_info,language_info;

        CreditView age_credit,country_credit,language_credit;

        /**
         * Whether each filter is on. The flags decide the highlight and, in setCLinfo, force the
         * matching static to "null" whenever a filter is off.
         */
        boolean b_age,b_country,b_language;

        public static OtherFilterFragment newInstance() {
            Bundle args = new Bundle();
            OtherFilterFragment fragment = new OtherFilterFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view=inflater.inflate(R.layout.fragment_other_filter,container,false);
            language_view=view.findViewById(R.id.language_view);
            country_view=view.findViewById(R.id.country_view);
            age_view=view.findViewById(R.id.age_view);

            age_filter=view.findViewById(R.id.age_filter);
            country_filter=view.findViewById(R.id.country_filter);
            language_filter=view.findViewById(R.id.language_filter);
            age_info=view.findViewById(R.id.age_info);
            country_info=view.findViewById(R.id.country_info);
            language_info=view.findViewById(R.id.language_info);


            age_credit=view.findViewById(R.id.age_credit);
            country_credit=view.findViewById(R.id.country_credit);
            language_credit=view.findViewById(R.id.language_credit);


            // Age counts as on only when both bounds are stored. Its statics are seeded from the
            // session, so an unchanged age filter is submitted again on dismiss.
            if(Session.getUser().getfAgeMin()!=null&&Session.getUser().getfAgeMax()!=null){
                b_age=true;
                setF_age_min(Session.getUser().getfAgeMin());
                setF_age_max(Session.getUser().getfAgeMax());
            }else {
                b_age=false;
            }

            age_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag flips before any picker answers, and the setCLinfo call at the end
                    // of this handler redraws at once. The picker callback redraws again with the
                    // chosen bounds; for example, 18 and 30 show as 18-30.
                    b_age=!b_age;
                    if(b_age==true){
                        AgePickerFragment.newDialog(getChildFragmentManager(), new AgePickerFragment.SelectedAge() {
                            @Override
                            public void onAge(int min_age, int max_age) {
                                setF_age_min(min_age);
                                setF_age_max(max_age);
                                Session.getUser().setfAgeMin(min_age);
                                Session.getUser().setfAgeMax(max_age);
                                setCLinfo();
                            }
                        });
                    }else {
                        setF_age_min("null");
                        setF_age_max("null");
                        Session.getUser().setfAgeMin(null);
                        Session.getUser().setfAgeMax(null);
                    }

                    setCLinfo();
                }
            });
            country_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    b_country=!b_country;
                    if(b_country==true){
                        CountryLanguageFragment.newDialog(getFragmentManager(), false, true, new CountryLanguageFragment.SelectItem() {
                            @Override
                            public void onSelect(List<String> list) {
                                Session.getUser().setFCountry(list);
                                // An empty selection stores "null" and turns the flag back off.
                                // Otherwise the list is sent as a JSON array; for example, codes a
                                // and b become ["a","b"].
                                setF_country(list.size()>0?ManraApi.getGson().toJson(list):"null");
                                b_country=list.size()>0;
                                setCLinfo();

                            }
                        });
                    }else {
                        setF_country("null");
                        Session.getUser().setFCountry(null);
                    }
                    setCLinfo();
                }
            });
            language_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    b_language=!b_language;
                    if(b_language==true){
                        CountryLanguageFragment.newDialog(getFragmentManager(), true, true, new CountryLanguageFragment.SelectItem() {
                            @Override
                            public void onSelect(List<String> list) {
                                Session.getUser().setFLanguage(list);
                                setF_language(list.size()>0?ManraApi.getGson().toJson(list):"null");
                                b_language=list.size()>0;
                                setCLinfo();
                            }
                        });
                    }else {
                        setF_language("null");
                        Session.getUser().setFLanguage(null);
                    }
                    setCLinfo();
                }
            });



            // Country and language are seeded after the listeners are set, which is harmless
            // because listeners only run on later taps. A stored but empty list leaves the filter
            // flagged on while its static holds the text "null".
            if(Session.getUser().getFCountry()==null){
                b_country=false;
            }else {
                b_country=true;
                if(Session.getUser().getFCountry().size()==0)
                    setF_country("null");
                else
                    setF_country(ManraApi.getGson().toJson(Session.getUser().getFCountry()));
            }




            if(Session.getUser().getFLanguage()==null){
                b_language=false;
            }else {
                b_language=true;
                if(Session.getUser().getFLanguage().size()==0)
                    setF_language("null");
                else
                    setF_language(ManraApi.getGson().toJson(Session.getUser().getFLanguage()));
            }



            setCLinfo();
            return view;
        }

        /**
         * Redraws all three rows from the flags and the session lists. For each flag that is off
         * it also resets the matching static to "null", so onDismiss sends that filter as cleared.
         */
        private void setCLinfo() {
            Log.d(TAG, "setCLinfo: "+b_age+" "+b_country+" "+b_language);
            int country_count,language_count;

            // The age label needs both session bounds; if either is missing, the row is still
            // highlighted but its label is blank.
            if(b_age) {
                    age_view.setBackground(getResources().getDrawable(R.drawable.filter_checked));
                if((Session.getUser().getfAgeMin() != null && Session.getUser().getfAgeMax() != null)){
                        age_info.setText(Session.getUser().getfAgeMin()+"-"+Session.getUser().getfAgeMax());
                    }else {
                        age_info.setText("");
                    }
            }else {
                age_view.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                age_info.setText("");
                setF_age_min("null");
                setF_age_max("null");
            }

            if(b_country) {
                country_view.setBackground(getResources().getDrawable(R.drawable.filter_checked));
            }else {
                country_view.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                setF_country("null");
            }

            if(b_language) {
                language_view.setBackground(getResources().getDrawable(R.drawable.filter_checked));
            }else {
                language_view.setBackground(getResources().getDrawable(R.drawable.filter_unchecked));
                setF_language("null");
            }


            // A missing list counts as zero. The counts fill the f_country and f_language format
            // strings, and they also decide below whether a name list is built.
            language_count= (Session.getUser().getFLanguage()!=null)?Session.getUser().getFLanguage().size():0;
            country_count= (Session.getUser().getFCountry()!=null)?Session.getUser().getFCountry().size():0;
            country_filter.setText(getString(R.string.f_country,String.valueOf(country_count)));
            language_filter.setText(getString(R.string.f_language,String.valueOf(language_count)));

            // Refreshed on every redraw from config, under one key per filter.
            country_credit.setCredit(ConfigSync.get("filter_country",0));
            language_credit.setCredit(ConfigSync.get("filter_language",0));
            age_credit.setCredit(ConfigSync.get("filter_age",3));



            if(country_count==0) {
                country_info.setText("");
            } else {
                country_info.setText("");
                // Turns each stored code into a display name followed by ", ", then cuts the last
                // two characters: names A and B give "A, B, " and then "A, B". The count is at
                // least one in this branch, so the text is always long enough to cut.
                for(int i=0; i<Session.getUser().getFCountry().size();i++){
                    country_info.append(CountrySync.get(Session.getUser().getFCountry().get(i))+", ");
                }

                country_info.setText(country_info.getText().toString().substring(0,country_info.getText().toString().length() -2));
            }

            if(language_count==0) {
                language_info.setText("");
            } else {
                language_info.setText("");
                // Builds the language names in the same way as the country names, so one language
                // L ends as "L".
                for(int i=0; i<Session.getUser().getFLanguage().size();i++){
                    language_info.append(LanguageSync.get(Session.getUser().getFLanguage().get(i))+", ");

                }
                language_info.setText(language_info.getText().toString().substring(0,language_info.getText().toString().length() -2));
            }


        }
    }

}
