/*
 * A dialog that lets the signed-in user edit their own profile: name, user name, gender, country,
 * language, birthday and picture. onCreateView binds the views and wires each control to change
 * the user held by Session and then call save(). show() fills the form from Session.getUser().
 * save() checks the user name, adds every field to the shared request field, which may already
 * hold a chosen image file, and posts it. On the answer it starts a fresh request, stores the
 * returned user in Session and redraws the form through show(). Picking a picture first needs the
 * storage permissions; once they are granted, icon() runs again.
 */
package com.welvevan.videochat.fragments;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.ManraApi;
import com.telnenor.api.manra.PermissionChecker;
import com.telnenor.api.media.GetMedia;
import com.telnenor.api.media.Media;
import com.telnenor.api.media.MediaType;
import com.telnenor.api.media.SelectedMedia;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.LanguageSync;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.TypeHelper;
import com.welvevan.videochat.classes.User;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserEditFragment extends DialogFragment {
    public static final String TAG = "UserEditFragment";

    /**
     * Any fragment already registered under TAG is removed in the same transaction that shows the
     * new one, so a second call replaces the open dialog instead of stacking another.
     * addToBackStack lets the back key close it.
     */
    public static void newDialog(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        UserEditFragment newFragment = UserEditFragment.newInstance();
        newFragment.show(ft, TAG);
    }

    /**
     * icon() checks these before it opens the media picker and asks for any that are missing.
     */
    private final String[] mediaPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    ImageView image;
    TextInputEditText edit_name;
    TextInputEditText edit_user_name;
    TextView birthday;
    ImageView man;
    ImageView woman;
    FloatingActionButton add_icon;
    Button edit_birthday;
    ImageView country_icon;
    ImageView language_icon;
    TextView country;
    TextView language;
    FloatingActionButton save_user_name;
    FloatingActionButton save_name;

    /**
     * The birthday sent by save(), as day/month/year. It stays null when the user has no birthday,
     * and show() resets it after every answer.
     */
    String birthdayText = null;
    /**
     * Shared by every save until an answer arrives. An image file added in icon() stays in it, so
     * it goes out with the next post, even one started by another control.
     */
    Request<User> request = new Request<>();

    public static UserEditFragment newInstance() {
        UserEditFragment fragment = new UserEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // setStyle must run here in onCreate, before the dialog is created, or the title bar and
        // theme are not applied.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Sized in onResume, when the dialog window exists, to the screen divided by 1.2 on each
        // side: a 1080x1920 screen gives a 900x1600 dialog.
        double width = (point.x) / 1.2;
        double height = (point.y) / 1.2;
        getDialog().getWindow().setLayout((int) width, (int) height);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        Session.getUser().readyForStream(true);
        image = view.findViewById(R.id.image);
        edit_name = view.findViewById(R.id.edit_name);
        edit_user_name = view.findViewById(R.id.edit_user_name);
        birthday = view.findViewById(R.id.birthday);
        man = view.findViewById(R.id.man);
        woman = view.findViewById(R.id.woman);
        add_icon = view.findViewById(R.id.add_icon);
        edit_birthday = view.findViewById(R.id.edit_birthday);
        country_icon = view.findViewById(R.id.country_icon);
        language_icon = view.findViewById(R.id.language_icon);
        country = view.findViewById(R.id.country);
        language = view.findViewById(R.id.language);
        save_user_name = view.findViewById(R.id.save_user_name);
        save_name = view.findViewById(R.id.save_name);
        // Both save buttons run the same save(), which always sends every field, not only the one
        // beside the button.
        save_user_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        save_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon();
            }
        });
        add_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon();
            }
        });
        woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session user is changed first, because setGender() and save() both read the
                // gender from Session.
                Session.getUser().setGender(TypeHelper.WOMAN);
                setGender();
                save();
            }
        });
        man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.getUser().setGender(TypeHelper.MAN);
                setGender();
                save();
            }
        });
        country_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is false here and true for the language picker. Only the
                // first selected item is used. An empty selection keeps the old country but still
                // saves.
                CountryLanguageFragment.newDialog(getFragmentManager(), false, false, new CountryLanguageFragment.SelectItem() {
                    @Override
                    public void onSelect(List<String> items) {
                        if (items.size() > 0) {
                            Session.getUser().setCountry(items.get(0));
                        }
                        setCountryLanguage();
                        save();
                    }
                });
            }
        });

        language_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryLanguageFragment.newDialog(getFragmentManager(), true, false, new CountryLanguageFragment.SelectItem() {
                    @Override
                    public void onSelect(List<String> items) {
                        if (items.size() > 0) {
                            Session.getUser().setLanguage(items.get(0));
                        }
                        setCountryLanguage();
                        save();
                    }
                });
            }
        });
        show();
        return view;
    }

    private void setGender() {
        // Both backgrounds are cleared before one is marked, so the old choice never stays
        // highlighted. A gender that is neither constant leaves both unmarked.
        woman.setBackgroundColor(getResources().getColor(R.color.transparent));
        man.setBackgroundColor(getResources().getColor(R.color.transparent));
        if (Session.getUser().getGender() == TypeHelper.WOMAN) {
            woman.setBackground(getResources().getDrawable(R.drawable.checked));
        } else if (Session.getUser().getGender() == TypeHelper.MAN) {
            man.setBackground(getResources().getDrawable(R.drawable.checked));
        }
    }

    private void setCountryLanguage() {
        // A code that CountrySync does not know, including none, shows the prompt string instead;
        // the same holds for the language below.
        String c = CountrySync.get(Session.getUser().getCountry());
        if (c == null) {
            c = getString(R.string.select_your_country);
        }
        country.setText(c);
        String l = LanguageSync.get(Session.getUser().getLanguage());
        if (l == null) {
            l = getString(R.string.select_your_language);
        }
        language.setText(l);

        // The flag is loaded only when a country code is set. A failed load falls back to the
        // generic country drawable.
        if (Session.getUser().getCountry() != null) {
            Glide.with(getContext())
                    .load(CountrySync.getFlag(Session.getUser().getCountry()))
                    .error(R.drawable.country)
                    .placeholder(R.drawable.country)
                    .into(country_icon);
        } else {
            country_icon.setImageResource(R.drawable.country);
        }
    }


    private void checkMediaPermissions() {
        ((MainActivity) getActivity()).checkPermissions(mediaPermissions, new PermissionChecker.VerifyPermissionsCallback() {
            // After every permission is granted, icon() runs again and now passes its check. A
            // denial does nothing, so the picker does not open.
            @Override
            public void onPermissionAllGranted() {
                icon();
            }
            @Override
            public void onPermissionDeny(String[] permissions) {

            }
        });
    }

    private void icon() {
        if (!PermissionChecker.hasPermissions(getContext(), mediaPermissions)) {
            checkMediaPermissions();
        } else {
            // Only onMedia is handled. The chosen file is added under "image" to the shared
            // request and saved at once. A null result does nothing.
            GetMedia.newInstance(getContext(),
                    getFragmentManager(),
                    getString(R.string.profile_picture))
                    .show(getString(R.string.save),
                            getString(R.string.cancel),
                            MediaType.ALL_IMAGE,
                            false,
                            1,
                            3,
                            new SelectedMedia() {
                                @Override
                                public void onMedia(Media media) {
                                    if (media != null) {
                                        request.addFile("image", media.getPath());
                                        save();
                                    }
                                }

                                @Override
                                public void onMediaList(List<Media> mediaList) {

                                }
                            });
        }
    }

    private void show() {
        // Reset so that, once an answer arrives, the value comes from the stored birthday rather
        // than from the last date picked.
        birthdayText = null;
        edit_name.setText(Session.getUser().getName());
        // The user name can be typed only while the account has none. Once set, the field is
        // disabled and save() no longer sends it.
        if (Session.getUser().getUserName() == null) {
            edit_user_name.setText("");
            edit_user_name.setEnabled(true);
        } else {
            edit_user_name.setEnabled(false);
            edit_user_name.setText(Session.getUser().getUserName());
        }
        setGender();
        setCountryLanguage();

        final Calendar calendar = Calendar.getInstance();

        // A birthday of 0 means none is stored.
        if (Session.getUser().getBirthday() != 0) {
            // The birthday is kept in seconds, and appending "000" turns it into milliseconds:
            // 1000 becomes "1000000". Calendar months start at 0, so one is added before display.
            calendar.setTimeInMillis(Long.parseLong(Session.getUser().getBirthday() + "000"));
            birthdayText = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
        }
        if (birthdayText == null) {
            edit_birthday.setText(getString(R.string.add_your_birthday));
            birthday.setText("");
            birthday.setVisibility(View.GONE);
        } else {
            edit_birthday.setText(getString(R.string.edit_your_birthday));
            birthday.setText(birthdayText);
            birthday.setVisibility(View.VISIBLE);
        }

        // The picker opens on the stored birthday. With none, it opens on today, since the
        // calendar was created from the current time.
        edit_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DAY_OF_MONTH));
                DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // The chosen date only replaces the text field; save() then posts it, and
                        // the answer redraws the form.
                        birthdayText = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;
                        Log.d(TAG, "onDateSet: " + birthdayText);
                        save();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The window background is set inside a try so that a failure here only logs and
                // the picker still opens.
                try {
                    mDatePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The latest date the picker allows is today minus 14 years and one more day, so
                // any selectable date is at least 14 years and a day back.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR, -14);
                c.add(Calendar.DATE, -1);
                Date d = c.getTime();

                mDatePicker.getDatePicker().setMaxDate(d.getTime());
                mDatePicker.show();

            }
        });
        if (Session.getUser().getMiddleIcon() == null) {
            image.setImageResource(R.drawable.user_icon);
        } else {
            Glide.with(getContext())
                    .load(Session.getUser().getMiddleIcon())
                    .centerCrop()
                    .placeholder(R.drawable.user_icon)
                    .error(R.drawable.user_icon)
                    .apply(RequestOptions.circleCropTransform())
                    .into(image);
        }
    }

    private void save() {
        // Clears the error from the last attempt, so only a problem found now stays shown.
        edit_user_name.setError(null);
        // The length check runs only for an editable, non-empty field. Three characters are
        // rejected, four to ten are accepted and eleven are rejected. An empty field sends no user
        // name at all. A rejected name returns before anything is posted, and the pending request
        // is kept.
        if (edit_user_name.isEnabled()
                && edit_user_name.getText().toString().length() > 0) {
            if (edit_user_name.getText().toString().length() < 4
                    || edit_user_name.getText().toString().length() > 10) {
                edit_user_name.setError(getString(R.string.invalid_user_name_1));
                return;
            } else {
                request.addParam("user_name", edit_user_name.getText().toString());
            }
        }
        // These fields go with every save, whichever control started it.
        request.addParam("name", edit_name.getText().toString());
        request.addParam("birthday", birthdayText);
        request.addParam("gender", Session.getUser().getGender());
        request.addParam("language", Session.getUser().getLanguage());
        request.addParam("country", Session.getUser().getCountry());

        request.listener(User.class, new Listener<User>() {
            @Override
            public void onData(User data) {
                // A new request is made as soon as any answer arrives, so the image file and
                // parameters from this save are not sent again.
                request = new Request<>();
                edit_user_name.setError(null);
                // A dialog closed before the answer shows no error and no form, but its user is
                // still kept.
                if (data.getErrors() != null && isAdded()) {
                    // Only the "invalid_user_name_2" code is shown, on the user name field; the
                    // loop ignores any other code.
                    for (int i = 0; i < data.getErrors().size(); i++) {
                        if (data.getErrors().get(i).equals("invalid_user_name_2")) {
                            edit_user_name.setError(getString(R.string.invalid_user_name_2));
                        }
                    }
                }
                data.setErrors(null);
                // A returned user with a birthday and an age under 14 gets an error message and is
                // logged out, and the app is ended 2000 ms later.
                if (data != null && !String.valueOf(data.getBirthday()).equals("0") && data.getAge() < 14) {
                    ManraApi.errorMessage(R.string.min_age);
                    Session.logout();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Session.getMainActivity().killApp();
                        }
                    }, 2000);
                }
                // The returned user replaces the session user even when the dialog has closed. The
                // form is redrawn only while the fragment is still attached.
                Session.setUser(data);
                if (data != null && isAdded()) {
                    show();
                }
            }
        });
        request.post("https://api.backend.example/api/newToken");
    }
}
