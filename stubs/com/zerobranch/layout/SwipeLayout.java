/*
 * Stand-in for the SwipeLayout library, which no registry here serves: a small working
 * replacement written from the app's calls. The row's first child follows a horizontal swipe;
 * released past a third of the width it opens (LEFT when swiped to the left, RIGHT to the right),
 * else it goes back and the layout reports onClose.
 */
package com.zerobranch.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public interface SwipeActionsListener {
        void onOpen(int direction, boolean isContinuous);

        void onClose();
    }

    private final int touchSlop;
    private SwipeActionsListener actionsListener;
    private float downX;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnActionsListener(SwipeActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getChildAt(0);
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) <= touchSlop && !open) {
                    content.setTranslationX(0);
                    performClick();
                    return true;
                }
                if (Math.abs(dx) > getWidth() / 3f) {
                    content.setTranslationX(dx < 0 ? -getWidth() : getWidth());
                    open = true;
                    if (actionsListener != null)
                        actionsListener.onOpen(dx < 0 ? LEFT : RIGHT, false);
                    return true;
                }
                // falls through: not far enough, the row goes back
            case MotionEvent.ACTION_CANCEL:
                content.setTranslationX(0);
                if (open || dx != 0) {
                    open = false;
                    if (actionsListener != null)
                        actionsListener.onClose();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
