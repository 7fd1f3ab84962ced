/*
 * Runs a one-to-one random video chat screen. It owns a WebRtcClient, reacts to its commands and
 * stream callbacks, and switches among first, searching and chat panels. onCreateView binds the
 * views and calls show(), whose renderer-ready callback runs init() to create the client and go
 * online. Swipes and server commands move a local status among OFFLINE, ONLINE, SEARCHING and
 * IN_CHAT, and setLocalStatus mirrors it into the activity's navigation bar. The stored Call is
 * read by likes, reports, gifts, follows and live messages; it is set on "new_call" and cleared
 * when a call ends. Two handlers time the flow: one blocks swiping away from a call that has just
 * started, the other schedules the next search after a call ends.
 */
package com.welvevan.videochat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.ManraApi;
import com.telnenor.api.extra.Extra;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestHelper;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.AppUrl;
import com.welvevan.videochat.ConfigSync;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.CreditHelper;
import com.welvevan.videochat.CreditView;
import com.welvevan.videochat.GiftSync;
import com.welvevan.videochat.LeaveListener;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.MusicIntentReceiver;
import com.welvevan.videochat.OnSwipeTouchListener;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.TypeHelper;
import com.welvevan.videochat.classes.Call;
import com.welvevan.videochat.classes.Follow;
import com.welvevan.videochat.classes.Gift;
import com.welvevan.videochat.classes.LiveMessage;

import fr.welralin.webrtcclient.MainHelper;
import fr.welralin.webrtcclient.PeerConnectionParameters;
import fr.welralin.webrtcclient.WebRtcClient;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the client's listener for commands and streams and as a GL renderer. Constants such as
 * ONLINE, WOMAN and AUTH_VIP_1 are used unqualified, so they come from the implemented interfaces.
 */
public class ChatFragment extends Fragment implements WebRtcClient.RtcListener, GLSurfaceView.Renderer, MainHelper, TypeHelper, AppUrl {

    String TAG = "ChatFragment";
    RelativeLayout main_view;
    RelativeLayout first_view;
    RelativeLayout searching_view;
    RelativeLayout chat_view;
    CreditView main_credit;
    RecyclerView gift_items;
    CardView gift_items_view;
    EditText message;
    LinearLayout messages;
    Button other_filtered;
    Button select_gender;
    ImageView show_gifts;
    ImageView report;
    ImageView like;
    ImageView swipe_icon;
    TextView user_extra;
    Button follow;
    ImageView settings;
    ImageView user_icon;
    TextView user_name;
    ImageView user_gender;
    ImageView user_country;
    ImageView user_type;
    ImageView send_message;
    private GLSurfaceView vsv;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Both renderers fill their box and crop any overflow rather than letterbox.
     */
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    RelativeLayout container;
    /**
     * Container size in pixels, read once in init() and passed to the client as the video size.
     */
    int viewX;
    int viewY;
    RelativeLayout normal_gift_item;
    RelativeLayout vip_gift_item;
    /**
     * Filled lazily by getAudioManager(), which resets speaker and mute only on that first fill.
     */
    AudioManager audioManager = null;
    /**
     * Id of the call last liked, as a string, so a second tap in the same call only shows a
     * notice.
     */
    private String likeChat = "";
    /**
     * Id of the call last reported, used the same way as likeChat.
     */
    private String reportChat = "";
    /**
     * Whether a finished call leads straight to a new search. setSearching sets it to true; a
     * backward swipe, the VIP prompt and a refused VIP gift set it to false.
     */
    boolean reSearching = true;
    /**
     * Non-null while the lock after a call starts is running. isNewSearching refuses swipes until
     * the delayed runnable sets this back to null.
     */
    Handler newSearchingHandler = null;
    /**
     * Posts the search that follows a call's end; a new call and setOnline() cancel it.
     */
    final Handler afterCallHandler = new Handler();
    /**
     * Set by the VIP dialog's positive button and read in its dismiss listener to choose between
     * buying and searching.
     */
    private boolean showSku = false;
    /**
     * Mirrors the status last applied through setLocalStatus; the swipe rules branch on it.
     */
    private int localStatus = OFFLINE;
    /**
     * Follows the client's server connection callbacks.
     */
    boolean isConnected = false;

    private static final int VIDEO_CALL_SENT = 666;
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    GL10 gl10;

    /**
     * VideoRendererGui boxes are in percent of the surface, so until a remote stream arrives the
     * local preview covers the whole view.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is start.
    private static final int LOCAL_X_CONNECTED = 3;
    private static final int LOCAL_Y_CONNECTED = 65;
    /**
     * A 25 by 25 percent box at x 3 and y 65, so it ends at 90 percent height in the lower left.
     */
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Non-null while the VIP prompt is open. showBuyingVip treats that as a block and returns
     * true.
     */
    Dialog authAdDialog;
    /**
     * Type of a VIP gift that sendGift refused. showBuyingVip opens its prompt for AUTH_VIP_1 and
     * then resets this to 0.
     */
    private int showAuthType = 0;

