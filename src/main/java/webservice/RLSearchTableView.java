/*
 * Builds a vertical list of tappable search-filter rows and turns the user's picks into a query
 * string. AddRow creates each row with a bold title, a grey info line and an optional lookup, and
 * the caller supplies the click handler. The updateInfo methods write a chosen description, value
 * and index into one row, either the row at currentIndex or an explicit position. clearInfo resets
 * every row. createParameters then reads the selectedValue and searchKey of each row to produce
 * the parameters.
 */
package webservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import kic.android.rl.RLConst;

public class RLSearchTableView extends LinearLayout {
	protected Activity actView;
	public int nRowHeight = 0;
	public float nTextSize = 0;
	public boolean bTitleOnly = false;
	public int currentIndex;
	/**
	 * Sent as NumberOfEvents at the head of every string createParameters builds, whatever rows
	 * are selected.
	 */
	private static final int EVENT_LIMIT = 51;
	
	public RLSearchTableView(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException; rows reuse it
		// to create their child views.
		actView = (Activity) context;
		this.setOrientation(VERTICAL);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(fl);
		currentIndex = -1;
		// Row height scales with screen density, so a density of 2 gives 90 pixels; the text
		// margins in each row are fractions of this value.
		nRowHeight = (int) (RLConst.screenDensity * 45);
		nTextSize = 18;
	}
	
	/**
	 * One filter row: a grey frame whose white inner frame, inset by 1 pixel top and bottom,
	 * leaves thin grey separator lines. The title and info text sit over it.
	 */
	public class RLSearchTableRow extends FrameLayout {
		public TextView 		title;
		public TextView 		info;
		public FrameLayout 		fakeBg;
		public int				index;
		public RLSearchTag.RLLookup 	detail;
		public int				selectedIndex;
		public String			selectedValue;
		public String			searchKey;
		
		private Activity		actRow;
		
		public RLSearchTableRow(Context context, String tit, String inf, String idKey) {
			super(context);
			actRow = (Activity)context;
			selectedValue = null;
			searchKey = idKey;
			init(tit,inf);
		}
		
		public void setLookup(RLSearchTag.RLLookup lookup) {
			detail = lookup;
		}
		
		/**
		 * Reads bTitleOnly, nTextSize and nRowHeight from the enclosing table at construction
		 * time, so change these before calling AddRow for the change to reach a row.
		 */
		public void init(String tit, String inf) {
			this.setBackgroundColor(Color.rgb(211, 211, 211));
			
			fakeBg = new FrameLayout(actRow);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			fl.gravity = Gravity.TOP | Gravity.LEFT;
			fl.topMargin = 1;
			fl.bottomMargin = 1;
			fakeBg.setLayoutParams(fl);
			fakeBg.setBackgroundColor(Color.WHITE);
			
			title = new TextView(actRow);
			title.setText(tit);
			title.setTextColor(Color.BLACK);
			title.setTextSize(nTextSize);
			title.setTypeface(null, Typeface.BOLD);
			title.setPadding(0, 0, 0, 0);
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (bTitleOnly) {
				fl.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				fl.leftMargin = (int) (RLConst.screenDensity * 10);
			} else {
				fl.gravity = Gravity.BOTTOM | Gravity.LEFT;
				fl.leftMargin = (int) (RLConst.screenDensity * 10);
				if (RLConst.isTablet) {
					// With nRowHeight 90 this puts the title's baseline area 40 pixels above the
					// bottom on a phone (90*20/45) and 44 on a tablet. The info line starts 48 or
					// 54 pixels from the top, so the title sits just above the info line.
					fl.bottomMargin = nRowHeight * 22 / 45;
				} else {
					fl.bottomMargin = nRowHeight * 20 / 45;
				}
			}
			title.setLayoutParams(fl);
			
			info = new TextView(actRow);
			info.setText(inf);
			info.setTextColor(Color.GRAY);
			info.setPadding(0, 0, 0, 0);
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.TOP | Gravity.LEFT;
			fl.leftMargin = (int) (RLConst.screenDensity * 10);
			if (RLConst.isTablet) {
				fl.topMargin = nRowHeight * 27 / 45;
			} else {
				fl.topMargin = nRowHeight * 24 / 45;
			}
			info.setLayoutParams(fl);
			
			this.addView(fakeBg);
			this.addView(title);
			this.addView(info);
			// In title-only mode the info view is still added but hidden, so updateInfo and
			// clearInfo can write to it without a null check.
			if (bTitleOnly)
				info.setVisibility(INVISIBLE);
			// Row count of the enclosing table, not of this row
			index = RLSearchTableView.this.getChildCount();
			
		}
	}
	
	/**
	 * The row is built before addView, so its index equals the child count at that moment, which
	 * is its own position in this table.
	 */
	public void AddRow(String idKey, String tit, String inf, RLSearchTag.RLLookup lookup, View.OnClickListener click) {
		RLSearchTableRow r = new RLSearchTableRow(actView, tit, inf, idKey);
		r.setLookup(lookup);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, nRowHeight);
		r.setLayoutParams(layoutParams);
		this.addView(r);
		r.setOnClickListener(click);
	}
	
	/**
	 * Targets the row at currentIndex, which starts at -1; until a caller sets it, or if it is out
	 * of range, the call does nothing.
	 */
	public void updateInfo(String inf, String selValue, int selIndex){
		int n = getChildCount();
		if(currentIndex>-1 && currentIndex < n){
			RLSearchTableRow r = (RLSearchTableRow)getChildAt(currentIndex);
			r.info.setText(inf);
			r.selectedValue = selValue;
			r.selectedIndex = selIndex;
		}
	}
	
	public void updateInfo(int updateIndex,String inf, String selValue, int selIndex){
		int n = getChildCount();
		if(updateIndex>-1 && updateIndex < n){
			// The cast assumes every child was added through AddRow; any other child view would
			// throw ClassCastException here and in the loops below.
			RLSearchTableRow r = (RLSearchTableRow)getChildAt(updateIndex);
			r.info.setText(inf);
			r.selectedValue = selValue;
			r.selectedIndex = selIndex;
		}
	}
	
	/**
	 * Resetting selectedValue to null drops each row from createParameters until a new value is
	 * chosen.
	 */
	public void clearInfo(String defaultDecs){
		int n = getChildCount();
		for(int i = 0; i<n;i++){
			RLSearchTableRow r = (RLSearchTableRow)getChildAt(i);
			r.info.setText(defaultDecs);
			r.selectedIndex = 0;
			r.selectedValue = null;
		}
	}

	/**
	 * Rows are read in display order, and a value is appended only where one was selected; keys
	 * and values go in as given, with no encoding. Example: with one row keyed StateId holding "5"
	 * and another unselected, the result is "?NumberOfEvents=51&StateId=5".
	 */
	public String createParameters(){
		String pars = "?NumberOfEvents="+EVENT_LIMIT;
		int n = getChildCount();
		for(int i = 0 ; i< n;i++){
			RLSearchTableRow r = (RLSearchTableRow)getChildAt(i);
			if(r.selectedValue!=null){
				pars += "&"+r.searchKey+ "="+ r.selectedValue;
			}
		}
		return pars;
	}
}
