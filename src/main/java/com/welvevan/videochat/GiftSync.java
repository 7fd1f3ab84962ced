/*
 * Caches the server's gift list, keeping only gifts that have a drawable named gift_<id> in the
 * app. sync's soft-cache request clears the static list and refills it with the filtered gifts.
 * getChatGifts also drops gifts whose type is an admin, verified-user or moderator level the
 * session user lacks, and getGift finds one by id.
 */
package com.welvevan.videochat;

import com.telnenor.api.ManraApi;
import com.telnenor.api.request.Request;
import com.telnenor.api.request.RequestConfig;
import com.telnenor.api.request.interfaces.Listener;
import com.welvevan.videochat.classes.Gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for sync the local gift data vs remote data
 */
public class GiftSync {

    private static List<Gift> gifts = new ArrayList<>();

    /**
     * Clears and refills the same list object instead of replacing it, so a list already returned
     * by getGifts sees the new contents.
     */
    private static void setGifts(List<Gift> newGifts) {
        gifts.clear();
        gifts.addAll(editGiftsList(newGifts));
    }

    public static List<Gift> editGiftsList(List<Gift> list) {
        List<Gift> newList = new ArrayList<>();
        for (int c = 0; c < list.size(); c++) {
            // getIdentifier returns 0 when no such resource exists; e.g. id 7 looks up drawable
            // gift_7, and a gift without it is dropped.
            int iid = ManraApi.getContext().getResources().getIdentifier("gift_" + list.get(c).getId(), "drawable", ManraApi.getContext().getPackageName());
            if (iid != 0) {
                // Sets the icon id on the incoming Gift objects themselves rather than on copies.
                list.get(c).setIconId(iid);
                newList.add(list.get(c));
            }
        }
        return newList;
    }

    public static void sync() {
        new Request<Gift[]>(RequestConfig.SOFT_CACHE)
                .listener(Gift[].class, new Listener<Gift[]>() {
                    @Override
                    public void onData(Gift[] newGifts) {
                        setGifts(Arrays.asList(newGifts));
                    }
                }).get(AppUrl.GET_GIFTS);
    }

    public static List<Gift> getGifts() {
        if (gifts == null)
            sync();
        return gifts;
    }

    public static List<Gift> getChatGifts() {
        if (gifts == null)
            sync();
        // Builds a new list on each call, so changes to it do not touch the cache.
        List<Gift> chatGifts = new ArrayList<>();
        for (int c = 0; c < gifts.size(); c++) {
            // Gifts of these three auth types are kept only when controlAuth passes for the
            // current user; all other types are kept.
            if (gifts.get(c).getType() == TypeHelper.AUTH_ADMIN || gifts.get(c).getType() == TypeHelper.AUTH_VERIFIED_USER ||
                    gifts.get(c).getType() == TypeHelper.MODERATOR) {
                if (Session.getUser().controlAuth(gifts.get(c).getType()))
                    chatGifts.add(gifts.get(c));
            } else
                chatGifts.add(gifts.get(c));
        }
        return chatGifts;
    }

    public static Gift getGift(int id) {
        for (int c = 0; c < gifts.size(); c++) {
            if (gifts.get(c).getId() == id && gifts.get(c).getIconId() != null) {
                return gifts.get(c);
            }
        }
        return null;
    }
}