    /**
     * The three renderer callbacks only keep the latest GL10 handle; nothing is drawn here.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.d(TAG, "Renderer SurfaceChanged: ");
        this.gl10 = gl10;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.d(TAG, "Renderer onSurfaceCreated: ");
        this.gl10 = gl10;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        Log.d(TAG, "Renderer onDrawFrame: ");

        this.gl10 = gl10;
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private WebRtcClient client;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    /**
     * Binds every view field. It must run before any listener or view helper, since all of them
     * use these fields without null checks.
     */
    private void findView(View view) {
        Log.d(TAG, "findView: ");
        main_view = view.findViewById(R.id.main_view);
        first_view = view.findViewById(R.id.first_view);
        searching_view = view.findViewById(R.id.searching_view);
        chat_view = view.findViewById(R.id.chat_view);
        container = view.findViewById(R.id.container);

        vsv = view.findViewById(R.id.glview_call);

        select_gender = view.findViewById(R.id.select_gender);
        other_filtered = view.findViewById(R.id.other_filtered);
        gift_items_view = view.findViewById(R.id.gift_items_view);
        gift_items = view.findViewById(R.id.gift_items);
        normal_gift_item = view.findViewById(R.id.normal_gift_item);
        vip_gift_item = view.findViewById(R.id.vip_gift_item);
        user_icon = view.findViewById(R.id.user_icon);
        user_name = view.findViewById(R.id.user_name);
        user_extra = view.findViewById(R.id.user_extra);
        user_gender = view.findViewById(R.id.user_gender);
        user_country = view.findViewById(R.id.user_country);
        show_gifts = view.findViewById(R.id.show_gifts);
        report = view.findViewById(R.id.report);
        like = view.findViewById(R.id.like);
        follow = view.findViewById(R.id.follow);
        message = view.findViewById(R.id.message);
        messages = view.findViewById(R.id.messages);
        send_message = view.findViewById(R.id.send_message);
        user_type = view.findViewById(R.id.user_type);
        main_credit = view.findViewById(R.id.main_credit);
        swipe_icon = view.findViewById(R.id.swipe_icon);
        settings = view.findViewById(R.id.settings);
    }

