/*
 * Presents a swipeable sequence of full-size help images with a row of indicator dots beneath
 * them. onCreate inflates the viewpager layout by hand. initViewPager then builds one page view
 * per drawable, adds one dot per page to the viewGroup container and registers the page listener
 * before setting the adapter. Only after that does the inflated root become the content view. The
 * page list and the dot array share indices, so the listener can highlight dot i when page i is
 * selected. findViewById must run before initViewPager, because the latter uses viewPager and
 * viewGroup.
 */
package com.taltarix.wenjin.setting;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity {


    /**
     * Root of the manually inflated viewpager layout, handed to setContentView once the pager is
     * filled.
     */
    private ViewGroup view;
    private ViewPager viewPager;
    private List<View> viewList;
    private ViewGroup viewGroup;
    /**
     * One dot per page in the same order as viewList, indexed by page position in the listener.
     */
    private ImageView imageDots[];

	private ViewPager.OnPageChangeListener pcl = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Exactly one dot shows check. For position 2 of the seven pages, dot 2 gets check and the
		// other six get no_check.
		public void onPageSelected(int position) {
			for (int i = 0; i < imageDots.length; i++) {
				if (i == position)
					imageDots[i].setBackgroundResource(R.drawable.check);
				else
					imageDots[i].setBackgroundResource(R.drawable.no_check);
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById();
		initViewPager();
		setContentView(view);
	}

    /**
     * This no-argument method overloads, rather than overrides, Activity.findViewById(int), and it
     * fills the three view fields.
     */
    protected void findViewById(){
    	// Inflated with a null parent because this view itself becomes the content view.
    	view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.viewpager, null);
    	viewPager = (ViewPager)view.findViewById(R.id.viewPager);
    	viewGroup = (ViewGroup)view.findViewById(R.id.viewGroup);
    }

    private void initViewPager(){
    	setViewPager();
        setViewPageDot();
        viewPager.setAdapter(new ViewPagerAdapter(viewList));
    }
    private void setViewPager() {
        viewList = new ArrayList<View>();
        //此处可以使用启动图
        viewList.add(this.getView(R.drawable.bg_main_guide));
        viewList.add(this.getView(R.drawable.a));
        viewList.add(this.getView(R.drawable.b));
        viewList.add(this.getView(R.drawable.c));
        viewList.add(this.getView(R.drawable.d));
        viewList.add(this.getView(R.drawable.e));
        viewList.add(this.getView(R.drawable.f));
    }
    private void setViewPageDot() {
        // Sized from viewList, so setViewPager must already have filled the page list.
        imageDots = new ImageView[viewList.size()];
        for (int i = 0; i < imageDots.length; i++) {
            ImageView imageDot = new ImageView(this);
            imageDot.setPadding(15, 15, 15, 15);
            // LayoutParams takes raw pixels, so each dot is 15 by 15 px with a 15 px gap to its
            // right.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(15, 15);
            param.setMargins(0, 0, 15, 0);
            imageDot.setLayoutParams(param);
            // The first dot starts checked to match the pager's initial page 0.
            if (i == 0) {
                imageDot.setBackgroundResource(R.drawable.check);
            } else {
                imageDot.setBackgroundResource(R.drawable.no_check);
            }
            imageDots[i] = imageDot;
            viewGroup.addView(imageDot);
        }
        // setOnPageChangeListener holds a single listener and replaces any earlier one.
        viewPager.setOnPageChangeListener(pcl);
    }

    private View getView(int drawabaleId){
    	// Each page inflates its own help_item, so every page is a separate view with no parent
    	// until the adapter adds it.
    	View view = LayoutInflater.from(this).inflate(R.layout.help_item, null);
    	ImageView imgViewPager = (ImageView)view.findViewById(R.id.imageView);
        imgViewPager.setImageDrawable(getResources().getDrawable(drawabaleId));
        // FIT_XY stretches the image to fill both dimensions without keeping its aspect ratio.
        imgViewPager.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }
    
    /**
     * Adapter over a fixed list of prebuilt views that adds pages to the container and removes
     * them, never recreating them. Each page's key object is the view itself.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private List<View> viewList;

        public ViewPagerAdapter(List<View> viewList){
            this.viewList = viewList;
        }
        @Override
        public int getCount() {
            // A null list is treated as zero pages.
            return viewList == null ? 0 : viewList.size();
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instance that instantiateItem added, so it can be added again
            // when the user swipes back.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }
    public void onBackClicked(View v) {
        finish();
    }
}
