/*
 * Shows one conversation as a chat screen. It first loads the conversation header (the other
 * user's icon and name), then pages older messages in, takes new ones from a socket, and sends
 * typed text through that socket after a credit check. The list field is shared by the paging
 * callback, the socket callback and the adapter. notifyMessage re-sorts it newest first before
 * each refresh, and the reversed layout draws index 0 at the bottom. get() fetches pages and is
 * guarded by isDownloading and isFinishList, and the adapter calls it again when rows near the
 * oldest end are bound.
 */
package com.welvevan.videochat.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.ManraApi;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.ConfigSync;
import com.welvevan.videochat.CreditHelper;
import com.welvevan.videochat.CreditView;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.classes.Message;
import com.welvevan.videochat.classes.Messages;

import fr.welralin.webrtcclient.SocketMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class MessagessFragment extends Fragment implements SocketMessage.Listener {

    /**
     * Argument key for the conversation id, written by newInstance and read back in onCreate.
     */
    private static final String MESSAGE_ID = "message_id";
    private static final String TAG = "MessagessFragment";
    RecyclerView recyclerView;
    ImageView back;
    EditText message;
    ImageView send_message;
    ImageView user_icon;
    TextView user_name;
    /**
     * Conversation header from the getMessage request. It is null until that response arrives.
     */
    Messages messages;
    /**
     * Stays null if the fragment was created without arguments rather than through newInstance.
     */
    Long messageId = null;
    List<Message> list = new ArrayList<>();
    MessagesAdapter adapter = new MessagesAdapter();
    SocketMessage client;
    /**
     * Set in onCreateView and onResume and cleared in onPause. While it is false, notifyMessage
     * still sorts list but skips the adapter refresh and the scroll.
     */
    boolean isOn = false;
    CreditView credit;
    /**
     * True while a page request is in flight, so get() and the adapter's trigger do not start a
     * second one.
     */
    boolean isDownloading = false;
    /**
     * Set once a page comes back empty. After that, get() returns at once and no further pages are
     * requested.
     */
    boolean isFinishList = false;

    public static MessagessFragment newInstance(Long id) {
        MessagessFragment fragment = new MessagessFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so id is unboxed here and a null id throws
        // NullPointerException.
        args.putLong(MESSAGE_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            messageId = getArguments().getLong(MESSAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messagess_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        send_message = view.findViewById(R.id.send_message);
        message = view.findViewById(R.id.message);
        back = view.findViewById(R.id.back);
        user_icon = view.findViewById(R.id.user_icon);
        user_name = view.findViewById(R.id.user_name);
        credit = view.findViewById(R.id.user_credit);
        // Credit is read from Session once here. Later changes arrive through onNewCredit.
        credit.setCredit(Session.getUser().getCredit());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // With reverse layout, position 0 is drawn at the bottom next to the input. Since list is
        // sorted newest first, older messages stack upward and the oldest rows are at the top.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                }
                // Returning false reports the action as not consumed, so the editor's default
                // handling still runs after sendMessage.
                return false;
            }
        });
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // The header request is the only place the first page is started. Its callback sets
        // messages before calling get(), so paging never begins without the conversation header.
        new Request<Messages>()
                .listener(Messages.class, new Listener<Messages>() {
                    @Override
                    public void onData(Messages value) {
                        messages = value;
                        header();
                        get();
                    }
                })
                .setTAG(TAG)
                .addParam("message_id", messageId)
                .get("https://api.videochat.example/api/getMessage");
        // The same client instance is switched on in onResume and off in onPause and onStop.
        client = new SocketMessage(this);
        isOn = true;

        return view;
    }

    private void header() {
        // Called only from the header callback, after messages has been set, so messages.getUser()
        // is read from a loaded header.
        Glide.with(getContext()).load(messages.getUser().getMiddleIcon())
                .centerCrop()
                .apply(RequestOptions.circleCropTransform())
                .into(user_icon);
        user_name.setText(messages.getUser().getUserName());
    }

    /**
     * Requests the page before the oldest loaded message. After notifyMessage the list is
     * descending by id, so the last index is the oldest. With ids 101..120 loaded, last_id is 101;
     * on the first call it is 0.
     */
    public void get() {
        if (isFinishList || isDownloading)
            return;
        // Set before the request is built, so a call from onBindViewHolder while this page is
        // loading returns early.
        isDownloading = true;
        Long last_id = 0L;
        if (list.size() > 0) {
            last_id = list.get(list.size() - 1).getId();
        }
        new Request<Message[]>()
                .listener(Message[].class, new Listener<Message[]>() {
                    @Override
                    public void onData(Message[] values) {
                        // Measured before addAll. Only the very first page scrolls to the newest
                        // entry, so loading older pages while scrolling up does not jump the view.
                        boolean first = list.size() == 0;
                        list.addAll(Arrays.asList(values));
                        notifyMessage(first);
                        // An empty page marks the end of the history. The refresh above still runs
                        // for it.
                        if (values.length == 0) isFinishList = true;
                        isDownloading = false;

                    }
                })
                .setTAG(TAG)
                .addParam("message_id", messageId)
                .addParam("last_id", last_id)
                .get("https://api.videochat.example/api/getMessagess");
    }

    /**
     * last asks for a scroll to the newest entry. The page callback passes true only for the first
     * page, while onResume and onMessage always pass true.
     */
    public void notifyMessage(boolean last) {
        Log.d(TAG, "notifyMessage: " + isOn);
        // Sorting descending leaves the list newest first, which the reversed layout draws at the
        // bottom, by the input. For example, [5, 9, 7] becomes [9, 7, 5].
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                return t1.getId().compareTo(message.getId());
            }
        });
        if (isOn) {
            adapter.notifyDataSetChanged();
            // Each call targets the newest entry, at index 0.
            if (last) {
                int l = 0;
                recyclerView.smoothScrollToPosition(l);
                recyclerView.setScrollY(l);
                recyclerView.getLayoutManager().scrollToPosition(l);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Anything added while paused was only sorted, because notifyMessage skipped the adapter
        // while isOn was false. This refresh draws it and scrolls to the newest entry.
        isOn = true;
        client.on();
        notifyMessage(true);
    }

    @Override
    public void onPause() {
        // Cleared before the client is switched off, so any later notifyMessage call only sorts
        // until onResume.
        isOn = false;
        super.onPause();
        client.off();
    }

    @Override
    public void onStop() {
        super.onStop();
        client.off();
    }

    /**
     * Socket connection events are only logged. No UI state depends on them.
     */
    @Override
    public void onConnectionServer() {
        Log.d(TAG, "onConnectionServer: ");
    }

    @Override
    public void onDisconnectServer() {
        Log.d(TAG, "onDisconnectServer: ");

    }

    @Override
    public void onMessage(final String message) {
        // The parse, the list change and the adapter refresh are posted to the UI thread, which is
        // where the RecyclerView reads list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onMessage: " + message);
                Message newMessage = ManraApi.getGson().fromJson(message, Message.class);
                // Accepts only messages for this conversation that are not already listed. Ids are
                // compared as strings, so two nulls both become "null" and match instead of
                // failing on unboxing. Before the header arrives none is taken: the first page,
                // requested after it, brings them.
                if (newMessage != null && messages != null &&
                        String.valueOf(newMessage.getMessagesId())
                                .equals(String.valueOf(messages.getId())) &&
                        !isThere(newMessage.getId())) {
                    // Appended at the end. notifyMessage then re-sorts, so a message with the
                    // highest id moves to index 0 at the bottom of the screen.
                    list.add(newMessage);
                    notifyMessage(true);
                }
            }
        });
    }

    /**
     * Linear scan over the whole list, run once per incoming socket message.
     */
    private boolean isThere(Long id) {
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(list.get(i).getId()).equals(String.valueOf(id))) return true;
        }
        return false;
    }

    @Override
    public void onNewCredit(final int newCredit) {
        Log.d(TAG, "onNewCredit: " + newCredit);
        // The activity must be a MainActivity. The credit view is redrawn from Session after
        // setUserCredit runs, so it shows whatever Session holds at that point.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).setUserCredit(newCredit);
                credit.setCredit(Session.getUser().getCredit());
            }
        });
    }

    /**
     * getItemViewType returns 1 for the user's own messages and 0 for the other side's, and
     * onCreateViewHolder chooses the "me" or "other" layout by that type.
     */
    public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        @Override
        public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_messagess_me, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_messagess_other, parent, false);
            }
            return new MessagesAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MessagesAdapter.ViewHolder holder, int position) {
            Message message = list.get(position);
            holder.message.setText(message.getMessage());
            // Three zeros are appended to the stored time before parsing it as epoch milliseconds,
            // so a value of 1234 becomes 1234000. If the text is not all digits, parseLong throws
            // NumberFormatException.
            holder.time.setText(
                    DateUtils.getRelativeTimeSpanString
                            (Long.parseLong(message.getTime() + "000"))
            );
            // Binding any of the last min - 1 positions, the oldest rows at the top, loads another
            // page. With 20 items, positions 16 to 19 trigger it.
            int min = 5;
            if ((!isDownloading && !isFinishList) && position > list.size() - min) get();
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Each message's own isMe flag chooses the row type, so both layouts can be mixed
            // freely in one list.
            return list.get(position).isMe() ? 1 : 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView message;
            public final TextView time;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                message = view.findViewById(R.id.message);
                time = view.findViewById(R.id.time);
            }
        }
    }

    /**
     * The credit cost depends on follow status. Followed users use "send_message_credit" (default
     * 0), others "no_follow_message_credit" (default 1). Nothing is sent unless
     * CreditHelper.creditControl accepts the amount. Before the conversation header arrives, the
     * text stays in the input and nothing is sent.
     */
    public void sendMessage() {
        if (messages == null) return;
        if (message.getText().toString().trim().length() > 0) {
            String tag = "no_follow_message_credit";
            int def = 1;

            if (messages.getUser().isItFollowed()) {
                tag = "send_message_credit";
                def = 0;
            }
            // Nothing is added to list here. The list changes only through page responses and
            // onMessage.
            if (CreditHelper.creditControl(ConfigSync.get(tag, def))) {
                // The arguments are the sender's id from Session, the other user's id, the
                // conversation id and the trimmed text.
                client.sendMessage(
                        Session.getUser().getId(),
                        messages.getUser().getId(),
                        messages.getId(), message.getText().toString().trim());
            }
        }
        // Once the header is in, the input is cleared in every case, including blank text and a
        // refused credit check.
        message.setText("");
    }
}