    /**
     * The order matters: views are bound, listeners set, the video surface started by show(),
     * swiping wired, and every panel hidden. A profile form opens if the user is not yet ready to
     * stream.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        Log.d(TAG, "onCreateView: ");

        findView(view);


        // Tapping the credit badge opens the same credit screen as the menu's credit item.
        main_credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCredits();
            }
        });


        select_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterFragment.newDialog(getFragmentManager(), true);
            }
        });

        other_filtered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterFragment.newDialog(getFragmentManager(), false);
            }
        });

        // Horizontal strip of chat gifts; tapping one goes through sendGift's authority and credit
        // checks.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gift_items.setLayoutManager(mLayoutManager);
        gift_items.setAdapter(new GiftsAdapter());

        // Toggles the gift strip with the fade helpers; each helper only acts on a view in the
        // matching visibility state.
        show_gifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gift_items_view.getVisibility() == View.VISIBLE) {
                    viewGone(gift_items_view);
                } else {
                    viewVisible(gift_items_view);
                }
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a call there is nothing to report. The guard allows one report per call
                // id, sent with the call id, own user id and other user id.
                if (getCall() == null) return;
                if (reportChat.equals(String.valueOf(getCall().getId()))) {
                    ManraApi.successMessage(R.string.already_reported);
                    return;
                }
                ManraApi.successMessage(R.string.reported);
                reportChat = String.valueOf(getCall().getId());
                client.report(getCall().getId(), Session.getUser().getId(), getCall().getOtherUserId());
            }
        });

        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same one-per-call guard as report, but the like is sent with both user ids and
                // both stream ids.
                if (getCall() == null) return;
                if (likeChat.equals(String.valueOf(getCall().getId()))) {
                    ManraApi.successMessage(R.string.you_already_like);
                    return;
                }
                ManraApi.successMessage(getString(R.string.you_liked, getCall().getOther().getUserName()));
                likeChat = String.valueOf(getCall().getId());
                client.sendLike(getCall().getId(), getCall().getMeUserId(), getCall().getOtherUserId(), getCall().getMeStreamId(), getCall().getOtherStreamId());
            }
        });

        // The keyboard's send action sends but keeps the keyboard and field open, so several lines
        // can be typed in a row.
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(false);
                    handled = true;
                }

                return handled;
            }
        });

        // The first tap reveals the hidden input and swaps the icon. A tap while the input is
        // shown sends and closes the keyboard.
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getVisibility() == View.INVISIBLE) {
                    message.setVisibility(View.VISIBLE);
                    sendMessageIcon();
                } else {
                    sendMessage(true);
                }
            }
        });


        setCreditView();

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each menu action runs inside one try, so a failed launch is only logged.
                // Returning true marks the click handled even when no id matches.
                PopupMenu popup = new PopupMenu(getContext(), settings);
                popup.getMenuInflater().inflate(R.menu.settings, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.menu_search_user) {
                                getMainActivity().showSearchUser();
                            } else if (item.getItemId() == R.id.menu_chats) {
                                getMainActivity().showUserChats();
                            } else if (item.getItemId() == R.id.menu_credit) {
                                showCredits();
                            } else if (item.getItemId() == R.id.menu_mail) {
                                // The recipient comes from the config key "contact_mail", with a
                                // built-in fallback. The message/rfc822 type steers the chooser
                                // toward mail apps.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ConfigSync.get("contact_mail", "support@mail.example")});
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                intent.setType("message/rfc822");
                                startActivity(Intent.createChooser(intent, " "));
                            } else if (item.getItemId() == R.id.menu_privacy_policy) {
                                // Both legal pages open in an outside viewer through ACTION_VIEW.
                                getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy-policy")));
                            } else if (item.getItemId() == R.id.menu_terms_of_use) {
                                getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/terms-of-use")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        // Starts the GL surface. The client exists only after the surface is ready and init()
        // runs, so earlier swipes find client null and are ignored.
        show();

        setSwipeView();

        // All three panels start hidden; setOnline later reveals the first view.
        allGone();

        // Users whose profile is not ready for streaming get the edit form at once; setSearching
        // checks this again.
        if (!Session.getUser().readyForStream()) {
            UserEditFragment.newDialog(getChildFragmentManager());
        }
        registerWiredHeadsetStateReceiver();
        return view;
    }

    public void showCredits() {
        CreditHelper.showCredits();
    }

    /**
     * A failed receiver registration is only logged. The audio manager is still set up afterward.
     */
    private void registerWiredHeadsetStateReceiver() {
        try {
            MusicIntentReceiver myReceiver = new MusicIntentReceiver();
            getContext().registerReceiver(myReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } catch (Exception e) {
            e.printStackTrace();
        }


        getAudioManager();
    }

    /**
     * On first use this turns the speakerphone off and unmutes the microphone. Later calls return
     * the cached manager without touching those settings.
     */
    public AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = MusicIntentReceiver.getAudioManager(getContext());

            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        }
        return audioManager;
    }

    /**
     * Client commands may arrive off the main thread, so each is handled on the UI thread. Every
     * branch casts data to the type it expects; a wrong type throws inside the try and is only
     * logged.
     */
    @Override
    public void onCommand(final String type, final Object data, final Object extra) {
        Log.d(TAG, "onCommand: \n" + type + " \n" + data + " \n" + extra);
        if (type == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (type.equals("new_status")) {
                        int newStatus = (Integer) data;
                        if (newStatus == ONLINE) {
                            // A status of 1 may carry a message key. "seek_time_out" is swapped
                            // for the local text and returns to the first view. "first_online"
                            // shows nothing, returns to the first view and drops every non-admin
                            // peer. Any other text is shown as it is. The Menu shows again.
                            settings.setVisibility(View.VISIBLE);
                            if (extra != null) {
                                String msg = (String) extra;
                                if (msg != null) {
                                    if (msg.equals("seek_time_out")) {
                                        msg = getString(R.string.seek_time_out);
                                        firstView();
                                    }
                                    if (msg.equals("first_online")) {
                                        msg = null;
                                        firstView();
                                        client.removePeersNoAdmin();
                                    }


                                    if (msg != null) ManraApi.successMessage(msg);
                                }
                            }
                        } else if (newStatus == SEARCHING) {
                            // The local status still becomes SEARCHING below, but the searching
                            // panel is shown only when automatic re-searching is on.
                            if (reSearching) searchingView();
                        }
                        setLocalStatus(newStatus);
                    } else if (type.equals("new_call")) {
                        // The call is stored before chatView runs, because chatView fills the
                        // profile views from getCall(). chatView(false) also starts the lock that
                        // blocks swiping away.
                        Call call = ManraApi.getGson().fromJson(data.toString(), Call.class);
                        setCall(call);
                        messages.removeAllViews();
                        chatView(false);
                        setLocalStatus(IN_CHAT);
                    } else if (type.equals("finish_call")) {
                        // The finished call is parsed only for its other stream id, which is
                        // removed. The call view then runs its end-of-call path (chatView(true)),
                        // and the stored call is cleared after it, as callRemove() does.
                        Call call = ManraApi.getGson().fromJson(data.toString(), Call.class);
                        callRemove(call.getOtherStreamId());
                        messages.removeAllViews();
                        chatView(true);
                        setCall(null);
                        setLocalStatus(ONLINE);
                    } else if (type.equals("set_credit")) {
                        // The new credit is stored on the activity first, then read back from the
                        // session by setCreditView.
                        getMainActivity().setUserCredit((Integer) data);
                        setCreditView();
                    } else if (type.equals("new_gift")) {
                        // data is a gift id; newGift looks it up and shows nothing when no call is
                        // active.
                        newGift((Integer) data);
                    } else if (type.equals("live_message")) {
                        LiveMessage liveMessage = ManraApi.getGson().fromJson(data.toString(), LiveMessage.class);
                        newLiveMessage(liveMessage);
                    } else if (type.equals("update_configs")) {
                        // Both values are passed to the config store as strings; a null extra
                        // throws here and is only logged.
                        ConfigSync.updateConfig(data.toString(), extra.toString());
                    } else if (type.equals("new_like")) {
                        showLike();
                    } else if (type.equals("follow_show")) {
                        // A follow notice is shown only while a call can name the other user.
                        if (getCall() != null)
                            ManraApi.successMessage(getString(R.string.other_follow_you, getCall().getOther().getUserName()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the speech icon while the input is hidden (tap to open) and the send icon while it is
     * shown.
     */
    public void sendMessageIcon() {
        if (message.getVisibility() == View.INVISIBLE) {
            send_message.setImageResource(R.drawable.message);
        } else {
            send_message.setImageResource(R.drawable.send_message);
        }
    }

    /**
     * The text is trimmed first, so an empty or whitespace-only entry, or no call, sends nothing.
     * The field is cleared in every case.
     */
    public void sendMessage(boolean hideKeyboard) {
        if (getCall() != null && message.getText().toString().trim().length() > 0) {
            client.sendLiveMessage(getCall().getId(), getCall().getMeUserId(), getCall().getOtherUserId(), getCall().getMeStreamId(), getCall().getOtherStreamId(), message.getText().toString().trim());
        }
        message.setText("");
        if (hideKeyboard) hideKeyboard();
    }

    /**
     * Every path that closes the keyboard also hides the input field and resets the button icon.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(message.getWindowToken(), 0); //hide keyboard
        message.setVisibility(View.INVISIBLE);
        sendMessageIcon();
    }


    /**
     * A connected video reruns the call-start path, which restarts the swipe lock and redraws the
     * other user's details.
     */
    @Override
    public void onConnectedVideo() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatView(false);
            }
        });
    }

    @Override
    public void onDisconnectedVideo(final String id) {
        Log.d(TAG, "onDisconnectedVideo: ");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the current call's remote stream counts. A drop of any other peer is
                // ignored, and this one ends the call with the SEARCHING reason.
                boolean check = false;
                if (getCall() != null)
                    if (getCall().getOtherStreamId().equals(id)) check = true;
                if (check) {
                    client.removePeer(id);
                    endCall(true, SEARCHING);
                }
            }
        });

    }


    /**
     * Each panel fades out only if it is currently VISIBLE; the helper skips the others.
     */
    public void allGone() {
        viewGone(first_view);
        viewGone(chat_view);
        viewGone(searching_view);
    }

    private void searchingView() {
        Log.d(TAG, "searchingView: ");
        allGone();
        viewVisible(searching_view);
    }

    private void firstView() {
        Log.d(TAG, "firstView: ");
        allGone();
        viewVisible(first_view);
    }

    /**
     * Sets both the local state and the server status to 1 (online) and shows the first view; a
     * search pending from a call's end is cancelled.
     */
    public void setOnline() {
        afterCallHandler.removeCallbacksAndMessages(null);

        setLocalStatus(ONLINE);
        setStatus(ONLINE);
        firstView();

    }

    @NonNull
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void setCreditView() {
        main_credit.setCredit(Session.getUser().getCredit());
    }

    /**
     * Three gates run in order: a ready profile, no pending VIP prompt, then the credit check.
     * Only when all pass do the local and server status become SEARCHING; a failed credit check
     * goes online.
     */
    public void setSearching() {
        Log.d(TAG, "setSearching: ");
        if (!Session.getUser().readyForStream()) {
            UserEditFragment.newDialog(getChildFragmentManager());
            return;
        }

        if (showBuyingVip()) {
            firstView();
            return;
        }

        // When the credit helper asks for credit to be added, the activity sends it. The badge is
        // refreshed whatever the result.
        boolean creditBoolean = CreditHelper.creditControl(Session.getUser().getFCredit(), new CreditHelper.CreditAdd() {
            @Override
            public void credit(int credit) {
                Log.d(TAG, "credit: " + credit);
                getMainActivity().sendCredit(credit, new RequestHelper.FinishListener() {
                    @Override
                    public void onFinish(boolean status) {
                        Log.d(TAG, "onFinish: " + status);
                        setCreditView();
                    }
                });
            }
        });
        if (creditBoolean) {
            setLocalStatus(SEARCHING);
            // Starting a search turns automatic re-searching back on after a backward swipe or a
            // VIP prompt turned it off.
            reSearching = true;
            setStatus(SEARCHING);
            searchingView();
        } else {
            setOnline();
        }
    }

    /**
     * Swipe rules by state. Before init() has made the client, swipes are ignored. In 0 or 1, a
     * forward swipe (true) searches and a backward one goes online. In 2, only a backward swipe
     * acts and stops the search. In 3, both are ignored while the new-call lock is set.
     */
    private void setSwipeView() {
        // Glide loads the swipe hint animation into its icon.
        Glide.with(getContext()).load(R.drawable.swipe).into(swipe_icon);
        new OnSwipeTouchListener(main_view) {
            @Override
            public void onFinish(boolean status) {
                super.onFinish(status);

                Log.d(TAG, "onFinish: " + getLocalStatus() + " " + status);
                // Swipes before init() has built the client would reach client calls, so they are
                // dropped.
                if (client == null) return;

                if (getLocalStatus() == OFFLINE ||
                        getLocalStatus() == ONLINE) {
                    if (status)
                        setSearching();
                    else
                        setOnline();
                } else if (getLocalStatus() == SEARCHING) {
                    if (!status) {
                        setOnline();
                    }
                } else if (getLocalStatus() == IN_CHAT) {
                    if (isNewSearching()) {
                        if (status) {
                            // Searching state is set before the call ends. The finish reason is 2
                            // when re-searching continues and 1 otherwise. The search has started,
                            // so the one that chatView(true) schedules is dropped.
                            setSearching();
                            endCall(true, reSearching ? SEARCHING : ONLINE);
                            afterCallHandler.removeCallbacksAndMessages(null);
                        } else {
                            // A backward swipe stops the automatic search that chatView(true)
                            // would otherwise schedule, goes online and ends the call with
                            // reason 1.
                            reSearching = false;
                            setOnline();
                            endCall(true, ONLINE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns true once the lock has expired. While it runs, it shows a notice and returns false.
     * With the default 5000 ms, a forward swipe 3 s into a call is refused.
     */
    private boolean isNewSearching() {
        if (newSearchingHandler != null)
            ManraApi.errorMessage(getString(R.string.new_searching_time_message));
        return newSearchingHandler == null;
    }

    /**
     * Draws the follow button from the current follow flag and binds a listener that flips the
     * flag at once and redraws. The server request is sent after the local change. With no call,
     * the button is hidden; a tap after the call has ended does nothing.
     */
    private void followButton() {
        if (getCall() == null) {
            follow.setVisibility(View.GONE);
            return;
        }
        follow.setVisibility(View.VISIBLE);

        // The check mark means already followed; tapping unfollows, redraws at once, then posts
        // the unfollow request with an empty result handler.
        if (getCall().getMe().isFollowed()) {
            follow.setText("✓");
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getCall() == null) return;
                    getCall().getMe().setIsFollowed(false);
                    ManraApi.successMessage(getString(R.string.un_followed, getCall().getOther().getUserName()));
                    followButton();

                    new Request<Follow>().listener(Follow.class, new Listener<Follow>() {
                        @Override
                        public void onData(@Nullable Follow follow) {
                        }
                    }).addParam("user_id", getCall().getOther().getId()).post("https://api.service.example/api/unFollow");
                }
            });
        } else {
            follow.setText("+");
            // Name and id are captured when the button is drawn, so the later success notice names
            // the user followed even if the call has changed.
            final String name = getCall().getOther().getUserName();
            final Long id = getCall().getOther().getId();

            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getCall() == null) return;
                    getCall().getMe().setIsFollowed(true);
                    ManraApi.successMessage(getString(R.string.followed, getCall().getOther().getUserName()));
                    // Following also notifies the peer through the client by stream ids before the
                    // request is posted.
                    client.follow(getCall().getMeStreamId(), getCall().getOtherStreamId());
                    followButton();

                    new Request<Follow>().listener(Follow.class, new Listener<Follow>() {
                        @Override
                        public void onData(@Nullable Follow follow) {
                            if (follow != null)
                                ManraApi.successMessage(getString(R.string.following_user, name));
                        }
                    }).addParam("user_id", id).post("https://api.service.example/api/follow");
                }
            });
        }
    }

    /**
     * false means a call has started or connected; true means it has ended. After leave() sets
     * isStop, this returns at once, so late callbacks cannot redraw or schedule a search.
     */
    private void chatView(boolean status) {

        Log.d(TAG, "chatView: " + status);
        if (isStop) return;
        if (!status) {
            // Cancels any search pending from an earlier call's end and replaces any old lock. The
            // new lock clears itself after the config "new_searching_time", 5000 ms by default.
            afterCallHandler.removeCallbacksAndMessages(null);
            if (newSearchingHandler != null) {
                newSearchingHandler.removeCallbacksAndMessages(null);
                newSearchingHandler = null;
            }
            Log.d(TAG, "chatView: newSearchingHandler" + ConfigSync.get("new_searching_time", 5000));
            newSearchingHandler = new Handler();
            newSearchingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newSearchingHandler = null;
                }
            }, ConfigSync.get("new_searching_time", 5000));
        }


        // The input starts hidden both when a call starts and when it ends.
        message.setVisibility(View.INVISIBLE);

        if (status) {
            // At a call's end the send button is removed, the message list emptied and the
            // keyboard closed.
            send_message.setVisibility(View.GONE);
            messages.removeAllViews();
            hideKeyboard();
        } else {
            send_message.setVisibility(View.VISIBLE);
        }


        sendMessageIcon();

        // Everything below needs a call; without one only the input state changes. callRemove runs
        // this before clearing the call, so the end path still reaches here.
        if (getCall() != null) {
            // A null gender hides the icon. Values other than WOMAN or MAN leave the icon as it
            // was.
            if (getCall().getOther().getGender() == null) {
                user_gender.setVisibility(View.GONE);
            } else if (getCall().getOther().getGender() == WOMAN) {
                user_gender.setVisibility(View.VISIBLE);
                user_gender.setImageResource(R.drawable.woman);
            } else if (getCall().getOther().getGender() == MAN) {
                user_gender.setVisibility(View.VISIBLE);
                user_gender.setImageResource(R.drawable.man);
            }

            Glide.with(getContext()).load(CountrySync.getFlag(getCall().getOther().getCountry())).into(user_country);

            if (chat_view.getVisibility() == View.GONE) allGone();


            // Running VIP gift animations are dropped and the gift picker closed.
            vip_gift_item.removeAllViews();
            gift_items_view.setVisibility(View.GONE);

            if (getCall().getOther().getUserName() != null) {
                user_name.setText(getCall().getOther().getUserName());
            } else {
                user_name.setText("");
            }

            if (getCall().getOther().getAuthorityIcon() == null) {
                user_type.setVisibility(View.GONE);
            } else {
                user_type.setVisibility(View.VISIBLE);
                user_type.setImageResource(getCall().getOther().getAuthorityIcon());
            }

            user_extra.setText(getCall().getOther().getUserExtra());

            Glide.with(getContext())
                    .load(getCall().getOther().getMiddleIcon())
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(user_icon);


            followButton();
            if (status) {
                // With re-searching on, a new search starts after the config "after_pending_tıme"
                // delay, 2500 ms by default. A call or setOnline() in between cancels it.
                // Otherwise the VIP check runs and the first view shows.
                if (reSearching) {
                    afterCallHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setSearching();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, ConfigSync.get("after_pending_tıme", 2500));
                } else {
                    showBuyingVip();
                    firstView();
                }
            } else {
                // The gift button appears only during a live call; endCall hides it again.
                viewVisible(show_gifts);
            }

            if (chat_view.getVisibility() == View.GONE) viewVisible(chat_view);
        }
    }

    /**
     * Returns true when the prompt is already open or has just been opened; callers then stay on
     * the first view. It opens only after sendGift has recorded a refused AUTH_VIP_1 gift.
     */
    private boolean showBuyingVip() {
        Log.d(TAG, "showBuyingVip: ");
        if (authAdDialog != null)
            return true;

        if (showAuthType == AUTH_VIP_1) {
            // Auto re-search is turned off while the prompt decides what comes next.
            reSearching = false;
            showSku = false;
            authAdDialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.vip_1_title))
                    .setMessage(getString(R.string.vip_1_info))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showSku = true;
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(showAuthType == AUTH_VIP_1 ? R.drawable.vip_1 : R.drawable.vip_2)
                    .show();
            // On dismiss the dialog reference is cleared. "Yes" starts the vip_1 purchase;
            // anything else calls setSearching again. showAuthType is then 0, so that second pass
            // goes on to the credit check.
            authAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    authAdDialog = null;
                    if (showSku)
                        getMainActivity().buySub("vip_1");
                    else
                        setSearching();

                }
            });
            authAdDialog.show();
            showAuthType = 0;
            return true;
        } else return false;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    /**
     * The activity's navigation is hidden during a search or a call and shown in every other
     * status.
     */
    public void setLocalStatus(int status) {
        this.localStatus = status;
        Log.d(TAG, "setLocalStatus: " + localStatus);
        if (localStatus == IN_CHAT || localStatus == SEARCHING)
            getMainActivity().navigationGone();
        else
            getMainActivity().navigationVisible();
    }

    /**
     * Adds a bubble to the message column. The sender name is in black and the text follows; both
     * are HTML-escaped. Each bubble fades in, stays about 10 s, fades out and is then removed.
     */
    public void newLiveMessage(LiveMessage liveMessage) {
        if (liveMessage == null) return;
        final TextView textView = new TextView(getContext());
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(20, 10, 20, 10);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 5, 10, 5);

        textView.setMaxWidth((int) Extra.convertDpToPixel(250));

        textView.setGravity(Gravity.CENTER_VERTICAL);

        layoutParams.gravity = Gravity.END;
        textView.setGravity(Gravity.END);

        // Messages from either side get the same background and right alignment; only the name
        // differs.
        if (liveMessage.isMe()) {
            textView.setText(Html.fromHtml("<font color='black'>" + htmlText(getCall().getMe().getUserName()) + "</font> " + htmlText(liveMessage.getMessage())), TextView.BufferType.SPANNABLE);
            textView.setBackground(getResources().getDrawable(R.drawable.live_message_back));
        } else {
            textView.setText(Html.fromHtml("<font color='black'>" + htmlText(getCall().getOther().getUserName()) + "</font> " + htmlText(liveMessage.getMessage())), TextView.BufferType.SPANNABLE);
            textView.setBackground(getResources().getDrawable(R.drawable.live_message_back));
        }

        textView.setLayoutParams(layoutParams);
        messages.addView(textView, messages.getChildCount());

        AnimationSet animSet = new AnimationSet(true);
        Animation visible = AnimationUtils.loadAnimation(getContext(), R.anim.visible);
        animSet.addAnimation(visible);
        Animation gone = AnimationUtils.loadAnimation(getContext(), R.anim.gone);
        // The fade-out starts 10000 ms after the fade-in ends. With a 300 ms fade-in it would
        // start at 10300 ms.
        gone.setStartOffset(visible.getDuration() + 10000);
        animSet.addAnimation(gone);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so the view leaves its parent after the animation callback
                // returns, not during it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            textView.clearAnimation();
                            textView.setVisibility(View.GONE);
                            messages.removeView(textView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(animSet);

        // At most five bubbles stay on screen; a sixth removes the oldest, at index 0, at once.
        if (messages.getChildCount() > 5) {
            messages.getChildAt(0).clearAnimation();
            messages.removeView(messages.getChildAt(0));
        }
    }


    /**
     * String.valueOf turns null into "null", then the reserved HTML characters are escaped. For
     * example, "a<b" becomes "a&lt;b".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * With a call, the server is optionally told the finish reason and the call is torn down. The
     * gift strip and button are hidden even with no call.
     */
    public void endCall(boolean sendCommand, int finishReason) {
        if (getCall() != null) {
            if (sendCommand)
                client.finishChat(getCall().getId(), Session.getUser().getId(), finishReason);
            callRemove();
        }

        viewGone(gift_items_view);
        viewGone(show_gifts);
    }

    /**
     * Peers are dropped, then chatView(true) runs while the call is still set, so its end path
     * shows the last profile and may schedule a search. Only then is the call cleared.
     */
    public void callRemove() {
        client.removePeersNoAdmin();
        if (getCall() != null) {
            callRemove(getCall().getOtherStreamId());
            chatView(true);
            setCall(null);
        }

    }

    /**
     * Drops every non-admin peer and then the given stream's peer.
     */
    public void callRemove(String streamId) {
        client.removePeersNoAdmin();
        client.removePeer(streamId);
    }

    @Override
    public void onConnectionServer() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: onConnectionServer");
                isConnected = true;
            }
        });

    }

    /**
     * Losing the server also marks the user OFFLINE through setStatus, which hides the menu.
     */
    @Override
    public void onDisconnectServer() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: onDisconnectServer");
                isConnected = false;
                setStatus(OFFLINE);
            }
        });

    }

    /**
     * Runs the header and search-view hooks on the UI thread; show() calls it once the renderer is
     * ready.
     */
    public void firstScreen() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                headerViewGone();

                searchViewVisible();

            }
        });

    }

    @Override
    public void onResponse(String url, Object data) {
        Log.d(TAG, "onResponse: " + url + " " + data);
    }

    public void headerViewGone() {

    }

    public void searchViewVisible() {

    }

    @Override
    public void onResponse(String url) {
    }


    /**
     * The current call, shared by every action that needs the other user; null between calls.
     */
    private Call call = null;

    public void setCall(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

//******* VİDEO start ****//


    public void setStatus(final int status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settings.setVisibility(status == ONLINE ? View.VISIBLE : View.GONE);
            }
        });
        Log.d(TAG, "setStatus: " + status);
        client.setUserStatus(Session.getUser().getId(), status);
    }


    public void show() {
        // Keeping the EGL context across pauses keeps the renderers valid; the screen stays on
        // during chat.
        vsv.setPreserveEGLContextOnPause(true);
        vsv.setKeepScreenOn(true);

        // This runnable runs once the GL surface is ready. Only then does init() build the client
        // with the renderer's EGL context.
        VideoRendererGui.setView(vsv, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "show run: ");
                firstScreen();

                init();
            }
        });


        // local and remote render
        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);

        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);

        final Intent intent = getActivity().getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            final List<String> segments = intent.getData().getPathSegments();
        }
    }

    /**
     * A gift needs a call, the authority its type demands and enough credit. A refused AUTH_VIP_1
     * gift records its type and turns off re-searching, so the call's end goes through
     * showBuyingVip and opens the prompt.
     */
    public void sendGift(Gift gift) {
        if (getCall() == null) return;

        if (!Session.getUser().controlAuth(gift.getType())) {
            ManraApi.errorMessage(ManraApi.getContext().getString(R.string.unauth_gift));
            if (gift.getType() == AUTH_VIP_1) {
                showAuthType = gift.getType();
                reSearching = false;
            }
            return;
        }

        // Credit is spent through the activity before the gift is sent with both user ids and both
        // stream ids.
        if (CreditHelper.creditControl((gift.getCredit()))) {
            getMainActivity().creditSpend(gift.getCredit());
            client.sendGift(getCall().getId(), gift.getId(), getCall().getMeUserId(), getCall().getOtherUserId(), getCall().getMeStreamId(), getCall().getOtherStreamId());
        }
    }


    /**
     * A like overlay fades and grows in over 500 ms, then fades out from 2000 to 2500 ms, and is
     * then removed.
     */
    public void showLike() {
        if (getCall() != null)
            ManraApi.successMessage(getString(R.string.other_liked_you, getCall().getOther().getUserName()));

        final ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(imageViewParams);
        imageView.setImageResource(R.drawable.chat_like);
        // The heart overlay fills the normal gift layer, centred, with the image scaled down to
        // fit.
        normal_gift_item.addView(imageView);


        AnimationSet animSet = new AnimationSet(true);

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        animSet.addAnimation(fadeIn);

        Animation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
        scaleIn.setDuration(500);
        animSet.addAnimation(scaleIn);


        animSet.addAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vibration));


        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(2000);
        animSet.addAnimation(fadeOut);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageView.clearAnimation();
                            imageView.setVisibility(View.GONE);
                            normal_gift_item.removeView(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        imageView.startAnimation(animSet);
    }

    /**
     * An unknown gift id shows nothing. GIF gifts fill the VIP layer and play through once; other
     * gifts are 50 dp icons that rise from the bottom of the normal layer.
     */
    public void newGift(Integer giftId) {
        if (getCall() == null) return;

        Gift g = GiftSync.getGift(giftId);
        if (g != null) {
            try {
                ImageView imageView = new ImageView(getContext());
                int size = (int) Extra.convertDpToPixel(50);
                if (g.isGif()) size = RelativeLayout.LayoutParams.MATCH_PARENT;
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(size, size);
                if (g.isGif()) {
                    imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imageView.setImageResource(g.getIconId());

                    imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                imageView.setLayoutParams(imageViewParams);


                if (g.isGif()) {
                    GifImageView gifImageView = new GifImageView(getContext());
                    gifImageView.setLayoutParams(imageViewParams);
                    giftAnimVip(gifImageView, g.getIconId());
                } else {
                    Glide.with(getContext()).load(g.getIconId()).into(imageView);
                    giftAnimNormal(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Tapping the GIF stops it and removes it. The drawable's completion callback fires at the end
     * of a loop, so the view is removed after the first loop. A resource that cannot be decoded is
     * only logged.
     */
    public void giftAnimVip(GifImageView imageView, int draw) {
        try {
            final GifDrawable d = new GifDrawable(getResources(), draw);


            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (d.isPlaying()) d.stop();
                    vip_gift_item.removeView(imageView);
                }
            });

            d.addAnimationListener(new AnimationListener() {
                public void onAnimationCompleted(int loopNumber) {
                    d.stop();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                imageView.clearAnimation();
                                imageView.setVisibility(View.GONE);
                                vip_gift_item.removeView(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });
            imageView.setImageDrawable(d);
            vip_gift_item.addView(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The view has not been laid out yet, so its height reads 0 and the rise is the full screen
     * height. On a 1920 px screen the icon moves up 1920 px over 2500 ms, fading over the last 500
     * ms.
     */
    public void giftAnimNormal(ImageView imageView) {
        normal_gift_item.addView(imageView);
        float x = getScreenHeight() - (imageView.getHeight() * 2);
        AnimationSet animSet = new AnimationSet(true);
        final Animation translateGiftItemY = new TranslateAnimation(0, 0, 0, -1 * x);
        translateGiftItemY.setDuration(2500);
        animSet.addAnimation(translateGiftItemY);

        animSet.addAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vibration));


        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(2000);
        animSet.addAnimation(fadeOut);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageView.clearAnimation();
                            imageView.setVisibility(View.GONE);
                            normal_gift_item.removeView(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(animSet);
    }

    /**
     * Height of the default display in pixels, read from the activity's window manager.
     */
    private float getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.heightPixels;
    }
//******* VİDEO destroy ****//


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: ");
    }

    @Override
    public void onStart() {

        Log.d(TAG, "onStart: ");
        super.onStart();
    }


    /**
     * Lists the chat gifts read from GiftSync when the adapter is built; each row shows the icon
     * and credit price.
     */
    public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> {

        private List<Gift> list = GiftSync.getChatGifts();

        public GiftsAdapter() {
            Log.d(TAG, "GifsAdapter: " + list.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gift_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Gift data = list.get(position);
            try {
                // A bad icon id is only logged; the price and click handler are still bound.
                holder.image.setImageResource(data.getIconId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.credit.setText(String.valueOf(data.getCredit()));
            // A tap goes through sendGift's call, authority and credit checks.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendGift(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView credit;
            public final ImageView image;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                credit = view.findViewById(R.id.credit);
                image = view.findViewById(R.id.image);
            }
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.d(TAG, "onResume: ");
        super.onResume();

    }

    LeaveListener leaveListener = null;
    /**
     * Set by leave(); once true, chatView ignores further calls.
     */
    boolean isStop = false;

    /**
     * Client callbacks may come off the main thread, so the listener is posted to it. If posting
     * fails, the listener is called directly.
     */
    @Override
    public void onLeave() {
        Log.d(TAG, "onLeave: ");
        if (leaveListener != null) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leaveListener.onLeave();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                leaveListener.onLeave();
            }
        }
    }

    /**
     * With a call, it is finished with the OFFLINE reason; otherwise the client is told to leave.
     * If either throws, the listener is called at once so the caller still gets its callback.
     */
    public void leave(LeaveListener leaveListener) {
        Log.d(TAG, "leave: ");
        this.leaveListener = leaveListener;
        isStop = true;

        try {
            if (getCall() != null)
                endCall(true, OFFLINE);
            else
                client.leave();
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.leaveListener.onLeave();
                }
            });
            e.printStackTrace();
        }

    }

    @Override
    public void onReady(String s) {
        Log.d(TAG, "onCallReady: " + s);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startCam() {
        Log.d(TAG, "startCam: ");
    }

    MediaStream localStream;

    /**
     * The first video track is drawn by the local renderer, kept in the full-screen, mirrored
     * layout.
     */
    @Override
    public void onLocalStream(MediaStream localStream) {
        Log.d(TAG, "onLocalStream: ");
        this.localStream = localStream;
        this.localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));

        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, true);
    }

    /**
     * The remote stream's first video track fills the screen, and the local preview shrinks to the
     * lower-left box.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
        Log.d(TAG, "onAddRemoteStream: ");
        remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
        VideoRendererGui.update(remoteRender,
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, true);
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                scalingType, true);
    }

    /**
     * With the remote stream gone, the local preview grows back to full screen.
     */
    @Override
    public void onRemoveRemoteStream(int endPoint) {
        Log.d(TAG, "onRemoveRemoteStream: ");
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, true);
    }

    /**
     * Set by the first init(); later calls only go online.
     */
    boolean isInit = false;

    /**
     * Runs once; each later view, when the user comes back to the chat tab, only goes online
     * again, which opens the first view and the Menu. The container size read here, likely before
     * layout on an early call, is passed to the client as the video size.
     */
    private void init() {

        if (isInit) {
            setOnline();
            return;
        }
        Log.d(TAG, "init: ");
        isInit = true;
        viewX = container.getWidth();
        viewY = container.getHeight();

        Log.d(TAG, "init: " + viewX + " " + viewY);

        // The container size read above is passed as the video size, with VP9 for video and Opus
        // for audio.
        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(
                true,
                false,
                viewX,
                viewY,
                30,
                1,
                VIDEO_CODEC_VP9,
                true,
                1,
                AUDIO_CODEC_OPUS,
                true
        );
        // The client gets this fragment as its listener and the renderer's EGL context, which
        // exists only after the surface-ready callback that calls init().
        client = new WebRtcClient(this, "https://chat.service.example", R.raw.keystore, peerConnectionParameters,
                VideoRendererGui.getEGLContext(), getContext(), this);

        setOnline();
    }


    /**
     * Works from any thread by posting to the UI thread. Only GONE views fade in, becoming VISIBLE
     * when the animation starts; INVISIBLE or already visible views are left alone.
     */
    public void viewVisible(final View view) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                if (view.getVisibility() == View.GONE) {
                    view.clearAnimation();
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.visible);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    view.setAnimation(anim);
                }
            }
        });
    }

    /**
     * Only VISIBLE views fade out, becoming GONE when the animation ends; INVISIBLE views stay as
     * they are.
     */
    public void viewGone(final View view) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                if (view.getVisibility() == View.VISIBLE) {
                    view.clearAnimation();
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.gone);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.setAnimation(anim);
                }
            }
        });
    }


}
