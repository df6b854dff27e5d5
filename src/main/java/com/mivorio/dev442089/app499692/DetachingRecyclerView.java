/*
 * A RecyclerView that drops its adapter whenever it is detached from its window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true makes RecyclerView remove and recycle the child views it already shows, not
        // just unset the adapter.
        swapAdapter(null, true);
    }
}
