/*
 * Loads the user's conversations into a RecyclerView each time the view is created and opens one
 * by handing MessagessFragment to the hosting MainActivity. A user id stored by newMessage is used
 * once, by the next onCreateView: a second request fetches that conversation and opens it when the
 * reply arrives. The id is cleared as soon as that request is sent. The inner adapter reads the
 * fragment's own list field, so the reply handler refills that list and then notifies the adapter.
 */
package com.welvevan.videochat.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.AppUrl;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.classes.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The messages tab: the user's conversations, newest first. A row opens that conversation in
 * MessagessFragment.
 */
public class MessagesFragment extends Fragment {
    /**
     * Passed to setTAG on both requests made here.
     */
    private static final String TAG = "MessagesFragment";

    /**
     * Set by newMessage; the next time the tab opens it opens the conversation with this user.
     */
    private static Long newMessageUserId = null;

    RecyclerView recyclerView;
    /**
     * Shared with the inner adapter, which reads rows from it by position. It lives as long as the
     * fragment instance, so a recreated view shows the previous rows until the next reply replaces
     * them.
     */
    List<Messages> list = new ArrayList<>();
    /**
     * Built once per fragment instance and attached again to each new RecyclerView in
     * onCreateView.
     */
    MessagesAdapter adapter = new MessagesAdapter();

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    /**
     * Asks the tab to open the conversation with this user when it is shown next.
     */
    public static void newMessage(Long userId) {
        // The field is static, so the request outlives any one fragment instance. A second call
        // before the tab is shown overwrites the first id.
        newMessageUserId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_messages_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        new Request<Messages[]>()
                .listener(Messages[].class, new Listener<Messages[]>() {
                    @Override
                    public void onData(Messages[] values) {
                        // Clearing before adding makes each reply replace the rows instead of
                        // appending to them. notifyDataSetChanged is used because the whole list
                        // may differ.
                        list.clear();
                        list.addAll(Arrays.asList(values));
                        adapter.notifyDataSetChanged();
                    }
                })
                .setTAG(TAG)
                .get(AppUrl.GET_MESSAGES);

        if (newMessageUserId != null) {
            // The server finds or starts the conversation with that user and returns its id.
            new Request<Messages>()
                    .listener(Messages.class, new Listener<Messages>() {
                        @Override
                        public void onData(Messages messages) {
                            open(messages.getId());
                        }
                    })
                    .setTAG(TAG)
                    .addParam("user_id", newMessageUserId)
                    .get(AppUrl.GET_MESSAGE);
            // Cleared right after the request is sent, not in onData. A view recreated before the
            // reply arrives therefore does not send the request a second time.
            newMessageUserId = null;
        }
        return view;
    }

    /**
     * Casts the host activity, so this fragment only works inside MainActivity.
     */
    private void open(Long messageId) {
        ((MainActivity) getActivity()).setFragment(MessagessFragment.newInstance(messageId));
    }

    /**
     * Non-static so it can read the fragment's list and call open.
     */
    public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_messages, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Captured as final so the click listener opens this row's conversation even if the
            // position later changes.
            final Messages data = list.get(position);
            holder.user_name.setText(data.getUser().getUserName());
            // An unread conversation shows its name in bold.
            holder.user_name.setTypeface(null, data.isShow() ? Typeface.NORMAL : Typeface.BOLD);
            // Rows are recycled, so both branches must set the text. Otherwise a row with no last
            // message would keep the text of the row it was reused from.
            holder.message.setText(data.getLastMessage() == null ? "" : data.getLastMessage().getMessage());
            // last_time is in seconds, as the message times are.
            holder.time.setText(data.getLastTime() == null ? ""
                    : DateUtils.getRelativeTimeSpanString(data.getLastTime() * 1000));
            // The default icon shows while loading and also when loading fails.
            Glide.with(getContext())
                    .load(data.getUser().getMiddleIcon())
                    .centerCrop()
                    .placeholder(R.drawable.user_icon)
                    .error(R.drawable.user_icon)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.user_icon);
            // Set on every bind to replace the listener left by the row's previous item.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(data.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the row's child views once per inflated row rather than on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView user_name;
            public final TextView message;
            public final TextView time;
            public final ImageView user_icon;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                user_name = view.findViewById(R.id.user_name);
                message = view.findViewById(R.id.message);
                time = view.findViewById(R.id.time);
                user_icon = view.findViewById(R.id.user_icon);
            }
        }
    }
}
