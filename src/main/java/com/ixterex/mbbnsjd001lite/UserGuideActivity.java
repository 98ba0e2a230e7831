/*
 * Shows a fixed list of help images in a ViewPager, one image per page, swiped through from first
 * to last. The anonymous PagerAdapter builds each page on demand from a layout and adds it to the
 * pager's container. It removes the page again when the pager drops it, and the page View itself
 * is the key object the pager keeps.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The help pages, one image a page, swiped through.
 */
public class UserGuideActivity extends Activity {

	/**
	 * The order of entries is the page order, and their count is what getCount reports.
	 */
	private static final int[] _helpPages = {
		R.drawable.help_pi_01,
		R.drawable.help_pi_02,
		R.drawable.help_pi_03,
		R.drawable.help_pi_04,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);

		ViewPager viewPager = (ViewPager)this.findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return _helpPages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(UserGuideActivity.this).inflate(R.layout.fragment_help_page, container, false);
				ImageView imageView = (ImageView)page.findViewById(R.id.image_help_page);
				// position runs from 0 to getCount() - 1, so it indexes this array directly.
				imageView.setImageResource(_helpPages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Works because instantiateItem returns the page View itself as the key object.
				return view == object;
			}
		});
	}

}
