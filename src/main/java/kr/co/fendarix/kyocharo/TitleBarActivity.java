/*
 * Adds an optional title bar to NavigatorActivity, with setters that return this for chaining.
 */
package kr.co.fendarix.kyocharo;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleBarActivity extends NavigatorActivity {

	private RelativeLayout _titleBar;

	/**
	 * Finds the bar and shows it only when isBackButtonEnabled is true; it never hides it.
	 * setTitle has no effect until this has found the bar.
	 */
	public TitleBarActivity enableTitleBar(boolean isBackButtonEnabled){
		_titleBar = this.findViewById(R.id.titleBar);
		if( _titleBar != null ){
			if( isBackButtonEnabled ) {
				_titleBar.setVisibility(View.VISIBLE);
			}
		}
		return this;
	}

	/**
	 * An overload of Activity.setTitle for String arguments; it changes only the bar's text and
	 * does nothing while the bar is null.
	 */
	public TitleBarActivity setTitle(String title){
		if( _titleBar != null ) {
			((TextView) _titleBar.findViewById(R.id._title)).setText(title);
		}
		return this;
	}

}
