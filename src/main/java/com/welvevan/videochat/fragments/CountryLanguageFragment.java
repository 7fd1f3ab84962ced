/*
 * Lets the user choose countries or languages from the CountrySync or LanguageSync lists, either
 * one item or up to five. The arguments pick the mode. onCreateView builds the adapter and
 * pre-selects keys from the session user: their own value in single mode, or their filter list in
 * multi mode. The adapter's selected list is the shared state: taps change it and rebind rows, and
 * onDismiss hands its keys to the callback. In single mode a tap closes the dialog at once.
 */
package com.welvevan.videochat.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welvevan.videochat.CountrySync;
import com.welvevan.videochat.LanguageSync;
import com.welvevan.videochat.R;
import com.welvevan.videochat.Session;
import com.welvevan.videochat.classes.CountryLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryLanguageFragment extends DialogFragment {
    /**
     * Used only for log output; newDialog uses its own literal tag.
     */
    private static final String TAG = "CountryLanguageFragment";

    /**
     * Written and read only through this constant, so its exact characters matter only for
     * consistency between newInstance and onCreate.
     */
    private static final String IS_LANGUAGE = "\u0131s_language";
    private static final String IS_MULTI = "is_multi";

    /**
     * Both stay false when no arguments are present, giving a single-choice country dialog.
     */
    boolean isLanguage = false, isMulti = false;

    /**
     * Assigned by newDialog only; it is not part of the arguments Bundle.
     */
    SelectItem selectItem;


    RecyclerView recyclerView;
    Button save;


    /**
     * Replaces any dialog already under the same tag in one transaction, so only one picker is
     * attached; Back pops the entry.
     */
    public static void newDialog(FragmentManager fragmentManager, boolean isLanguage, boolean isMulti, SelectItem selectItem) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("country_language_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        CountryLanguageFragment dialogFragment = newInstance(isLanguage, isMulti);
        dialogFragment.selectItem = selectItem;
        dialogFragment.show(ft, "country_language_fragment");
    }

    public static CountryLanguageFragment newInstance(boolean isLanguage, boolean isMulti) {
        CountryLanguageFragment fragment = new CountryLanguageFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_LANGUAGE, isLanguage);
        args.putBoolean(IS_MULTI, isMulti);
        fragment.setArguments(args);
        return fragment;
    }

    public CountryLanguageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isLanguage = getArguments().getBoolean(IS_LANGUAGE);
            isMulti = getArguments().getBoolean(IS_MULTI);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    /**
     * Created in onCreateView; onDismiss reads its keys, so it must exist before the dialog is
     * dismissed.
     */
    CountryLanguageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_country_language, container, false);
        save = view.findViewById(R.id.save);
        recyclerView = view.findViewById(R.id.items);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryLanguageFragment.this.dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list source follows isLanguage and the preset follows isMulti: either the filter
        // list, or the user's own single value wrapped in a one-element list.
        if (isLanguage) {
            adapter = new CountryLanguageAdapter(LanguageSync.getList());
            recyclerView.setAdapter(adapter);
            if (isMulti) {
                adapter.selected(Session.getUser().getFLanguage());
            } else {
                adapter.selected(Arrays.asList(Session.getUser().getLanguage()));
            }
        } else {
            adapter = new CountryLanguageAdapter(CountrySync.getList());
            recyclerView.setAdapter(adapter);
            if (isMulti) {
                adapter.selected(Session.getUser().getFCountry());
            } else {
                adapter.selected(Arrays.asList(Session.getUser().getCountry()));
            }
        }


        return view;
    }

    public class CountryLanguageAdapter extends RecyclerView.Adapter<CountryLanguageAdapter.ViewHolder> {
        /**
         * list is every row shown; selected is the chosen subset in the order added, matched to
         * rows by key.
         */
        private List<CountryLanguage> list = new ArrayList<>();
        private List<CountryLanguage> selected = new ArrayList<>();
        /**
         * The limit applies only to taps; presets from selected(List) are added without checking
         * it.
         */
        private int maxSelect = 5;

        public CountryLanguageAdapter(List<CountryLanguage> list) {
            selected.clear();
            this.list = list;
        }

        private boolean isThere(String key) {
            boolean there = false;
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).getKey().equals(key)) {
                    there = true;
                    break;
                }
            }
            return there;
        }

        /**
         * Appends every item whose key appears in selectedList, in selectedList's order. Unknown
         * keys are skipped, a repeated key adds the item twice, and a null list changes nothing.
         * It runs once on a fresh adapter, so appending equals replacing.
         */
        public void selected(List<String> selectedList) {
            if (selectedList == null) {
                return;
            }
            for (int i = 0; i < selectedList.size(); i++) {

                for (int y = 0; y < list.size(); y++) {
                    if (selectedList.get(i).equals(list.get(y).getKey())) {
                        selected.add(list.get(y));
                    }
                }

            }
            notifyDataSetChanged();
        }

        /**
         * Builds a fresh list on each call, in selection order, so the caller may change it
         * without touching the adapter.
         */
        public List<String> getSelectedKeys() {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < selected.size(); i++) {
                keys.add(selected.get(i).getKey());
            }
            return keys;
        }

        /**
         * Tap handler. Single mode makes the item the only choice and closes at once, so onDismiss
         * reports it. Multi mode toggles the item and adds only while fewer than maxSelect are chosen.
         */
        private void selected(CountryLanguage countryLanguage) {
            boolean isChangeCount = false;
            // In single mode the return skips the notify below, since the dialog is closing and
            // onDismiss reports the one key.
            if (!isMulti) {
                selected.clear();
                selected.add(countryLanguage);
                CountryLanguageFragment.this.dismiss();
                return;
            } else {

                // Example with maxSelect 5: tapping a chosen item removes it, and tapping a new
                // one adds it while four or fewer are chosen. With five chosen, the tap is
                // ignored.
                if (isThere(countryLanguage.getKey())) {
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.get(i).getKey().equals(countryLanguage.getKey())) {
                            selected.remove(i);
                            isChangeCount = true;
                            break;
                        }
                    }
                } else if (selected.size() < maxSelect) {
                    selected.add(countryLanguage);
                    isChangeCount = true;
                }
            }

            // Rebinding every row refreshes highlights and the enabled state of the other
            // checkboxes, which depends on the total count.
            if (isChangeCount) {
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d(TAG, "onCreateViewHolder: ");
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.country_language_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final CountryLanguage data = list.get(position);
            holder.name.setText(data.getValue());
            if (isLanguage) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                // The flag is looked up by country key; the country drawable shows while loading
                // and on failure.
                Glide.with(getContext())
                        .load(CountrySync.getFlag(data.getKey()))
                        .error(R.drawable.country)
                        .placeholder(R.drawable.country)
                        .into(holder.icon);
            }

            // Row state is drawn from selected on each bind, not kept in the holder, so a recycled
            // row cannot carry a stale check.
            if (isThere(data.getKey())) {
                holder.mView.setBackgroundColor(Color.parseColor("#3700A8FF"));
                holder.check_box.setChecked(true);
            } else {
                holder.mView.setBackgroundColor(Color.TRANSPARENT);
                holder.check_box.setChecked(false);
            }

            // The row and the checkbox both route to selected(data). A checkbox click flips its
            // own state first, and the rebind after a change resets it to match selected.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected(data);
                }
            });

            // Once maxSelect items are chosen, unchecked boxes are disabled while checked ones
            // stay enabled so they can be cleared. The row itself stays clickable, and selected
            // ignores the extra tap.
            if (!holder.check_box.isChecked()) {
                if (selected.size() >= maxSelect) {
                    holder.check_box.setEnabled(false);
                } else {
                    holder.check_box.setEnabled(true);
                }
            } else {
                holder.check_box.setEnabled(true);
            }

            holder.check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the row's views once, so each bind reuses them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView name;
            public final CheckBox check_box;
            public final ImageView icon;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                name = view.findViewById(R.id.name);
                check_box = view.findViewById(R.id.check_box);
                icon = view.findViewById(R.id.icon);
            }

        }
    }

    /**
     * Package-private callback; it receives keys, not CountryLanguage objects.
     */
    interface SelectItem {
        void onSelect(List<String> selected);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the current keys on every dismissal by the user, including Save and Back. A
        // dialog closed by its screen's end, or recreated by the system without a caller, reports
        // nothing.
        if (selectItem != null && isAdded())
            selectItem.onSelect(adapter.getSelectedKeys());
    }
}
