/*
 * Abstract AbsSpinner whose layout method throws AbstractMethodError unless a subclass overrides
 * it.
 */
package com.taltarix.wenjin.updata;

import android.content.Context;
import android.widget.AbsSpinner;

public abstract class HorizontalListview extends AbsSpinner{

	public HorizontalListview(Context context) {
		super(context);
	}


	protected void layout(int delta, boolean animate) {
		throw new AbstractMethodError();
	}

}
