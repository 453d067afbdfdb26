/*
 * Holds one NuggetDAO and two optional callbacks. CardContainer reads them through the getters and
 * skips each callback that is null.
 */
package com.ralsalin.tinder;

import com.ralsalin.webservice.model.NuggetDAO;

/**
 * One card of the stack: the nugget it shows and what happens when it is dismissed or tapped.
 */
public class CardModel {

    private NuggetDAO nuggetDAO;
    private OnCardDimissedListener mOnCardDimissedListener;
    private OnClickListener mOnClickListener;

    public CardModel(NuggetDAO nuggetDAO) {
        this.nuggetDAO = nuggetDAO;
    }

    public NuggetDAO getNuggetDAO() {
        return nuggetDAO;
    }

    public void setOnCardDimissedListener(OnCardDimissedListener listener) {
        mOnCardDimissedListener = listener;
    }

    public OnCardDimissedListener getOnCardDimissedListener() {
        return mOnCardDimissedListener;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    /**
     * onLike and onDislike run after the card has left the stack; onShare runs while the card
     * stays on it.
     */
    public interface OnCardDimissedListener {
        void onLike();

        void onDislike();

        void onShare();
    }

    public interface OnClickListener {
        void OnClickListener();
    }
}
