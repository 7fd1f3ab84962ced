/*
 * Shows a list of the users linked by follows to one user, as followers or as followed accounts
 * depending on a flag. newInstance stores the user id and the flag as arguments, and onCreate
 * reads them back. onCreateView sends both as parameters of a request and loads the resulting
 * array into the shared list. The inner adapter draws each row from that same list, and tapping a
 * row opens that user's profile.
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
import com.welvevan.videochat.classes.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserFollowersFragment extends Fragment {
    private static final String IS_FOLLOWERS = "is_followers";
    private static final String USER_ID = "user_id";

    RecyclerView recyclerView;
    TextView title;
    /**
     * Stays null when the fragment has no arguments, and is then sent as the user_id parameter
     * unchanged.
     */
    private Long userId;
    private boolean isFollowers = false;
    List<User> list = new ArrayList<>();
    FollowersRecyclerViewAdapter adapter = new FollowersRecyclerViewAdapter();

    public UserFollowersFragment() {
    }

    public static UserFollowersFragment newInstance(Long id, boolean isFollowers) {
        UserFollowersFragment fragment = new UserFollowersFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FOLLOWERS, isFollowers);
        args.putLong(USER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isFollowers = getArguments().getBoolean(IS_FOLLOWERS);
            userId = getArguments().getLong(USER_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_followers_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        title = view.findViewById(R.id.title);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // The flag picks the title here and is sent as the is_followers parameter below.
        if (isFollowers) {
            title.setText(getString(R.string.follower_count));
        } else {
            title.setText(getString(R.string.follow_count));
        }

        // A request is sent each time the view is created. Each answer replaces the whole list
        // rather than adding to it.
        new Request<User[]>()
                .listener(User[].class, new Listener<User[]>() {
                    @Override
                    public void onData(User[] data) {
                        list.clear();
                        list.addAll(Arrays.asList(data));
                        adapter.notifyDataSetChanged();
                    }
                })
                .addParam("is_followers", isFollowers)
                .addParam("user_id", userId)
                .get("https://api.backend.example/api/getFollowers");
        return view;
    }


    /**
     * The adapter reads the fragment's list directly, so any change to that list must be followed
     * by a notify call.
     */
    public class FollowersRecyclerViewAdapter extends RecyclerView.Adapter<FollowersRecyclerViewAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_followers, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final User data = list.get(position);
            holder.user_name.setText(data.getUserName());
            holder.user_extra.setText(data.getUserExtra());
            // The icon is cropped to a circle. No placeholder is set, so a reused row keeps its
            // old image until the new one loads.
            Glide.with(getContext())
                    .load(data.getMiddleIcon())
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.user_icon);
            // The click handler casts the host activity to MainActivity to open the tapped user's
            // profile by id.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showProfile(data.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so it is zero until the first answer arrives.
            return list.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView user_name;
            public final TextView user_extra;
            public final ImageView user_icon;


            public ViewHolder(View view) {
                super(view);
                mView = view;
                user_name = view.findViewById(R.id.user_name);
                user_extra = view.findViewById(R.id.user_extra);
                user_icon = view.findViewById(R.id.user_icon);
            }

        }
    }
}
