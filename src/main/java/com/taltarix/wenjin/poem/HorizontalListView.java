/*
 * A horizontally scrolling AdapterView that lays items out from right to left. Child 0 sits at the
 * right edge and shows mFirstVisiblePosition, and higher positions extend leftwards. onLayout
 * rebuilds the children from mFirstVisiblePosition and mDisplayOffset. GestureDetector callbacks
 * and a Scroller-driven fling feed trackMotionScroll, which shifts the children, recycles
 * off-screen views through mRemovedViewQueue, fills the gaps and clamps both ends. onDown arms the
 * page flags, and onTouchEvent reports them to the listener on ACTION_UP.
 */
package com.taltarix.wenjin.poem;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> implements GestureDetector.OnGestureListener {
	protected ListAdapter mAdapter;
	/**
	 * Adapter position of child 0, the rightmost visible item.
	 */
	private int mFirstVisiblePosition;
	/**
	 * Distance of child 0's right edge, plus its right margin, past the right padding edge. For
	 * example, width 500, paddingRight 10, margin 0 and right edge 520 give an offset of 30.
	 */
	private int mDisplayOffset = 0;
	
	protected Scroller mScroller;
	private GestureDetector mGesture;
	/**
	 * Detached views waiting to be passed to getView as convertView. Whatever is left after a pass
	 * is removed for good.
	 */
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private onNextPageRequestedListener pageListener;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private synchronized void initView(Context context) {
		mDisplayOffset = 0;
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, this);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstVisiblePosition;
	}
	
	public int getDisplayOffset() {
		return mDisplayOffset;
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering keeps the old adapter's changes from relaying out this view.
		if(mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mFirstVisiblePosition=0;
		mDisplayOffset =0;
		mAdapter = adapter;
		if(mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		requestLayout();
		invalidate();
	}
	@Override
	public void setSelection(int position) {}
	
	/**
	 * onDown arms these flags when a gesture starts at an end. A scroll to the left clears
	 * toLeftPage and a scroll to the right clears toRightPage.
	 */
	private boolean toLeftPage = false, toRightPage = false;

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every child goes into the queue first, so each getView call below can reuse one.
		recycleAllViews();
		
		mScroller.forceFinished(true);
		
		if( mAdapter ==null || mAdapter.getCount()==0){
			return;
		}
		// addAndMeasureChild places this child against getPaddingRight. The following lines then
		// re-lay it out so that its right edge plus margin sits at width minus paddingRight plus
		// mDisplayOffset.
		View leftChild = mAdapter.getView(mFirstVisiblePosition, mRemovedViewQueue.poll(), this);
		
		addAndMeasureChild(leftChild,0,getPaddingRight(),true);
		
		LayoutParams lp = (LayoutParams) leftChild.getLayoutParams();
		int childLeft = getWidth()-lp.rightMargin -getPaddingRight() - leftChild.getMeasuredWidth() + mDisplayOffset;
		
		int childTop =getPaddingTop() + lp.topMargin;
		leftChild.layout(childLeft, childTop, childLeft + leftChild.getMeasuredWidth(),childTop + leftChild.getMeasuredHeight());
		fillLeft();
		fillRight();

		// drop recycled views that were not reused
		while(!mRemovedViewQueue.isEmpty()) removeDetachedView(mRemovedViewQueue.poll(), false);
	}
	


	private void recycleAllViews() {

	for (int i=0;i<getChildCount();i++)
		{
			mRemovedViewQueue.offer(getChildAt(i));
		}
	detachAllViewsFromParent();
	
	}

	private void fillLeft() {
	
	// lastPosi is the position just past the leftmost child, the next one to add on the left.
	int lastPosi = mFirstVisiblePosition+getChildCount();
	if(lastPosi<mAdapter.getCount() && getChildCount() !=0){
		View leftChild = getChildAt(getChildCount()-1);
		LayoutParams lp = (LayoutParams) leftChild.getLayoutParams();
		int x=leftChild.getLeft() - lp.leftMargin;
		// Each new child is appended at the end with its right edge against x. The loop stops when
		// x reaches the left padding or the adapter runs out.
		while (lastPosi<mAdapter.getCount() && x > getPaddingLeft())
			{
				leftChild = mAdapter.getView(lastPosi++,mRemovedViewQueue.poll(),this);
				addAndMeasureChild(leftChild, -1, x, true);
				lp = (LayoutParams) leftChild.getLayoutParams();
				x-=leftChild.getMeasuredWidth()+lp.leftMargin+lp.rightMargin;
			}
		
			
		}
		
	}

	private void fillRight() {
		// Adds lower positions at index 0, to the right of child 0, while the newest child still
		// ends inside the right padding. Each one decrements mFirstVisiblePosition, and
		// mDisplayOffset is then recomputed from the new child 0.
		if(mFirstVisiblePosition>0 && getChildCount() !=0){
			View rightChild = getChildAt(0);
			LayoutParams lp = (LayoutParams) rightChild.getLayoutParams();
			int rightStart = getWidth() - getPaddingRight();
			int x=rightChild.getRight() + lp.rightMargin;
			while (mFirstVisiblePosition>0 &&rightChild.getRight() <= rightStart)
				{
					rightChild = mAdapter.getView(--mFirstVisiblePosition,mRemovedViewQueue.poll(),this);
					
					addAndMeasureChild(rightChild, 0, x, false);
					lp = (LayoutParams) rightChild.getLayoutParams();
					x+=rightChild.getMeasuredWidth()+lp.leftMargin+lp.rightMargin;
				}
				mDisplayOffset =rightChild.getRight()+lp.rightMargin-rightStart;
			}

	}

	private void addAndMeasureChild(final View child, int viewPos, int x, boolean toLeft) {
	LayoutParams params = (LayoutParams) child.getLayoutParams();
	if(params == null){
		params =generateDefaultLayoutParams();
	}
	addViewInLayout(child, viewPos, params,true);
	
	// The width may be anything up to the view's width minus margins. The height is forced to the
	// view's height minus margins.
	int itemWidth = getWidth()-params.leftMargin-params.rightMargin;
	int itemheight = getHeight()-params.topMargin - params.bottomMargin;
	child.measure(MeasureSpec.makeMeasureSpec(itemWidth,  MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(itemheight, MeasureSpec.EXACTLY));
	
	int childTop = getPaddingTop() + params.topMargin;
	int childLeft;
	// For toLeft, x is the right boundary the child ends against; otherwise x is the left boundary
	// it starts from.
	if(toLeft)
		childLeft = x - child.getMeasuredWidth() - params.rightMargin;
	else
		childLeft = x + params.leftMargin;
	child.layout(childLeft, childTop,childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
	}

	private void trackMotionScroll(int deltaX) {
		int childCount = getChildCount();
		if(childCount == 0)	return;

		if(deltaX==0 ) 		return;

		// A negative deltaX moves the content left, which exposes space on the right for fillRight
		// to fill.
		boolean toLeft = deltaX < 0;
		final int offSet = deltaX;

		offsetChildren(offSet);
		recycleOffScreenViews(toLeft);
		if (toLeft){
			fillRight();
			if(toLeftPage) toLeftPage = false;
		}else{
			fillLeft();
			if(toRightPage) toRightPage = false;
		}
			
		childCount = getChildCount();
		
		// The loaded views are not fully extended
		if(mFirstVisiblePosition+childCount == mAdapter.getCount()){
			// With no children left, mFirstVisiblePosition equals the count. It is stepped back to
			// the last item, which is placed with its left edge at the left padding.
			if (childCount ==0){
				View leftChild = mAdapter.getView(--mFirstVisiblePosition, mRemovedViewQueue.poll(), this);
				addAndMeasureChild(leftChild, 0, getPaddingLeft(), false);
				LayoutParams llp = (LayoutParams) leftChild.getLayoutParams();
				mDisplayOffset = leftChild.getRight() + llp.rightMargin - getWidth() + getPaddingRight();
				fillRight();
			}else{
				View leftChild = getChildAt(childCount-1);
				LayoutParams llp = (LayoutParams) leftChild.getLayoutParams();
				// If a gap shows left of the last item, every child is shifted left to close it,
				// and fillRight covers the space that opens on the right.
				if(leftChild.getLeft() - llp.leftMargin > getPaddingLeft()){
					offsetChildren(getPaddingLeft() - leftChild.getLeft() + llp.leftMargin);
					fillRight();
				}
			}
		}
		
		childCount = getChildCount();
		// The same clamp at the other end: item 0 is kept from leaving a gap at the right padding.
		if(mFirstVisiblePosition == 0){
			if (childCount ==0){
				View rightChild= mAdapter.getView(0, mRemovedViewQueue.poll(), this);
				addAndMeasureChild(rightChild, 0, getWidth() - getPaddingRight(), true);
				mDisplayOffset = 0;
				fillLeft();
			}else{
				View rightChild = getChildAt(0);
				LayoutParams lp = (LayoutParams) rightChild.getLayoutParams();
				final int maxRight = getWidth() - getPaddingRight();
				if(rightChild.getRight() + lp.rightMargin < maxRight){
					offsetChildren(maxRight - rightChild.getRight() - lp.rightMargin);
					fillLeft();
				}
			}
		}
		
		
		while(!mRemovedViewQueue.isEmpty()) removeDetachedView(mRemovedViewQueue.poll(), false);
		invalidate();
	}

	/**
	 * Moving left recycles trailing children whose right edge has passed the left padding. Moving
	 * right recycles leading children past the right padding and advances mFirstVisiblePosition
	 * for each one, moving mDisplayOffset to the new child 0. Either way the removed children form
	 * one contiguous run starting at startIndex.
	 */
	private void recycleOffScreenViews(boolean toLeft) {
		int childCount = getChildCount();
		int startIndex=0;
		int startView=0;
		if(toLeft){
			final int limit = getPaddingLeft();
			
			for (int i=childCount - 1; i>=0; i--){
				final View child = getChildAt(i);
				if (child.getRight() >=limit) break;
				startView++;
				mRemovedViewQueue.offer(child);
				startIndex=i;
			}
		}else{
			final int limit = getWidth() - getPaddingRight();

			for (int i=0; i<childCount; i++){
				final View child = getChildAt(i);
				if (child.getLeft() <=limit) break;
				startView++;
				mRemovedViewQueue.offer(child);
				mFirstVisiblePosition++;
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				mDisplayOffset -= child.getWidth() + lp.leftMargin + lp.rightMargin;
			}
				
		}
		// Removes startView children beginning at startIndex; a count of 0 detaches nothing.
		detachViewsFromParent(startIndex, startView);
	}
	
	private void offsetChildren(int amount) {
		int childCount = getChildCount();
		for (int i=0; i<childCount; i++){
			final View child = getChildAt(i);
			child.offsetLeftAndRight(amount);
		}
		// Shifting mDisplayOffset along with the children keeps it matching child 0's edge.
		mDisplayOffset +=amount;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		handled = mGesture.onTouchEvent(event);

		if(MotionEvent.ACTION_UP == event.getAction()){
			// A page request fires only when exactly one flag survived the gesture.
			if(toLeftPage ^ toRightPage){
				if(pageListener!= null)
					pageListener.onNextPageRequested(toLeftPage);
			}
				toRightPage = toLeftPage = false;
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		for(int i=0;i<getChildCount();i++){
			View child = getChildAt(i);
			if(isEventWithinView(e, child)){
				// The child at index i shows adapter position mFirstVisiblePosition + i.
				performItemClick(child, mFirstVisiblePosition+i, getItemIdAtPosition(mFirstVisiblePosition+i));
				if(getOnItemSelectedListener()!=null)
					getOnItemSelectedListener().onItemSelected(this, child, mFirstVisiblePosition+i, mAdapter.getItemId(mFirstVisiblePosition+i));
				break;
			}
		}
		// The tap is reported as consumed even when it hits no child.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		
		if(getChildCount() == 0)	
			handled = false;
		else{
			handled = true;
			// distanceX is the previous x minus the current x. A finger moving 30 px left gives
			// 30, so deltaX is -30 and the content moves left.
			trackMotionScroll((int)-distanceX);
			
		}
		
		return handled;					
	}

	@Override
	public void onLongPress(MotionEvent e) {
		OnItemLongClickListener longClickListener = getOnItemLongClickListener();
		if(longClickListener != null)
		{
			int childCount = getChildCount();
			for (int i = 0; i<childCount; i++){
				View child=getChildAt(i);
				if(isEventWithinView(e, child)){
					longClickListener.onItemLongClick(this, child, mFirstVisiblePosition+i, mAdapter.getItemId(mFirstVisiblePosition+i));
					return;
				}
			}
		}
	}

	private boolean isEventWithinView(MotionEvent e, View child) {
		Rect viewRect = new Rect();
		child.getHitRect(viewRect);
		if(viewRect.contains((int)e.getX(),(int)e.getY()))
			return true;	
		else
			return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling starts at x 0 with half the velocity and no bounds on x, and y is fixed at 0.
		// Only differences in x are used afterwards.
		mScroller.fling(0, 0, (int)(velocityX/2), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
		// The runnable reposts itself until the Scroller finishes.
		post(new ScrollRunnable());
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false for the down event means this view is not sent the rest of the gesture.
		if(getChildCount() == 0)
			return false;
		// stop the fling scrolling
		toRightPage = toLeftPage= false;
		// forceFinished makes computeScrollOffset return false, so a pending ScrollRunnable stops.
		mScroller.forceFinished(true);
		
		
		// toRight request if no more view to the left
		if (mFirstVisiblePosition==0 && mDisplayOffset == 0)
			toRightPage = true;
		// get the last child 
		final View lastChild = getChildAt(getChildCount()-1);
		LayoutParams lp = (LayoutParams) lastChild.getLayoutParams();
		int cl = lastChild.getLeft() - lp.leftMargin;
		// toLeftPage is armed when the last item is loaded and the leftmost child starts at or
		// right of the left padding.
		if((mFirstVisiblePosition + getChildCount() == mAdapter.getCount()) && ( cl >= getPaddingLeft()))
			toLeftPage = true;
		
		
		
		return true;
	}
	
	public void setOnNextPageRequestedListener(onNextPageRequestedListener listener){
		pageListener = listener;
	}
	public interface onNextPageRequestedListener {
		public void onNextPageRequested(boolean toLeft);
	}
	
	
	private class ScrollRunnable implements Runnable {
		/**
		 * getStartX is 0 for the fling started in onFling.
		 */
		int lastX = mScroller.getStartX();

		public ScrollRunnable() {
		}
		@Override
		public void run() {
			if(mScroller.computeScrollOffset()){
				int currX = mScroller.getCurrX();
				// Only the step since the previous frame is applied, so trackMotionScroll receives
				// the fling as a series of small scrolls.
				trackMotionScroll(currX-lastX);
				lastX=currX;
				post(this);
			}else{
				lastX=0;
			}
		}
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			// A content change resets scrolling to position 0 before the relayout.
			mFirstVisiblePosition=0;
			mDisplayOffset=0;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidation relays out at the current position without resetting it.
			requestLayout();
			invalidate();
		}


	};
	
	@Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        // Used when a child arrives without layout params, so the margin reads in the layout code
        // always find a MarginLayoutParams.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        // Views inflated with this view as their parent get their params from here, so their XML
        // margins are kept.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    public class LayoutParams extends ViewGroup.MarginLayoutParams
    {
        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
        }

        public LayoutParams(int width, int height)
        {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source)
        {
            super(source);
        }

    }
}
