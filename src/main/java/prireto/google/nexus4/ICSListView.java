/*
 * ListView that, on API level 11 and below, swallows any exception thrown by its own touch
 * handling and reports the event as consumed (true); on later levels touches pass straight to
 * ListView.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ICSListView extends ListView {

	public ICSListView(Context context) {
		super(context);
	}

	public ICSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ICSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result=true;
		if(!ICSOrHigher()) {
			try {
				result = super.onTouchEvent(ev);
			} catch (Exception e) {
				// older platforms can throw from list touch handling; ignore
			}
		} else {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

	private boolean ICSOrHigher() {
		// Only API level 12 and above counts as "higher" here.
		return Build.VERSION.SDK_INT > 11;
	}
}
