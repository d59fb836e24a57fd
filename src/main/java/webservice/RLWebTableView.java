/*
 * Table of tappable rows for the web-service screens, which adds selection highlighting on top of
 * RLSearchTableView. AddRow creates an RLWebTableRow that holds its raw JSON, sizes it to full
 * width and nRowHeight, then attaches the highlight touch listener and the caller's click
 * listener. The touch listener only changes colours and returns false, so the row's click listener
 * still receives the tap.
 */
package webservice;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class RLWebTableView extends RLSearchTableView {

	private int unselectedBgColor = Color.WHITE;
	/**
	 * Opaque blue used by setSelected until setSelectedBgColor replaces it; rows read this field
	 * at the moment they are highlighted, so a change affects later highlights only.
	 */
	private int selectedBgColor = Color.argb(0xff, 0x21, 0x8a, 0xd1); 
	public RLWebTableView(Context context) {
		super(context);
	}
	public RLWebTableRow AddRow(String tit, String inf, RLJSONObject eventRawData, View.OnClickListener click) {
		RLWebTableRow r = new RLWebTableRow(actView, tit, inf, eventRawData);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				nRowHeight);
		r.setLayoutParams(layoutParams);
		addView(r);
		r.setOnTouchListener(new OnRowSelected());
		r.setOnClickListener(click);
		return r;
	}
	public void setSelectedBgColor(int c) {
		selectedBgColor = c;
	}
	private class OnRowSelected implements View.OnTouchListener{
		boolean bTouch;
		// Distance outside the row that still counts as a release on the row
		private final int REDUNDANT = 20;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			RLWebTableRow thisrow = (RLWebTableRow) v;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				bTouch = true;
				break;
			case MotionEvent.ACTION_UP: {
				float x = event.getX(), y = event.getY();
				// A release outside the row widened by REDUNDANT on each side clears the
				// highlight: x = -15 gives -15 + 20 = 5, which counts as on the row, while x = -25
				// gives -5 and unselects it.
				if(x + REDUNDANT < 0 || x - REDUNDANT > v.getWidth()
						|| y + REDUNDANT < 0 || y - REDUNDANT > v.getHeight())
					thisrow.setUnselected();
				else
					thisrow.setSelected();
				break; }
			case MotionEvent.ACTION_MOVE:
				if (bTouch) {
					// Once a press has been held past 500 ms, each move clears every row's
					// highlight and marks this one; the cast assumes that all children are
					// RLWebTableRow.
					if(event.getEventTime() - event.getDownTime() > 500) {
						int i, n;
						for(i = 0, n = getChildCount(); i < n; ++i)
						{
							RLWebTableRow r = (RLWebTableRow) getChildAt(i);
							r.setUnselected();
						}
						thisrow.setSelected();
					}
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				// bTouch is set on each down and is cleared only here, on cancel.
				bTouch = false;
				thisrow.setUnselected();
				break;
			}
			// Return false : event continues, Return true : event ends
			return false;
		}
	}
	public class RLWebTableRow extends RLSearchTableView.RLSearchTableRow {
		public boolean bSelected = false;
		public RLJSONObject eventRawData;
		public RLWebTableRow(Context context, String tit, String inf, RLJSONObject rd) {
			super(context, tit, inf, "");
			eventRawData = rd;
		}
		public void setSelected() {
			fakeBg.setBackgroundColor(selectedBgColor);
			title.setTextColor(Color.WHITE);
			bSelected = true;
		}
		public void setUnselected() {
			fakeBg.setBackgroundColor(unselectedBgColor);
			title.setTextColor(Color.BLACK);
			bSelected = false;
		}
	}
}
