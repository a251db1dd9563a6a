package ru.dralelor.vkt4.captchaviewhelper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.dralelor.vkt4.CaptchaViewAdapter;

/**
 * Lets the captcha's tiles be dragged in all four directions of the grid and hands each move to the
 * adapter. Drags start through CaptchaViewAdapter.OnDragStartListener, so long press and swipe are off.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final CaptchaViewAdapter mAdapter;

    public SimpleItemTouchHelperCallback(CaptchaViewAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
