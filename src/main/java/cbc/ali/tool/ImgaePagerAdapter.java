/*
 * Adapts a QsPagerListener to a ViewPager. The listener builds each page's view; the adapter adds
 * that view to the pager, removes it again and uses it as the page key. With recycling on and more
 * than one real page, the pager sees a huge count and positions wrap around the real pages.
 */
package cbc.ali.tool;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ImgaePagerAdapter extends PagerAdapter {
	private boolean isRecycle = false;

	private int realCount;
	private QsPagerListener litener;

	public ImgaePagerAdapter(QsPagerListener litener, int count) {
		this.litener = litener;
		this.realCount = count;
	}

	@Override
	public int getCount() {
		if (isRecycle && realCount > 1) {
			return Integer.MAX_VALUE;
		} else {
			return realCount;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Object ob = null;
		// Wraps the pager position into the real range: with three real pages, position 7 maps to
		// page 1. A zero count skips the modulo, so there is no division by zero.
		position = realCount > 0 ? position % realCount : position;

		if (litener != null) {
			ob = litener.instantiateItem((ViewPager) container, position);
			if (ob != null) {
				((ViewPager) container).addView((View) ob, 0);
			}
		}
		return ob;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if (object != null) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * 
	 * 设置真实的ｃｏｕｎｔ　不是ｇｅｔｃｏｕｎｔ（）返回的ｄｕｐｉｃａｔｅ数据
	 * 
	 * @param realCount
	 */
	public void setRealCount(int realCount) {
		this.realCount = realCount;
	}

	public void setRecycle(boolean isRecycle) {
		this.isRecycle = isRecycle;
	}
}
