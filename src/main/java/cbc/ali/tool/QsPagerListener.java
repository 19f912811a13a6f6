package cbc.ali.tool;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Called with the position already reduced modulo the real count. A null return adds no page.
 */
public interface QsPagerListener {

	/**
	 * 返回view
	 * @param container view
	 * @param position  pager position
	 * @return
	 */
	public View instantiateItem(ViewPager container, int position);
}
