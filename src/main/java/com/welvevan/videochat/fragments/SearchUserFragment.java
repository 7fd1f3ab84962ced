/*
 * Lets the user search for other users by name and opens a chosen user's profile in MainActivity.
 * Typing, submitting or tapping the search icon all empty the shared list and call search. Typing
 * waits 400 ms on the shared Handler before searching, so only the last keystroke's text is sent.
 * search prepares the "not found" text and sends a GET, and its callback refills the list only if
 * the field still holds the same trimmed text. The inner adapter renders that list directly.
 */
package com.welvevan.videochat.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.classes.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchUserFragment extends Fragment {
    final String TAG = "SearchUserFragment";
    ImageView back;
    RecyclerView recyclerView;
    SearchView searchView;
    /**
     * Backs the adapter directly. Every text change clears it at once, and only search's callback
     * fills it.
     */
    List<User> list = new ArrayList<>();
    /**
     * Holds at most one pending debounced search, because each path clears every queued message
     * before posting or searching.
     */
    Handler handler = new Handler();
    UsersRecyclerViewAdapter adapter = new UsersRecyclerViewAdapter();
    /**
     * Hidden on each keystroke or submit. Its text is set per search, and it is shown only when
     * the server returns an empty array.
     */
    TextView message;

    public SearchUserFragment() {
    }

    /**
     * Passes an empty argument Bundle; the fragment reads nothing from it.
     */
    public static SearchUserFragment newInstance() {
        SearchUserFragment fragment = new SearchUserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_user_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        searchView = view.findViewById(R.id.text);
        message = view.findViewById(R.id.message);
        back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Tapping the search icon searches the text already present. This path leaves the
        // message's visibility as it is.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = searchView.getQuery().toString();
                list.clear();
                adapter.notifyDataSetChanged();
                // A blank or whitespace-only query leaves the list empty and sends no request.
                if(s.trim().length() > 0) {
                    // Drops a pending debounced search so the same text is not fetched a second
                    // time after this immediate one.
                    handler.removeCallbacksAndMessages(null);
                    search(s);
                }
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });
        // Expands the field at once, so it is open for typing when the screen appears. The click
        // listener above does the same whenever it is tapped.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                message.setVisibility(View.GONE);
                list.clear();
                adapter.notifyDataSetChanged();
                if(s.trim().length() > 0) {
                    handler.removeCallbacksAndMessages(null);
                    search(s);
                    return true;
                }
                // Returning false for blank text leaves the submit unhandled by this listener.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                message.setVisibility(View.GONE);
                // Emptying the list on every keystroke keeps results from an older query from
                // sitting under newer text.
                list.clear();
                adapter.notifyDataSetChanged();
                if(s.trim().length() > 0) {
                    // Clearing before posting keeps only the newest keystroke's search. For
                    // example, typing "ab" then "abc" within 400 ms removes the run for "ab", so
                    // only "abc" is searched, 400 ms after the last key.
                    handler.removeCallbacksAndMessages(null);
                    // debounce typing before searching
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // s is the text as of this keystroke, captured when the runnable was
                            // posted. A screen left in the meantime searches nothing.
                            if (isAdded())
                                search(s);
                        }
                    }, 400);
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Trims the query, prepares the message, and sends the GET with parameter q. The trimmed text
     * is kept in q so the callback can compare it with the field.
     */
    private void search(String s) {
        s = s.trim();
        final String q = s;
        // The formatted text uses the trimmed query but stays hidden until an empty response
        // arrives.
        message.setText(getString(R.string.not_founds, s));
        new Request<User[]>(RequestConfig.SOFT_CACHE)
                .listener(User[].class, new Listener<User[]>() {
                    @Override
                    public void onData(User[] response) {
                        // An answer to text that has changed since is dropped: the list and the
                        // message belong to the text now in the field.
                        if (!q.equals(searchView.getQuery().toString().trim())) return;
                        // On an empty result the message appears and the list, cleared below,
                        // stays empty.
                        if(response.length == 0) {
                            message.setVisibility(View.VISIBLE);
                        }
                        // Clearing before adding makes the list hold exactly this response.
                        list.clear();
                        list.addAll(Arrays.asList(response));
                        adapter.notifyDataSetChanged();
                    }
                })
                .setTAG(TAG)
                .addParam("q", s)
                .get("https://chat-server.example/api/searchUser");
    }

    /**
     * Reads the fragment's list field directly and holds no copy, so every change to the list must
     * be followed by notifyDataSetChanged.
     */
    public class UsersRecyclerViewAdapter extends RecyclerView.Adapter<UsersRecyclerViewAdapter.ViewHolder> {
        public UsersRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_search_user, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final User data = list.get(position);
            holder.user_name.setText(data.getUserName());
            holder.user_extra.setText(data.getUserExtra());
            // Loads the user's middle icon, centre-cropped and then clipped to a circle.
            Glide.with(getContext())
                    .load(data.getMiddleIcon())
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.user_icon);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showProfile(data.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Caches the row's view lookups so binding does not search the layout again.
         */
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
