/*
 * Drives the library's login screen and form dialog on a Host, against a recording server that is
 * started for each test and closed after it. Each scenario fills fields, taps a button, then calls
 * idleUntil on a view or on the finished flag set by the result callback. It then reads the
 * server's last hit to check the method, path and posted parameters. The finished and reply fields
 * are the only way results get from the callbacks to the assertions. finished is set to null
 * before each later wait on it.
 */
package com.telnenor.api;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnenor.api.fragments.form.CreateForm;
import com.telnenor.api.fragments.form.SpinnerItem;
import com.telnenor.api.login.CreateLogin;
import com.telnenor.api.login.LoginFragment;
import com.telnenor.api.request.RequestConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import static com.welvevan.videochat.AppHost.grant;
import static com.welvevan.videochat.AppHost.idle;
import static com.welvevan.videochat.AppHost.idleUntil;
import static com.welvevan.videochat.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** L3 login screen and L4 form dialog, posting to the test's server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
    private RequestCacheTest.Server server;
    private HostUtilTest.Host host;
    /**
     * Null until the finish callback runs, which is what the waits below check.
     */
    private Boolean finished;
    private RequestCacheTest.Reply reply;

    @Before
    public void start() throws IOException {
        // A new server and host per test, so hits and fragments never carry over.
        server = new RequestCacheTest.Server();
        host = HostUtilTest.host();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Returns a mutable HashMap holding one entry.
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** Fills the fields (id, text, ...) of the tab and taps its button. */
    private static void submit(Fragment tab, int button, Object... fields) {
        // The arguments alternate view id and text. Fields not listed keep their earlier text,
        // which the later steps rely on to correct one field at a time.
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) tab.getView().findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        tab.getView().findViewById(button).performClick();
    }

    @Test
    public void loginAndRegisterShowTheFirstWrongFieldOrPostToTheirUrl() {
        CreateLogin login = new CreateLogin(host);
        // Arguments in order: login URL, register URL, the two tab titles, method, extra params
        // sent with both forms, finish callback, reply type and reply callback.
        login.set(server.url("/login"), server.url("/register"), "Log in", "Sign up", RequestConfig.POST,
                params("app", "vc"), f -> finished = f, RequestCacheTest.Reply.class, r -> reply = (RequestCacheTest.Reply) r);
        LoginFragment screen = login.getLoginFragment();
        host.setFragment(screen);
        // Waits until the screen and both child pages have views, since the fields are reached
        // through those views.
        idleUntil("tabs", () -> screen.getView() != null && screen.getChildFragmentManager().getFragments().size() == 2
                && screen.getChildFragmentManager().getFragments().get(1).getView() != null);
        TabLayout tabs = screen.getView().findViewById(R.id.tab_layout);
        assertEquals("Log in", tabs.getTabAt(0).getText().toString());
        assertEquals("Sign up", tabs.getTabAt(1).getText().toString());
        List<Fragment> pages = screen.getChildFragmentManager().getFragments();
        // The child fragment order is not assumed; the sign-in page is picked by its type.
        Fragment signIn = pages.get(0) instanceof LoginFragment.EmailLoginFragment ? pages.get(0) : pages.get(1);
        Fragment signUp = pages.get(0) == signIn ? pages.get(1) : pages.get(0);

        submit(signIn, R.id.login, R.id.email, "ann@", R.id.password, "secret1");
        assertEquals(host.getString(R.string.email_address_invalid), toast());
        // A 5-character password is rejected while "secret1" passes, and a toast names the first
        // wrong field only.
        submit(signIn, R.id.login, R.id.email, "ann@mail.com", R.id.password, "12345");
        assertEquals(host.getString(R.string.password_invalid), toast());
        submit(signUp, R.id.register, R.id.email, "bob@mail", R.id.name, "Bob", R.id.password, "secret1", R.id.password_again, "secret1");
        assertEquals(host.getString(R.string.email_address_invalid), toast());
        // The passwords still hold "secret1" from the line before, so the one-letter name is the
        // first wrong field.
        submit(signUp, R.id.register, R.id.email, "bob@mail.com", R.id.name, "B");
        assertEquals(host.getString(R.string.name_invalid), toast());
        submit(signUp, R.id.register, R.id.name, "Bob", R.id.password, "12345", R.id.password_again, "12345");
        assertEquals(host.getString(R.string.password_invalid), toast());
        submit(signUp, R.id.register, R.id.password, "secret1", R.id.password_again, "secret2");
        assertEquals(host.getString(R.string.passrowd_again_error), toast());
        idle(200);
        // None of the rejected submits reached the server.
        assertEquals(0, server.hits.size());

        // Only the password changes; the valid email from earlier stays in place.
        submit(signIn, R.id.login, R.id.password, "secret1");
        idleUntil("login", () -> finished != null);
        assertTrue(finished);
        assertEquals("ann", reply.name);
        RequestCacheTest.Server.Hit hit = server.last();
        assertEquals("POST /login", hit.method + " " + hit.uri.getPath());
        assertEquals("ann@mail.com", hit.param("email"));
        assertEquals("secret1", hit.param("password"));
        assertEquals("vc", hit.param("app"));

        finished = null;
        // A 409 answer makes the finish callback report false.
        server.status = 409;
        submit(signUp, R.id.register, R.id.password_again, "secret1");
        idleUntil("register", () -> finished != null);
        assertFalse(finished);
        hit = server.last();
        assertEquals("POST /register", hit.method + " " + hit.uri.getPath());
        assertEquals("bob@mail.com", hit.param("email"));
        assertEquals("Bob", hit.param("name"));
        assertEquals("secret1", hit.param("password"));
        // The repeat password is only checked locally and is not posted.
        assertNull(hit.param("password_again"));

        // Back from the next screen: the new view holds the two tabs again.
        host.setFragment(new Fragment());
        host.getSupportFragmentManager().executePendingTransactions();
        host.onBackPressed();
        // Coming back rebuilds the view, and it holds exactly two tabs again, neither duplicated
        // nor lost.
        assertEquals(2, ((TabLayout) screen.getView().findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void formSendsItsFieldsWithTheParamsOnSaveAndNothingOnCancel() throws IOException {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaToastTest.gallery("portrait.jpg", 5, "landscape.png", 9);
        CreateForm form = CreateForm.newInstance(host, host.getSupportFragmentManager(), "Profile");
        form.addEditText("name", "Name", "Ann");
        // "[0-9]+" rejects any append that would break the pattern as a whole. "5b" is dropped
        // entirely, not just its letter, leaving "42".
        form.addEditText("age", "Age", null, "[0-9]+");
        form.addTextView("id", "Id", "u7");
        form.addSpinner("gender", "Gender", List.of(new SpinnerItem("m", "Man"), new SpinnerItem("w", "Woman")), "w", false);
        form.addImageView("photo", "Photo", null);
        form.show(server.url("/profile"), params("token", "t1"), RequestConfig.POST, "Save", "Cancel",
                f -> finished = f, RequestCacheTest.Reply.class, r -> reply = (RequestCacheTest.Reply) r);
        idleUntil("form", () -> MediaToastTest.dialog(host, "dialog_form") != null
                && MediaToastTest.dialog(host, "dialog_form").getView() != null);
        DialogFragment dialog = MediaToastTest.dialog(host, "dialog_form");
        View view = dialog.getView();
        assertEquals("Profile", String.valueOf(((TextView) dialog.getDialog().findViewById(android.R.id.title)).getText()));
        EditText age = ((TextInputLayout) view.findViewWithTag("age")).getEditText();
        age.append("4");
        age.append("x");
        age.append("2");
        age.append("5b");
        assertEquals("42", age.getText().toString());
        // A text view field is shown as a disabled edit text, and a spinner added with false is
        // disabled.
        assertFalse(((TextInputLayout) view.findViewWithTag("id")).getEditText().isEnabled());
        assertFalse(((ViewGroup) view.findViewWithTag("spinner_layout_gender")).getChildAt(1).isEnabled());

        // The image field opens the picker for one image: the last tap is the pick.
        ((ViewGroup) view.findViewWithTag("image_layout_photo")).getChildAt(1).performClick();
        idleUntil("picker", () -> dialog.getChildFragmentManager().findFragmentByTag("dialog_media") != null
                && dialog.getChildFragmentManager().findFragmentByTag("dialog_media").getView() != null);
        View picker = dialog.getChildFragmentManager().findFragmentByTag("dialog_media").getView();
        RecyclerView list = picker.findViewById(R.id.galery_items);
        idleUntil("images", () -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        // The picker keeps one image, so the second tap replaces the first and landscape.png is
        // the one sent.
        list.getChildAt(1).performClick();
        picker.findViewById(R.id.save).performClick();

        view.findViewById(R.id.save).performClick();
        // Save hides itself while the request is out, so it cannot be sent twice.
        assertEquals(View.GONE, view.findViewById(R.id.save).getVisibility());
        idleUntil("saved", () -> finished != null);
        assertTrue(finished);
        assertEquals("ann", reply.name);
        RequestCacheTest.Server.Hit hit = server.last();
        assertEquals("POST /profile", hit.method + " " + hit.uri.getPath());
        assertEquals("Ann", hit.param("name"));
        assertEquals("42", hit.param("age"));
        assertEquals("u7", hit.param("id"));
        assertEquals("w", hit.param("gender"));
        assertEquals("t1", hit.param("token"));
        // The picked image is posted as its content, not as its file name.
        assertEquals("data of landscape.png", hit.param("photo"));
        idleUntil("closed", () -> MediaToastTest.dialog(host, "dialog_form") == null);

        CreateForm other = CreateForm.newInstance(host, host.getSupportFragmentManager());
        other.addEditText("name", "Name", "Bob");
        // Null params and null callbacks are accepted without error.
        other.show(server.url("/profile"), null, RequestConfig.POST, "Save", "Cancel", null, RequestCacheTest.Reply.class, null);
        idleUntil("form", () -> MediaToastTest.dialog(host, "dialog_form") != null
                && MediaToastTest.dialog(host, "dialog_form").getView() != null);
        MediaToastTest.dialog(host, "dialog_form").getView().findViewById(R.id.cancel).performClick();
        idleUntil("closed", () -> MediaToastTest.dialog(host, "dialog_form") == null);
        idle(200);
        // Cancel sent nothing: the only hit is still the earlier save.
        assertEquals(1, server.hits.size());

        // Shown again, back right after save: the answer comes when the dialog is gone.
        finished = null;
        // Zero permits make the server hold its answer until release. The dialog is therefore gone
        // before the reply, and the callback still fires after that.
        server.hold = new Semaphore(0);
        other.show(server.url("/profile"), null, RequestConfig.POST, "Save", "Cancel", f -> finished = f, RequestCacheTest.Reply.class, null);
        idleUntil("form", () -> MediaToastTest.dialog(host, "dialog_form") != null
                && MediaToastTest.dialog(host, "dialog_form").getView() != null);
        MediaToastTest.dialog(host, "dialog_form").getView().findViewById(R.id.save).performClick();
        MediaToastTest.dialog(host, "dialog_form").getDialog().onBackPressed();
        idleUntil("closed", () -> MediaToastTest.dialog(host, "dialog_form") == null);
        server.hold.release();
        idleUntil("saved", () -> finished != null);
        assertTrue(finished);
        assertEquals("Bob", server.last().param("name"));
    }
}
