/*
 * Lists the signed-in user's calls, each row showing the other party's name, time info and icon.
 * The fragment fetches the list from the server each time it builds its view and replaces the
 * shared list with the response. Tapping a row opens the other user's profile in MainActivity. The
 * report icon sends a report for that chat. Whether the icon shows depends on the reported flag
 * kept on each Call item.
 */
package com.welvevan.videochat.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.classes.Call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserChatsFragment extends Fragment {
    final String TAG = "UserChatsFragment";
    ImageView back;
    RecyclerView recyclerView;
    /**
     * Backs the adapter and is replaced wholesale by each response.
     */
    List<Call> list = new ArrayList<>();
    ChatsRecyclerViewAdapter adapter = new ChatsRecyclerViewAdapter();

    public UserChatsFragment() {
    }

    public static UserChatsFragment newInstance() {
        UserChatsFragment fragment = new UserChatsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_chats_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Sent each time onCreateView runs, for instance when the screen is shown again. Because
        // the response replaces the list rather than appending to it, repeated loads do not
        // duplicate rows.
        new Request<Call[]>()
                .listener(Call[].class, new Listener<Call[]>() {
                    @Override
                    public void onData(Call[] response) {
                        list.clear();
                        list.addAll(Arrays.asList(response));
                        adapter.notifyDataSetChanged();
                    }
                })
                .setTAG(TAG)
                .get("https://chat-server.example/api/userChats");
        return view;
    }

    /**
     * Renders the fragment's list directly, one row per Call.
     */
    public class ChatsRecyclerViewAdapter extends RecyclerView.Adapter<ChatsRecyclerViewAdapter.ViewHolder> {
        public ChatsRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_user_chats, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Captured as final so the click listeners below act on this row's Call.
            final Call data = list.get(position);
            // Name and icon come from the other party, while the second line carries the call's
            // time info.
            holder.user_name.setText(data.getOther().getUserName());
            holder.user_extra.setText(data.getTimeInfo());
            Glide.with(getContext())
                    .load(data.getOther().getMiddleIcon())
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.user_icon);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showProfile(data.getOtherUserId());
                }
            });
            // Set on every bind in both directions because row views are reused. Without the
            // VISIBLE branch, a row recycled from a reported chat would keep its icon hidden.
            holder.report.setVisibility(data.isReported() ? View.GONE : View.VISIBLE);
            holder.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden, and marked on the item, before the request is sent, so the chat
                    // cannot be reported twice, by repeated taps or after the row is rebound.
                    data.setReported(true);
                    holder.report.setVisibility(View.GONE);
                    // Sends other_id and chat_id with no listener, so the result is not read.
                    // Nothing clears the reported flag afterwards, whatever the server answers.
                    new Request<>()
                            .addParam("other_id", data.getOtherUserId())
                            .addParam("chat_id", data.getId())
                            .setTAG(TAG)
                            .post("https://chat-server.example/api/reportChat");
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Caches the row's views, including the report icon, so binding skips repeated lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView user_name;
            public final TextView user_extra;
            public final ImageView user_icon;
            public final ImageView report;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                user_name = view.findViewById(R.id.user_name);
                user_extra = view.findViewById(R.id.user_extra);
                user_icon = view.findViewById(R.id.user_icon);
                report = view.findViewById(R.id.report);
            }

        }
    }
}
