/*
 * Shows a user's profile: name, icon, country and language, counts, gifts, and a button pair that
 * depends on the viewer's relation to the user. Data reaches the profile field from Session for
 * the own profile, which is drawn at once, and from the getProfile request. show() redraws every
 * view from that field. It runs after each response and after each follow or unfollow tap. Follow
 * and unfollow flip the local flag and redraw first, then post the request and refetch the profile
 * when it answers. getUser() is the null-safe access that show() checks before anything else reads
 * profile.
 */
package com.welvevan.videochat.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telnenor.api.ManraApi;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.GiftSync;
import com.welvevan.videochat.LanguageSync;
import com.welvevan.videochat.MainActivity;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.classes.Follow;
import com.welvevan.videochat.classes.Gift;
import com.welvevan.videochat.classes.Profile;
import com.welvevan.videochat.classes.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfileFragment extends Fragment {

    /**
     * Argument key for the profile's user id, written by newInstance and read back in onCreate.
     */
    private static final String USER_ID = "user_id";
    TextView chat_count;
    TextView like_count;
    LinearLayout follow_view;
    LinearLayout follower_view;
    /**
     * Null if the fragment was created without arguments rather than through newInstance.
     */
    private Long userId;
    private TextView user_name;
    private TextView follow_count;
    private TextView follower_count;
    private TextView country;
    private ImageView country_icon;
    private TextView language;
    private ImageView user_icon;
    private Button follow;
    private Button send_message;
    private RecyclerView gifts;
    private ImageView user_type;
    private TextView extra;
    private LinearLayout main_view;
    /**
     * Null until the Session copy or the server response arrives. While it is null, show() hides
     * main_view and returns.
     */
    Profile profile;

    public static ProfileFragment newInstance(Long userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // userId is unboxed by putLong, so a null id throws NullPointerException.
        args.putLong(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getLong(USER_ID);

        }
    }

    /**
     * Returns null when profile is null or holds no user. setCountryLanguage and the click
     * handlers call it without a check and rely on show() having found it non-null.
     */
    public User getUser() {
        return profile == null ? null : profile.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        main_view = view.findViewById(R.id.main_view);
        user_name = view.findViewById(R.id.user_name);
        follow_count = view.findViewById(R.id.follow_count);
        follower_count = view.findViewById(R.id.follower_count);
        country = view.findViewById(R.id.country);
        language = view.findViewById(R.id.language);
        user_icon = view.findViewById(R.id.user_icon);
        user_icon = view.findViewById(R.id.user_icon);
        follow = view.findViewById(R.id.follow);
        send_message = view.findViewById(R.id.send_message);
        gifts = view.findViewById(R.id.gifts);
        follower_view = view.findViewById(R.id.follower_view);
        follow_view = view.findViewById(R.id.follow_view);
        extra = view.findViewById(R.id.extra);
        country_icon = view.findViewById(R.id.country_icon);
        chat_count = view.findViewById(R.id.chat_count);
        like_count = view.findViewById(R.id.like_count);
        user_type = view.findViewById(R.id.user_type);
        // show() runs before any data exists, so main_view starts invisible until get() supplies a
        // profile.
        show();
        get();
        return view;
    }

    private void get() {
        // The own profile is drawn at once from Session. The server request still runs, and its
        // response replaces the local copy; it is drawn only while the screen is still shown.
        if (Session.getUser().isMe(userId)) {
            profile = new Profile(Session.getUser());
            show();
        }
        new Request<Profile>()
                .listener(Profile.class, new Listener<Profile>() {
                    @Override
                    public void onData(Profile value) {
                        profile = value;
                        // The response can arrive after the fragment is removed. show() uses
                        // getString and getContext, which need an attached fragment, so the redraw
                        // is skipped then while profile is still updated.
                        if (isAdded())
                            show();
                    }
                })
                .addParam("user_id", userId)
                .get("https://api.videochat.example/api/getProfile");
    }

    /**
     * Maps the user's country and language codes to display names through CountrySync and
     * LanguageSync. A code with no name hides the matching view instead of showing an empty one.
     */
    private void setCountryLanguage() {
        String country_name = CountrySync.get(getUser().getCountry());
        // Visibility is reset to VISIBLE first because show() runs repeatedly, and an earlier pass
        // may have hidden these views.
        country.setVisibility(View.VISIBLE);
        country_icon.setVisibility(View.VISIBLE);
        if (country_name == null) {
            // The prompt text is still set, though the view is hidden right after.
            country_name = getString(R.string.select_your_country);
            country.setVisibility(View.GONE);
            country_icon.setVisibility(View.GONE);
        }
        country.setText(country_name);
        language.setVisibility(View.VISIBLE);
        String language_name = LanguageSync.get(getUser().getLanguage());
        if (language_name == null) {
            language_name = getString(R.string.select_your_language);
            language.setVisibility(View.GONE);
        }
        language.setText(language_name);
        // With a country code, the flag loads through Glide with the local country drawable as
        // placeholder and error image. A null code uses that drawable directly. The icon is filled
        // even when it was hidden above.
        if (getUser().getCountry() != null) {
            Glide
                    .with(getContext())
                    .load(CountrySync.getFlag(getUser().getCountry()))
                    .error(R.drawable.country)
                    .placeholder(R.drawable.country)
                    .into(country_icon);
        } else {
            country_icon.setImageResource(R.drawable.country);
        }
    }

    /**
     * Rebuilds every view, click listener, layout manager and gift adapter on each call, so it can
     * run as often as profile or the follow flag changes.
     */
    private void show() {
        if (getUser() == null) {
            main_view.setVisibility(View.INVISIBLE);
            return;
        } else {
            main_view.setVisibility(View.VISIBLE);
        }
        setCountryLanguage();
        // The authority icon is a drawable resource id, or null when the user has none.
        if (getUser().getAuthorityIcon() == null) {
            user_type.setVisibility(View.GONE);
        } else {
            user_type.setVisibility(View.VISIBLE);
            user_type.setImageResource(getUser().getAuthorityIcon());
        }
        // The like and chat counts come from the Profile itself, while the rest is read from its
        // User.
        like_count.setText(String.valueOf(profile.getOwnerLikeCount()));
        chat_count.setText(String.valueOf(profile.getChatCount()));
        if (getUser().getAge() == null) {
            extra.setVisibility(View.GONE);
        } else {
            extra.setVisibility(View.VISIBLE);
            // The age is passed as a string into the user_age format resource.
            extra.setText(getString(R.string.user_age, String.valueOf(getUser().getAge())));
        }
        user_name.setText(getUser().getUserName());
        follow_count.setText(String.valueOf(getUser().getFollowCount()));
        follower_count.setText(String.valueOf(getUser().getFollowerCount()));
        follow_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list opens only when the count is above zero. follow_view passes false and
                // follower_view passes true as the second argument.
                if (getUser().getFollowCount() > 0)
                    ((MainActivity) getActivity()).setFragment(
                            UserFollowersFragment.newInstance(getUser().getId(), false));
            }
        });
        follower_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getUser().getFollowerCount() > 0)
                    ((MainActivity) getActivity()).setFragment(
                            UserFollowersFragment.newInstance(getUser().getId(), true));
            }
        });
        // Reset on every pass along with the button's text and listener, since each branch below
        // reuses the same button.
        follow.setVisibility(View.VISIBLE);
        // On the own profile, the follow button becomes an edit button and messaging is hidden.
        if (getUser().isMe(Session.getUser().getId())) {
            send_message.setVisibility(View.GONE);
            follow.setText(getString(R.string.edit_profile));
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserEditFragment.newDialog(getChildFragmentManager());
                }
            });
        } else if (getUser().isFollowed()) {
            send_message.setVisibility(View.VISIBLE);
            send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls MessagesFragment.newMessage with this user's id, then selects the
                    // nav_message item in MainActivity's navigation.
                    MessagesFragment.newMessage(getUser().getId());
                    ((MainActivity) getActivity())
                            .navigation.setSelectedItemId(R.id.nav_message);
                }
            });
            follow.setText(getString(R.string.unfollow));
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is flipped and the screen redrawn before the request is sent, so
                    // the button changes at once. The response then calls get(), which replaces
                    // profile with the server's copy.
                    getUser().setIsFollowed(false);
                    show();
                    new Request<Follow>()
                            .listener(Follow.class, new Listener<Follow>() {
                                @Override
                                public void onData(Follow value) {
                                    get();
                                }
                            })
                            .addParam("user_id", getUser().getId())
                            .post("https://api.videochat.example/api/unFollow");
                }
            });
        } else if (!getUser().isFollowed()) {
            // For users not followed, the message button stays visible but only shows the
            // you_must_follow error.
            send_message.setVisibility(View.VISIBLE);
            send_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ManraApi.errorMessage(getString(R.string.you_must_follow));
                }
            });
            follow.setText(getString(R.string.follow));
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the unfollow path: the flag is set locally, the screen redrawn, and
                    // the profile refetched once the follow request answers.
                    getUser().setIsFollowed(true);
                    show();
                    new Request<Follow>()
                            .listener(Follow.class, new Listener<Follow>() {
                                @Override
                                public void onData(Follow value) {
                                    get();
                                }
                            })
                            .addParam("user_id", getUser().getId())
                            .post("https://api.videochat.example/api/follow");
                }
            });
        } else {
            follow.setVisibility(View.GONE);
            send_message.setVisibility(View.GONE);
        }
        // The user_icon drawable serves as both placeholder and error image, cropped to a circle.
        Glide.with(getContext())
                .load(getUser().getMiddleIcon())
                .centerCrop()
                .placeholder(R.drawable.user_icon)
                .error(R.drawable.user_icon)
                .apply(RequestOptions.circleCropTransform())
                .into(user_icon);

        // The grid has four columns. A fresh layout manager is set on every show() pass.
        gifts.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // GiftSync.editGiftsList builds the list from the profile's gifts, and the sort orders it
        // by sort() descending, so values 1, 3, 2 become 3, 2, 1.
        List<Gift> list = GiftSync.editGiftsList(this.profile.getGifts());
        Collections.sort(list, new Comparator<Gift>() {
            @Override
            public int compare(Gift gift, Gift t1) {
                return t1.sort().compareTo(gift.sort());
            }
        });
        gifts.setAdapter(new GiftsAdapter(list));
    }

    /**
     * Holds the list handed in by show(), which builds a new adapter on each pass instead of
     * updating this one.
     */
    public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> {
        private List<Gift> list;

        public GiftsAdapter(List<Gift> gifts) {
            list = gifts;
        }

        @Override
        public GiftsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_gift_item, parent, false);
            return new GiftsAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GiftsAdapter.ViewHolder holder, int position) {
            Gift gift = list.get(position);
            // getIconId is used as a drawable resource id. The count is shown as plain text below
            // it.
            holder.image.setImageResource(gift.getIconId());
            holder.count.setText(String.valueOf(gift.getCount()));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView count;
            public final ImageView image;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                count = view.findViewById(R.id.count);
                image = view.findViewById(R.id.image);
            }
        }
    }

}
