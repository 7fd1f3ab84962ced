/*
 * Shows a two-tab login screen: onCreateView finds the views, and show() fills a ViewPager with an
 * email-login page and a register page whose tabs stay in step with a TabLayout. Each form checks
 * its fields and then sends them through one static Request that setListener creates, using the
 * static URL, request config and finish listener. Because that state is static, every instance
 * shares it, and the setters must run before a form is submitted. The nested forms report the
 * outcome only through the stored FinishListener.
 */
package com.telnenor.api.login;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telnenor.api.ManraApi;
import com.telnenor.api.ManraHelper;
import com.telnenor.api.R;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginFragment extends Fragment {

    public static final String TAG = "LoginFragment";
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Drawable resource ids; 0 means none, so show() leaves the icon and background views
     * untouched.
     */
    private int backgroundImage = 0;
    private int showIcon = 0;
    private ImageView icon;
    private ImageView background;
    Context context;

    /**
     * Attaches an empty Bundle so getArguments() returns non-null; nothing is read from it.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The icon, background and title setters must be called before this runs, because show()
        // reads them here; later calls do not change a view already built.
        View view = inflater.inflate(R.layout.api_login, container, false);

        tabLayout = view.findViewById(R.id.tab_layout);
        icon = view.findViewById(R.id.icon);

        mViewPager = view.findViewById(R.id.container);
        background = view.findViewById(R.id.background);

        show();
        return view;
    }
    public void setBackground(int backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setShowIcon(int showIcon) {
        this.showIcon = showIcon;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public void setRegisterTitle(String registerTitle) {
        this.registerTitle = registerTitle;
    }

    private void show() {

        if (showIcon != 0) {
            icon.setImageResource(showIcon);
        }

        if (backgroundImage != 0) {
            // Glide loads the drawable id to fill the background view and crops what overflows; it
            // uses getContext(), not the stored context field.
            Glide.with(getContext()).load(backgroundImage).centerCrop().into(background);

        }
        // Insertion order fixes tab order: position 0 is login, position 1 is register. A new
        // view starts the list again, so the tabs are not repeated.
        this.pages.clear();
        this.pages.add(new Page(loginTitle, EmailLoginFragment.newInstance()));
        this.pages.add(new Page(registerTitle,RegisterFragment.newInstance()));
        // The child fragment manager is used because the pages live inside this fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // These two listeners link both ways: swiping the pager selects the tab, and tapping a tab
        // moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        // setupWithViewPager rebuilds the tabs from the adapter and takes each tab label from
        // getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Pairs a tab label with the fragment shown for that tab.
     */
    private class Page {
        String title;
        Fragment fragment;

        public Page(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }

    }

    private List<Page> pages = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Both titles stay null until set() is called, and show() passes them to the pages as they
     * are.
     */
    String loginTitle = null;
    String registerTitle;

    /**
     * Serves pages by position straight from the pages list, so its count and order follow show():
     * position 0 is login and position 1 is register.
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
            return pages.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).title;
        }
    }


    /**
     * Email and password form; a click checks the fields and, only if both pass, posts them to the
     * static loginUrl.
     */
    public static class EmailLoginFragment extends Fragment {

        public static EmailLoginFragment newInstance() {
            Bundle args = new Bundle();
            EmailLoginFragment fragment = new EmailLoginFragment();
            fragment.setArguments(args);
            return fragment;
        }
        public EmailLoginFragment() {
        }
        EditText email;
        EditText password;
        Button login;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.api_email_login, container, false);
            email = rootView.findViewById(R.id.email);
            password = rootView.findViewById(R.id.password);
            login = rootView.findViewById(R.id.login);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks stop at the first failure and show only that message: a valid
                    // email with a five-character password reports password_invalid, while six or
                    // more characters pass.
                    boolean is = true;
                    {
                        if (!ManraHelper.isValidEmail(email.getText().toString())) {
                            ManraApi.errorMessage(getString(R.string.email_address_invalid));
                            is = false;
                        } else if (password.getText().toString().length() < 6) {
                            ManraApi.errorMessage(getString(R.string.password_invalid));
                            is = false;
                        }
                    }
                    if (is) {
                        login();
                    }
                }
            });
            return rootView;
        }

        private void login() {
            // Replaces the config that setListener gave the request with the static requestConfig,
            // which stays POST unless setRequestConfig was called.
            request.setRequestConfig(requestConfig);
            // Each click sets a new listener that reads the static finish listener when the
            // request ends, so the listener set last is the one told, and a null one is skipped.
            request.setFinishListener(new RequestHelper.FinishListener() {
                @Override
                public void onFinish(boolean is) {
                    if (getFinishListener() != null) {
                        getFinishListener().onFinish(is);
                    }
                }
            });
            // The request must already exist here, because setListener is the only place that
            // creates it.
            request.addParam("email", email.getText().toString());
            request.addParam("password", password.getText().toString());
            request.post(loginUrl);
        }
    }


    /**
     * Registration form with email, name, password and a repeated password; only if all checks
     * pass does a click send email, password and name to the static registerUrl.
     */
    public static class RegisterFragment extends Fragment {

        public static RegisterFragment newInstance() {
            Bundle args = new Bundle();
            RegisterFragment fragment = new RegisterFragment();
            fragment.setArguments(args);
            return fragment;
        }

        EditText email;
        EditText name;
        EditText password;
        EditText password_again;
        Button register;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.api_register, container, false);
            email = rootView.findViewById(R.id.email);
            name = rootView.findViewById(R.id.name);
            password = rootView.findViewById(R.id.password);
            password_again = rootView.findViewById(R.id.password_again);
            register = rootView.findViewById(R.id.register);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order matters: email, then a name of at least two characters, then a
                    // password of at least six, then an exact match with the repeat. For example,
                    // name "Al" with password "abcdef" repeated as "abcdeg" fails only on the last
                    // check.
                    boolean is = true;
                    {
                        if (!ManraHelper.isValidEmail(email.getText().toString())) {
                            ManraApi.errorMessage(getString(R.string.email_address_invalid));
                            is = false;
                        } else if (name.getText().toString().length() < 2) {
                            ManraApi.errorMessage(getString(R.string.name_invalid));
                            is = false;
                        } else if (password.getText().toString().length() < 6) {
                            ManraApi.errorMessage(getString(R.string.password_invalid));
                            is = false;
                        } else if (!(password.getText().toString().equals(password_again.getText().toString()))) {
                            ManraApi.errorMessage(getString(R.string.passrowd_again_error));
                            is = false;
                        }

                    }
                    if (is) {

                        register();
                    }
                }
            });

            return rootView;
        }

        private void register() {
            // Uses the same static request and config as login(), but passes the URL to
            // request.init instead of post.
            request.setRequestConfig(requestConfig);
            request.setFinishListener(new RequestHelper.FinishListener() {
                @Override
                public void onFinish(boolean is) {
                    if (getFinishListener() != null) {
                        getFinishListener().onFinish(is);
                    }
                }
            });
            request.addParam("email", email.getText().toString());
            request.addParam("password", password.getText().toString());
            request.addParam("name", name.getText().toString());
            request.init(registerUrl);
        }
    }


    /**
     * Writes a static field, so the listener is shared by every LoginFragment and by both forms.
     */
    public void setFinishListener(RequestHelper.FinishListener finishListener) {
        LoginFragment.finishListener = finishListener;
    }

    private static RequestHelper.FinishListener finishListener;

    private static RequestHelper.FinishListener getFinishListener() {
        return finishListener;
    }

    /**
     * Defaults to POST; only setRequestConfig changes it, and login() and register() apply it on
     * each submit.
     */
    private static RequestConfig requestConfig = RequestConfig.POST;

    public void setRequestConfig(RequestConfig requestConfig) {
        LoginFragment.requestConfig = requestConfig;
    }

    private static String loginUrl;

    private static String registerUrl;

    public void setRegisterUrl(String registerUrl) {
        LoginFragment.registerUrl = registerUrl;
    }

    public void setLoginUrl(String loginUrl) {
        LoginFragment.loginUrl = loginUrl;
    }

    /**
     * Null until setListener runs; both forms use this one object.
     */
    private static Request<Object> request = null;

    /**
     * Each call creates a new shared request, replacing any earlier one, and sets its response
     * class, listener, config and params; requestConfig overrides this config when a form submits.
     */
    public void setListener(Class responseClass,
                            Listener listener, RequestConfig requestConfig, Map<String, Object> params) {

        request = new Request<>();
        request.setRequestConfig(requestConfig);
        request.listener(responseClass,
                listener);
        request.addParams(params);
    }
}
