/*
 * Shows a horizontal strip of text items in which the item under the view's centre line is the
 * current one, and reports presses and selections to a Listener. setItems builds one TextView per
 * item in a LinearLayout inside a RelativeLayout child. layoutItems runs through the Handler once
 * the width is known, widens the end margins by half the width and records each item's x anchor.
 * select recolours an item, smooth-scrolls it to the centre and notifies the listener; touch and
 * D-pad input drive it. A selection asked for before anchors exist waits in pendingPosition.
 */
package info.welbedor.aerialtv.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.welbedor.aerialtv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ItemScroller extends HorizontalScrollView {
    /**
     * Bound to the looper of the thread that constructs the view, which runs the layout work
     * posted below.
     */
    private final Handler handler = new Handler();

    public interface Listener<T> {
        void onPress();
        void onItemSelected(T item);
    }

    private final ArrayList<TextView> itemViews = new ArrayList<>();
    /**
     * Keys are item anchors in content x, so floorEntry on the centre x finds the item under it.
     * Only layoutItems rebuilds this map, and it is read under its own lock.
     */
    private final TreeMap<Integer ,TextView> viewsByPosition = new TreeMap<>();
    private final Map<TextView, Integer> positionByView = new HashMap<>();
    /**
     * Maps each view back to its item for onItemSelected.
     */
    private final Map<TextView, Object> itemValues = new HashMap<>();

    private Listener<Object> listener;
    /**
     * -2 means nothing is waiting; any other value is an item index to select once layoutItems has
     * recorded anchors.
     */
    private int pendingPosition = -2;
    private int textAppearance;
    private int textColor;
    private int selectedTextColor;
    private int backgroundColor;
    private int itemPaddingX;
    private int itemPaddingY;
    private boolean fullWidth;

    private LinearLayout container;
    private TextView selectedView;

    public ItemScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ItemScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ItemScroller,
                defStyleAttr,
                0);

        // Defaults are 10 px and 2 px margins, a transparent background, black text, yellow for
        // the selection and the medium text appearance.
        itemPaddingX = (int) a.getDimension(R.styleable.ItemScroller_scrollerItemPaddingX,10);
        itemPaddingY = (int) a.getDimension(R.styleable.ItemScroller_scrollerItemPaddingY,2);
        backgroundColor = a.getColor(R.styleable.ItemScroller_scrollerBackgroundColor, 0);
        textColor = a.getColor(R.styleable.ItemScroller_scrollerTextColor, Color.BLACK);
        selectedTextColor = a.getColor(R.styleable.ItemScroller_scrollerSelectedTextColor, Color.YELLOW);
        textAppearance = a.getResourceId(R.styleable.ItemScroller_scrollerTextAppearance, android.R.style.TextAppearance_Medium);
        fullWidth = a.getBoolean(R.styleable.ItemScroller_scrollerFullWidth, false);
        a.recycle();
    }

    public <T> void setItems(final List<T> items, final Listener<T> listener, T preselected) {
        // Unchecked cast; the listener only ever receives objects taken from this list.
        this.listener = (Listener<Object>) listener;

        selectedView = null;
        pendingPosition = -2;

        // Built once; later calls keep the container and replace only its children.
        if (container == null) {
            final RelativeLayout relativeLayout = new RelativeLayout(getContext());

            if (fullWidth) {
                relativeLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            } else {
                relativeLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }
            addView(relativeLayout);

            container = new LinearLayout(getContext());

            final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (fullWidth) {
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            container.setLayoutParams(p);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setBackground(new ColorDrawable(backgroundColor));
            relativeLayout.addView(container);
            setHorizontalScrollBarEnabled(false);
        } else
            container.removeAllViews();

        // Cleared under the same lock that layoutItems and getSelectedTextView hold.
        synchronized (viewsByPosition) {
            itemValues.clear();
            viewsByPosition.clear();
            itemViews.clear();
            positionByView.clear();
        }

        for (T item : items) {
            final TextView view = new TextView(getContext());
            // Plain margins for now; layoutItems later widens the outer margins of the end items.
            setItemMargins(view,itemPaddingX,itemPaddingY,itemPaddingX,itemPaddingY);
            view.setText(item.toString());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                view.setTextAppearance(textAppearance);
            else
                view.setTextAppearance(getContext(), textAppearance);

            view.setTextColor(textColor);
            view.setOnClickListener(itemClickListener);
            container.addView(view);
            itemViews.add(view);
            itemValues.put(view,item);
        }

        if (items.size() > 0) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    requestFocus();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (listener != null) listener.onPress();
                            return true;

                        // Release or cancel snaps the item under the centre line to the exact
                        // centre and reports it. Before anchors exist, nothing is under the centre
                        // and the event is passed on.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            final TextView v = getSelectedTextView();
                            if (v == null) return false;
                            select(v, true);
                            return true;

                        // A drag only recolours the item under the centre, then falls through
                        // without consuming the event.
                        case MotionEvent.ACTION_MOVE:
                            final TextView v2 = getSelectedTextView();
                            if (v2 == null) return false;
                            highlight(v2);
                    }

                    return false;
                }
            });

            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key-down only reports the press. The step happens on the next event for the
                    // same key, such as key-up.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (listener != null) listener.onPress();
                            return true;
                        }
                        final boolean isToGoToLeft = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT;
                        final TextView currentlySelectedView = getSelectedTextView();
                        if (currentlySelectedView == null) return false;

                        final int currentlySelectedIndex = itemViews.indexOf(currentlySelectedView);

                        // Moves one step from the item under the centre. Stepping past either end
                        // leaves the key unconsumed, and nothing moves.
                        final int newSelectionIndex = (isToGoToLeft ? -1 : 1) + currentlySelectedIndex;
                        if (newSelectionIndex < 0 || newSelectionIndex >= itemViews.size()) return false;

                        select(itemViews.get(newSelectionIndex), true);

                        return true;
                    }

                    return false;
                }
            });

            // setItems has just emptied viewsByPosition, so any found index always waits in
            // pendingPosition for layoutItems.
            selectIndex(items.indexOf(preselected));

            // onSizeChanged fires only when the size changes, so an already-sized view lays out
            // the new items here.
            if (getWidth() > 0) layoutItems(getWidth());
        } else {
            setOnTouchListener(null);
        }
    }

    private void selectIndex(final int indexToSelect) {
        // A preselected value that is not in the list (indexOf gives -1) selects nothing.
        if (indexToSelect < 0) return;
        // Without anchors, select has no scroll target, so the index waits.
        if (viewsByPosition.isEmpty()) {
            pendingPosition = indexToSelect;
        } else {
            select(itemViews.get(indexToSelect), true);
        }
    }

    /**
     * Recolours without scrolling or notifying; the drag handler uses only this.
     */
    private void highlight(final TextView v) {
        if (selectedView != null)
            selectedView.setTextColor(textColor);
        v.setTextColor(selectedTextColor);
        selectedView = v;
    }

    private void select(final TextView v, boolean notifyListener) {
        highlight(v);

        // Centres the item's text: its anchor plus the left margin plus half its width, minus half
        // the view width. A 400 px view with 10 px padding and a 60 px item anchored at 200 gives
        // 200 + 10 + 30 - 200 = 40.
        final int scrollX = positionByView.get(v) + itemPaddingX + v.getMeasuredWidth()/2 - getMeasuredWidth()/2;
        smoothScrollTo(scrollX, 0);

        if (notifyListener && listener != null) listener.onItemSelected(itemValues.get(v));
    }

    /**
     * Deferred to the Handler so it runs after the current layout pass, when the items have
     * measured widths.
     */
    private void layoutItems(final int w) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Anchors start at half the view width. That half is added to the first item's
                // left margin and the last item's right margin so both end items can reach the
                // centre; a lone item gets both.
                int currentItemAnchorPosition = w/2;
                if (itemViews.size() == 1) {
                    setItemMargins(itemViews.get(0),itemPaddingX+currentItemAnchorPosition, itemPaddingY, itemPaddingX+currentItemAnchorPosition, itemPaddingY);
                } else if (itemViews.size() > 1) {
                    setItemMargins(itemViews.get(0),itemPaddingX+currentItemAnchorPosition, itemPaddingY, itemPaddingX, itemPaddingY);
                    setItemMargins(itemViews.get(itemViews.size()-1),itemPaddingX, itemPaddingY, itemPaddingX+currentItemAnchorPosition, itemPaddingY);
                }

                synchronized (viewsByPosition) {
                    viewsByPosition.clear();
                    for (TextView v : itemViews) {
                        // The next anchor lies past both margins and this item's width. With 10 px
                        // padding, a 60 px first item at 200 puts the second at 280.
                        viewsByPosition.put(currentItemAnchorPosition, v);
                        positionByView.put(v, currentItemAnchorPosition);
                        currentItemAnchorPosition = currentItemAnchorPosition + itemPaddingX * 2 + v.getMeasuredWidth();
                    }
                }

                // Queued after the anchors are recorded. It applies a waiting index or, failing
                // that, re-centres the current item without notifying the listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingPosition != -2) {
                            selectIndex(pendingPosition);
                            pendingPosition = -2;
                        } else if (selectedView != null) {
                            select(selectedView, false);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutItems(w);
    }


    private TextView getSelectedTextView() {
        // Centre line in content x. floorEntry returns the last item anchored at or left of it, or
        // null when no anchors are recorded.
        final int scrollX = getScrollX() + getMeasuredWidth()/2;
        synchronized (viewsByPosition) {
            final Map.Entry<Integer, TextView> item = viewsByPosition.floorEntry(scrollX);
            if (item == null) return null;
            return  item.getValue();
        }
    }

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            select((TextView) view, true);
        }
    };

    /**
     * Creates fresh wrap-content params each time, so earlier margins are replaced rather than
     * merged.
     */
    private static void setItemMargins(TextView tv, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(left,top,right,bottom);
        tv.setLayoutParams(params);
    }
}
