/*
 * Supplies a ViewPager with a fixed count of pages, each a centred TextView made on demand, added
 * to the container and removed again when the pager drops it. The page view itself is the key
 * object the pager tracks.
 */
package com.calravio.pickit;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The four pages of the welcome guide, one for each page dot.
 */
public class CustomPagerAdapter extends PagerAdapter {
    Context context;

    public CustomPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        // The label is one-based against getCount(), so position 0 shows "1 / 4".
        page.setText((position + 1) + " / " + getCount());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the very view it added.
        return view == object;
    }
}
