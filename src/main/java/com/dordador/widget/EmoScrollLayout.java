/*
 * Fills an emoji picker from EmojiSpanner.emojiResIds. The emojis are split into pages of 32, each
 * page an 8-column grid added to a ScrollLayout, with one dot image per page in an indicator row.
 * The pages are built once, on the first measure or layout pass that finds the child views from
 * the inflated layout. When the ScrollLayout reports a new screen, currentPage and the dots are
 * updated. A grid tap on the current page passes its AppEntry to the chooser listener.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordador.util.EmojiSpanner;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.AppEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoScrollLayout extends LinearLayout implements
        AdapterView.OnItemClickListener {
    private ScrollLayout scrollLayout = null;
    private FrameLayout indicatorFrame = null;
    private LinearLayout indicatorLayout = null;
    ImageView[] pageIndicators = null;
    private GridView[] gridViews = null;

    /**
     * Index of the page on screen. It is kept in step by the ScrollLayout's screen change
     * callback, and onItemClick uses it to pick the grid.
     */
    int currentPage = 0;

    private Context context;
    /**
     * Guards setupPages so the grids and dots are added only once, even though measure and layout
     * passes repeat.
     */
    private boolean initialized = false;

    public EmoScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmoScrollLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs before the superclass lays out, so the pages exist by then; after the first build,
        // only the view lookups repeat.
        setupPages(context);

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setupPages(context);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setupPages(Context context) {
        scrollLayout = (ScrollLayout) findViewById(R.id.emo_scroll_contect);
        indicatorFrame = (FrameLayout) findViewById(R.id.page_indicator_img_frame);
        indicatorLayout = (LinearLayout) indicatorFrame
                .findViewById(R.id.page_indicator_img_layout);

        // Builds only when all three child views are found and nothing has been built yet.
        if (indicatorFrame != null && scrollLayout != null
                && indicatorLayout != null && !initialized) {
            if (scrollLayout != null) {
                Resources res = getContext().getResources();
                ArrayList<AppEntry> allEmos = new ArrayList<AppEntry>();
                HashMap<String, Integer> emojiResIds = EmojiSpanner.emojiResIds;

                if (null != emojiResIds) {
                    for (String emo : emojiResIds.keySet()) {
                        Integer resId = emojiResIds.get(emo);
                        // Entries whose resource id is 0 are skipped, and each kept entry's text
                        // is its key in square brackets. Emoji order follows the map's iteration
                        // order.
                        if (resId != 0x00) {
                            allEmos.add(new AppEntry("[" + emo + "]", res
                                    .getDrawable(resId)));
                        }
                    }
                }

                int emoTotal = allEmos.size();
                // One page per full block of 32, plus one: 70 emojis give 70 / 32 + 1 = 3 pages,
                // holding items 0-31, 32-63 and 64-69. With no emojis there is still one page,
                // holding an empty grid.
                int numOfPage = (emoTotal / 32 + 1);

                gridViews = new GridView[numOfPage];

                for (int numOfIndex = 0; numOfIndex < numOfPage; numOfIndex++) {
                    List<AppEntry> emoEntry = new ArrayList<AppEntry>();

                    int startIndex = numOfIndex * 32;
                    int endIndex = startIndex + 32;

                    // The last page's end is clamped to the total so subList stays in range.
                    if (endIndex >= emoTotal) {
                        endIndex = emoTotal;
                    }

                    // subList returns a view onto allEmos, not a copy.
                    emoEntry = allEmos.subList(startIndex, endIndex);

                    gridViews[numOfIndex] = new GridView(context);
                    gridViews[numOfIndex].setNumColumns(8);
                    gridViews[numOfIndex]
                            .setSelector(android.R.color.transparent);

                    ViewGroup.LayoutParams gvParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    gridViews[numOfIndex].setLayoutParams(gvParams);
                    scrollLayout.addView(gridViews[numOfIndex]);

                    gridViews[numOfIndex].setAdapter(new EmoItemAdapter(
                            context, emoEntry));
                    // All grids share this view as their item click listener; onItemClick tells
                    // them apart by comparing parent with the current page's grid.
                    gridViews[numOfIndex].setOnItemClickListener(this);
                }
            }

            if (scrollLayout.getChildCount() > 0) {
                // One dot per child of the ScrollLayout, with the first one marked selected
                // because the first page is shown first.
                pageIndicators = new ImageView[(scrollLayout.getChildCount())];

                for (int i = 0; i < pageIndicators.length; i++) {
                    pageIndicators[i] = new ImageView(context);
                    if (i == 0) {
                        pageIndicators[i]
                                .setImageResource(R.drawable.page_indicator_selected);
                    } else {
                        pageIndicators[i]
                                .setImageResource(R.drawable.page_indicator);
                    }
                    indicatorLayout.addView(pageIndicators[i]);
                }

                invalidate();
            }

            if (scrollLayout != null) {
                scrollLayout
                        .setOnCurrentScreenChanged(new ScrollLayout.OnCurrentScreenChangedListener() {
                                    @Override
                                    public void onCurrentScreenChanged(int index) {
                                        // Every dot is reset on each change, so only the dot at
                                        // index is shown as selected.
                                        currentPage = index;
                                        if (pageIndicators != null
                                                && pageIndicators.length >= index) {
                                            for (int i = 0; i < pageIndicators.length; i++) {
                                                if (i == index) {
                                                    pageIndicators[i]
                                                            .setImageResource(R.drawable.page_indicator_selected);
                                                } else {
                                                    pageIndicators[i]
                                                            .setImageResource(R.drawable.page_indicator);
                                                }
                                            }

                                            invalidate();
                                        }
                                    }
                                });
            }

            initialized = true;
        }
    }

    private OnEmoItemChooserListener emoItemChooserListener;

    public interface OnEmoItemChooserListener {
        public void onEmoItemSelected(AppEntry item);
    }

    public void setOnEmoItemChooserListener(
            OnEmoItemChooserListener listener) {
        emoItemChooserListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps are handled only when they come from the grid of the page on screen; position is
        // then an index into that page's slice.
        if (gridViews[currentPage] != null && parent == gridViews[currentPage]) {
            EmoItemAdapter adapter = (EmoItemAdapter) gridViews[currentPage]
                    .getAdapter();
            AppEntry item = adapter.getItem(position);
            if (emoItemChooserListener != null && item != null) {
                emoItemChooserListener.onEmoItemSelected(item);
            }
        }
    }

    private final class EmoItemAdapter extends ArrayAdapter<AppEntry> {

        public EmoItemAdapter(Context context, List<AppEntry> emoEntry) {
            // Resource id 0 is passed because getView inflates its own layout instead of using the
            // adapter's default.
            super(context, 0, emoEntry);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are reused, and only their image is replaced.
                convertView = inflate(context, R.layout.emo_item, null);
            }

            AppEntry entry = getItem(position);
            ((ImageView) convertView.findViewById(R.id.emo_item))
                    .setImageDrawable(entry.icon);
            return convertView;
        }
    }
}
