package com.telnenor.api.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnenor.api.R;
import com.telnenor.api.android.PurchaseActivity;
import com.telnenor.api.classes.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the activity's in-app SKUs (title and price); tapping one buys it and closes the dialog.
 */
public class SkusDialog extends DialogFragment {
    public static final String TAG = "SkusDialog";

    /**
     * Shows the dialog over the activity; its title is the string textId when not 0, else text.
     * The texts go in the arguments so a recreated dialog keeps them.
     */
    public static SkusDialog newDialog(FragmentManager fragmentManager, PurchaseActivity activity, int textId, String text) {
        SkusDialog dialog = new SkusDialog();
        Bundle args = new Bundle();
        args.putInt("textId", textId);
        args.putString("text", text);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final PurchaseActivity activity = (PurchaseActivity) getActivity();
        int textId = getArguments().getInt("textId");
        View view = inflater.inflate(R.layout.dialog_skus, container, false);
        ((TextView) view.findViewById(R.id.skus_title)).setText(textId != 0 ? getString(textId) : getArguments().getString("text"));
        // Before a sync there is no billing manager, so no SKUs to list.
        final List<SkuItem> items = activity.isSynced() ? activity.getInApps() : new ArrayList<SkuItem>();
        ListView list = view.findViewById(R.id.skus_list);
        list.setEmptyView(view.findViewById(R.id.skus_empty));
        list.setAdapter(new ArrayAdapter<SkuItem>(inflater.getContext(), R.layout.sku_item, items) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null)
                    row = LayoutInflater.from(getContext()).inflate(R.layout.sku_item, parent, false);
                ((TextView) row.findViewById(R.id.sku_title)).setText(items.get(position).getTitle());
                ((TextView) row.findViewById(R.id.sku_price)).setText(items.get(position).getPrice());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                activity.buy(items.get(position).getSkuId());
                dismiss();
            }
        });
        return view;
    }
}
