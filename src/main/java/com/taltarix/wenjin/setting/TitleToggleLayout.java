/*
 * A vertical layout with a title above two checkable On and Off items that act as a radio pair,
 * with isOnChecked as the single state. Clicking On or Off calls turnOn(true) or turnOff(true).
 * These update both items and notify the listener only when the state actually changes. The public
 * turnOn() and turnOff() change the state without notifying, and so does toggle(), which flips the
 * state every time.
 */
package com.taltarix.wenjin.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarix.wenjin.R;

public class TitleToggleLayout extends LinearLayout {

	private TextView title;
	private CheckedTextView on, off;
	private boolean isOnChecked;
	private Context mContext;
	private OnCheckStateChagedListener listener;

	public TitleToggleLayout(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public TitleToggleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {

		// Starts off, so Off is checked and On is not.
		this.isOnChecked = false;
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated with attachToRoot false and then added explicitly, so the layout's params are
		// applied against this LinearLayout.
		title = (TextView) inflater.inflate(R.layout.item_set_text, this, false);
		addView(title);
		on = (CheckedTextView) inflater.inflate(R.layout.item_toggle, this,false);
		on.setText(R.string.item_set_on);
		on.setChecked(isOnChecked);
		on.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOn(true);
			}
		});
		addView(on);
		off = (CheckedTextView) inflater.inflate(R.layout.item_toggle, this,false);
		off.setText(R.string.item_set_off);
		off.setChecked(!isOnChecked);
		off.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOff(true);
			}
		});
		addView(off);

	}
	

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public boolean isOnChecked() {
		return isOnChecked;
	}

	public void turnOn() {
		turnOn(false);
	}
    
    /**
     * Does nothing when already on, so repeated clicks do not notify again.
     */
    private void turnOn(boolean dispatch){
        if(!this.isOnChecked){
        	this.isOnChecked = true;
            this.on.setChecked(true);
            this.off.setChecked(false);
            if(dispatch){
                dispatchCheckStateChanged();
            }
        }
    }	
	
	public void turnOff() {
		turnOff(false);
	}
    
	private void turnOff(boolean dispatch){
        if(this.isOnChecked){
        	this.isOnChecked = false;
            this.on.setChecked(false);
            this.off.setChecked(true);
            if(dispatch){
                dispatchCheckStateChanged();
            }
        	
        }
	}

	public void setOnCheckStateChangedListener(OnCheckStateChagedListener checkListener) {
		this.listener = checkListener;
	}
	
	private void dispatchCheckStateChanged(){
		if(this.listener != null){
			listener.onCheckStateChanged(this.isOnChecked);
		}
	}

    /**
     * Flips unconditionally and never calls the listener, so callers that persist the state must
     * write it themselves.
     */
    public void toggle(){
        this.isOnChecked = !this.isOnChecked;
        this.on.setChecked(this.isOnChecked);
        this.off.setChecked(!this.isOnChecked);
    }

	/**
	 * Receives the new state after a click changes it.
	 */
	public interface OnCheckStateChagedListener {
		void onCheckStateChanged(boolean checkOn);
	}
}
