/*
 * First-run guide that pages through five full-screen images with a row of dot indicators. The
 * layout is inflated by hand and wired up before setContentView. The page list is built first,
 * because the dot count comes from its size, and the pager's listener keeps the highlighted dot on
 * the current page. The start button appears only on the last page; it opens MainActivity and
 * closes the guide.
 */
package com.taltarix.wenjin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
	private TextView start;
	private ViewPager viewPager;
	private ViewGroup viewGroup;
	private ImageView[] imageDots;
	private List<View> viewList;
	private ViewGroup view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This inflates the layout and looks up its views; it has to run before initViewPager,
		// which adds dots to viewGroup, and before setContentView, which uses the inflated view.
		findViewById();
		initViewPager();
		setContentView(view);
	}

	protected void findViewById() {
		view = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.viewpager, null);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		viewGroup = (ViewGroup) view.findViewById(R.id.viewGroup);
		start = (TextView) view.findViewById(R.id.tv_guide_start);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this,
						MainActivity.class));
				finish();
			}
		});
	}

	private void initViewPager() {
		// The page list must exist before the dots are built and before the adapter is given that
		// list.
		setViewPager();
		setViewPageDot();
		viewPager.setAdapter(new ViewPagerAdapter(viewList));
	}

	private void setViewPager() {
		viewList = new ArrayList<View>();
		viewList.add(getView(R.drawable.bg_main_guide));
		viewList.add(getView(R.drawable.a));
		viewList.add(getView(R.drawable.b));
		viewList.add(getView(R.drawable.c));
		viewList.add(getView(R.drawable.d));
	}

	private void setViewPageDot() {
		imageDots = new ImageView[viewList.size()];
		for (int i = 0; i < imageDots.length; i++) {
			ImageView imageDot = new ImageView(this);
			imageDot.setPadding(15, 15, 15, 15);
			// Dots are 15×15 pixels with a 15-pixel right margin; the first page starts out
			// checked.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(15, 15);
			param.setMargins(0, 0, 15, 0);
			imageDot.setLayoutParams(param);
			if (i == 0) {
				imageDot.setBackgroundResource(R.drawable.check);
			} else {
				imageDot.setBackgroundResource(R.drawable.no_check);
			}
			imageDots[i] = imageDot;
			viewGroup.addView(imageDot);
		}
		viewPager.setOnPageChangeListener(pcl);
	}

	private ViewPager.OnPageChangeListener pcl = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < imageDots.length; i++) {
				if (i == position) {
					if (position == imageDots.length - 1) {
						start.setVisibility(View.VISIBLE);
					} else {
						start.setVisibility(View.GONE);
					}
					imageDots[i]
							.setBackgroundResource(R.drawable.check);
				} else {
					imageDots[i]
							.setBackgroundResource(R.drawable.no_check);
				}
			}

		}
	};

	/**
	 * Each page view is created in advance and kept in the list, so the object that
	 * instantiateItem returns is the view itself, and isViewFromObject can compare by identity.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList == null ? 0 : viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}

	private View getView(int resId) {
		// Each page inflates help_item and stretches the given drawable to fill it with FIT_XY.
		View view = LayoutInflater.from(this).inflate(R.layout.help_item, null);
		ImageView imgViewPager = (ImageView) view
				.findViewById(R.id.imageView);
		imgViewPager.setImageDrawable(getResources().getDrawable(resId));
		imgViewPager.setScaleType(ImageView.ScaleType.FIT_XY);
		return view;

	}



	public void onBackClicked(View v) {
		finish();
	}
}
