/*
 * Builds a vertical list of recorded-video rows for two screens: an offline list of event folders
 * and a list of clips, chosen by the target activity class. addRow wraps an EventInfo in an
 * RLTableRow and inserts it at the top, and touch handling on each row turns a tap into playback
 * and a horizontal swipe into a fading Delete button. The table tracks one highlighted row by its
 * path without extension and by its child position, and recomputes that position after rows are
 * added or deleted. Thumbnails are decoded only for a few rows around the scroll position, while
 * delete, favourite and comment actions rename or remove files on disk.
 */
package kic.android.rl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import kic.android.replaylocker.MovieListActivity;
import kic.android.replaylocker.OfflineSpectatorActivity;
import kic.android.replaylocker.R;
import kic.android.replaylocker.ReplayLockerControllerActivity;
import kic.android.replaylocker.SeekVideoManagerActivity;

import utility.MySort;
import utility.MyUtility;

/**
 * The lint suppression is needed because this view has no standard (Context, AttributeSet)
 * constructor; every constructor also needs the target activity class and a camera number.
 */
@SuppressLint("ViewConstructor")
public class RLTableView extends LinearLayout {
	/**
	 * Thumbnail size in pixels, taken from RLConst in init; tablets on the offline screen use the
	 * larger offline sizes.
	 */
	public int thumbsWidth;
	public int thumbsHeight;
	/**
	 * Height of one row, used both for each row's inner frame (rowHeight - 2) and to turn the
	 * scroll offset into a row position in reloadCurrentThumb.
	 */
	public int rowHeight;
	/**
	 * init sets this to 1 after construction; the thumbnail tap in RLOnTouchListener cycles it,
	 * and loadThumbPhoneForce reads thumbPath at this value minus one.
	 */
	public int cameraNumberForThumbs; // 1...4 -> default : 1
	/**
	 * Static and shared by every table: the next row built copies a non-empty value into
	 * highLightedFile, and every row's init then resets it to "", so a value selects a highlight
	 * only once.
	 */
	public static String strUpdateSelected = ""; // -> for update
	/**
	 * Path of the highlighted row with its extension removed; filenameToUIIndex compares it with
	 * each row's stripped path to find highLightedUIIndex, which is -1 when no row matches.
	 */
	public String highLightedFile = "";
	public int highLightedUIIndex = -1;
	/**
	 * Read by RLTableRow.showhidePer to show or hide the four percent labels.
	 */
	public boolean isShowPer = true;
	/**
	 * Shown in place of a thumbnail whenever decoding returns null; stays null unless the
	 * four-argument constructor supplies one.
	 */
	public Bitmap emptyThumbBmp = null; 
	
	/**
	 * myActivity is fixed at construction and is the context for every row's views; curActivity
	 * can be replaced through setCurActivity and is the activity that dialogs, message handlers,
	 * preferences and playback go through.
	 */
	private Activity curActivity, myActivity;
	/**
	 * Target activity class; it selects the row layout, the tap action and the delete routine.
	 */
	private Class<?> taggetClass;
	/**
	 * Shared decode options for every thumbnail load, built once by initThumbOpt.
	 */
	private BitmapFactory.Options thumbOpt;
	
	/**
	 * Progress spinner and overlay set through setLoading; play() shows them while a folder loads,
	 * and the loader thread hides them.
	 */
	private ProgressBar loadingImage;
	private ImageView glass;
	/**
	 * Half-width of the thumbnail window: rows within 2 of the centre row are loaded, and the rows
	 * at distance 3 are cleared.
	 */
	private int saiso = 2;
	/**
	 * Set when a touch starts while a Delete button is showing, so the tap that ends that touch
	 * only hides the button and does not play.
	 */
	private boolean noPlay = false;
	/**
	 * EventInfo.index of the row whose Delete button is showing, or -1; fadeIn sets it when its
	 * animation ends.
	 */
	private int indexOfDel = -1;
	
	public RLTableView(Context context, Class<?> clas, int cameraView) {
		super(context);
		init(context, clas, cameraView);
	}
	
	public RLTableView(Context context, Class<?> clas, int cameraView, Bitmap def) {
		super(context);
		init(context, clas, cameraView);
		emptyThumbBmp = def;
	}
	
	/**
	 * Both activity fields start as the given context, so the context must be an Activity or the
	 * cast throws.
	 */
	private void init(Context context, Class<?> clas, int cameraView) {
		myActivity = (Activity)context;
		setOrientation(LinearLayout.VERTICAL);
		taggetClass = clas;
		cameraNumberForThumbs = cameraView;
		curActivity = (Activity)context;
		// Only a tablet showing the offline event list uses the larger thumbnail constants.
		if (RLConst.isTablet && taggetClass.equals(OfflineSpectatorActivity.class)) {
			thumbsHeight = RLConst.thumbsHeight_tabletOff;
			thumbsWidth = RLConst.thumbsWidth_tabletOff;
		} else {
			thumbsHeight = RLConst.thumbsHeight;
			thumbsWidth = RLConst.thumbsWidth;
		}
		// Example: thumbsHeight 100 gives rowHeight 102; on a tablet clip list with density 1.5,
		// 55 * 1.5 = 82.5 is added and the compound assignment truncates the total to 184.
		rowHeight = thumbsHeight + 2;
		if (RLConst.isTablet && taggetClass.equals(MovieListActivity.class))
			rowHeight += 55 * RLConst.screenDensity;
		initThumbOpt();
		cameraNumberForThumbs = 1;
	}
	
	public void setCurActivity(Activity act) {
		curActivity = act;
	}
	
	public void setLoading(ProgressBar loading, ImageView gl) {
		loadingImage = loading;
		glass = gl;
	}
	
	/**
	 * Rows are inserted at position 0, so this returns the index of the most recently added row,
	 * or -1 when the table is empty.
	 */
	public int getMaxIndex() {
		int retval;
		if (getChildCount() == 0) 
			retval = -1;
		else {
			RLTableRow r = (RLTableRow)getChildAt(0);
			retval = r.fileInfo.index;
		}
		return retval;
	}
	
	/**
	 * Adds an event-folder row for the offline screen; no memory check is made on this path.
	 */
	public void addRow(
			String path,
			String thumbImagePath,
			String eventdate, String eventname, String eventteams,
			String totalSizeMB,
			int index, Bitmap b) {
		EventInfo eventInfo = new EventInfo(path, thumbImagePath, eventdate, eventname, eventteams, totalSizeMB, index, b);
		RLTableRow myRow = new RLTableRow(myActivity, eventInfo);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		myRow.setLayoutParams(layoutParams);
		// The new row goes on top, which shifts every other row down by one, so the highlight
		// position is recomputed straight after.
		addView(myRow, 0);
		calHighlightIndex();
	}
	
	/**
	 * Adds a clip row and returns false when MyUtility.displayOutOfRam returns false; in that case
	 * rows are first removed from the bottom and the new row is still added.
	 */
	public boolean addRow(
			String path,
			String date,
			String fileName,
			String[] thumbImagePath,
			float size,
			int playlength,
			String PlayTime,
			int index, boolean hightlight,
			int fave, Bitmap b) {
		EventInfo fileInfo = new EventInfo(
				path,date, fileName,thumbImagePath,size,playlength,PlayTime,index, hightlight, fave, b);
		RLTableRow myRow = new RLTableRow(myActivity, fileInfo);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		myRow.setLayoutParams(layoutParams);
		boolean okToAdd = MyUtility.displayOutOfRam(curActivity);
		if (! okToAdd) { // not enough ram
			int start = getChildCount() - 1;
			int end = Math.max(start - 10, 0); 
			for (int i = start; i > end; i--)
				removeViewAt(i);
			// Rows were removed from the bottom, so a highlight position at or past the new count
			// points at nothing and the highlight is cleared instead of searched for.
			if (highLightedUIIndex >= getChildCount()) {
				highLightedFile = "";
				highLightedUIIndex = -1;
			}
			// Asks the runtime to collect the bitmaps of the removed rows before the new row adds
			// more.
			System.gc();
		}
		addView(myRow,0);
		calHighlightIndex();
		return okToAdd;
	}

	/**
	 * Same as the overload above, but passes four bitmaps so the tablet layout can show all four
	 * camera thumbnails at once.
	 */
	public boolean addRow(
			String path,
			String date,
			String fileName,
			String[] thumbImagePath,
			float size,
			int playlength,
			String PlayTime,
			int index, boolean hightlight,
			int fave, Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4) {
		EventInfo fileInfo = new EventInfo(
				path,date, fileName,thumbImagePath,size,playlength,PlayTime,index, hightlight, fave, b1);
		fileInfo.addExtraBitmap(b2, b3, b4);
		RLTableRow myRow = new RLTableRow(myActivity, fileInfo);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		myRow.setLayoutParams(layoutParams);
		// showhidePer sets the per1 to per4 labels, which MovieListInit creates only on tablets.
		myRow.showhidePer();
		boolean okToAdd = MyUtility.displayOutOfRam(curActivity);
		if (! okToAdd) { // not enough ram
			// As in the overload above, at most 10 rows go from the bottom and row 0 stays. With 5
			// rows, start is 4 and end is 0, so rows 4 to 1 are removed.
			int start = getChildCount() - 1;
			int end = Math.max(start - 10, 0); 
			for (int i = start; i > end; i--)
				removeViewAt(i);
			if (highLightedUIIndex >= getChildCount()) {
				highLightedFile = "";
				highLightedUIIndex = -1;
			}
			System.gc();
		}
		addView(myRow,0);
		calHighlightIndex();
		return okToAdd;
	}
	
	public int size() {
		return getChildCount();
	}
	
	/**
	 * RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving thumbnail memory;
	 * inPurgeable lets older Android versions reclaim the pixel data.
	 */
	private void initThumbOpt() {
		thumbOpt = new BitmapFactory.Options();
		thumbOpt.inPurgeable = true;
		thumbOpt.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	public void reloadThumb(int index) {
		reloadThumb(index, false);
	}
	/**
	 * Keeps decoded thumbnails only near the given child position. Example with saiso 2 and index
	 * 6: rows 3 and 9 are cleared, and rows 4 to 8 are loaded if they exist.
	 */
	public void reloadThumb(int index, boolean force) {
		int nMax = getChildCount();
		// Clearing only the two rows just outside the window is enough when the scroll position
		// moves one row at a time between calls.
		if (index-saiso-1 >= 0) {
			RLTableRow r = (RLTableRow)getChildAt(index-saiso-1);
			r.clearThumb();
		}
		
		if (saiso+index+1 < nMax) {
			RLTableRow r = (RLTableRow)getChildAt(saiso+index+1);
			r.clearThumb();
		}
		// Positions below 0 or at or past the child count are skipped, so a window near either end
		// of the list loads fewer rows.
		for (int i = index-saiso; i <= saiso+index; i++) {
			if (i >= 0 && i < nMax) {
				RLTableRow r = (RLTableRow)getChildAt(i);
				if (force)
					r.loadThumb();
				else
					r.loadThumbForce();
			}
		}
					
	}
	/**
	 * Turns the scroll offset into a row position. Example: scrollY 510 with rowHeight 102 gives
	 * 510 / 102 + 1 = 6. Nothing happens before the view is attached to a parent; a parent that is
	 * not a ScrollView makes the cast throw.
	 */
	public void reloadCurrentThumb() {
		ScrollView parent = (ScrollView)this.getParent();
		if (parent != null) {
			int index = parent.getScrollY() / rowHeight + 1;
			reloadThumb(index);
		}
	}
	public void reloadCurrentThumbForce() {
		ScrollView parent = (ScrollView)this.getParent();
		if (parent != null) { 
			int index = parent.getScrollY() / rowHeight + 1;
			reloadThumb(index);
		}
	}
	
	/**
	 * Re-reads each clip's state from disk: the first of base.1, base.fave and base.new that
	 * exists sets the badge, file name and path; a row with none of them keeps its values.
	 */
	public void updateFaveStatus() {

		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View v = getChildAt(i);
			if (! (v instanceof RLTableView.RLTableRow) )
				break;
			RLTableRow row = (RLTableRow)v;
			String baseName = MySort.deleteFileExtension(row.fileInfo.fileName); 
			String basePath = MySort.deleteFileExtension(row.fileInfo.path);
			String dot1 = basePath + ".1";
			String dotFave = basePath + ".fave";
			String dotNew = basePath + ".new";
			// The order of checks decides ties: if both .1 and .fave files exist, the row is shown
			// as not favourite.
			File f = new File(dot1);
			if (f.exists()) {
				row.ivFave.setImageResource(R.drawable.notfave);
				row.fileInfo.fileName = baseName + ".1";
				row.fileInfo.path = dot1;
			} else {
				File f1 = new File(dotFave);			
				if (f1.exists()) {
					row.ivFave.setImageResource(R.drawable.fave);
					row.fileInfo.fileName = baseName + ".fave";
					row.fileInfo.path = dotFave;
				} else {
					File f2 = new File(dotNew);			
					if (f2.exists()) {
						row.ivFave.setImageResource(R.drawable.new_badge);
						row.fileInfo.fileName = baseName + ".new";
						row.fileInfo.path = dotNew;
					}
				}
			}
		}
	}
	
	/**
	 * Writes pending comments of every row; saveCmt skips rows whose text was not touched.
	 */
	public void saveAllCmt() {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View v = getChildAt(i);
			if (v instanceof RLTableView.RLTableRow) {
				((RLTableRow)v).saveCmt();
			}
		}
	}
	
	/**
	 * Refreshes the highlighted event folder after a change: an empty folder removes its row,
	 * otherwise the size text is rebuilt. getChildAt returns null for -1 or out-of-range
	 * positions, so no highlight means no work; any exception is dropped.
	 */
	public void checkListFolder() {
		try {
			RLTableRow row = (RLTableRow)getChildAt(highLightedUIIndex);
			if (row != null) {
				boolean isEmpty = MyUtility.checkEmptyFolder(new File(row.fileInfo.path));
				float sizeMB = MyUtility.folderSize(new File(row.fileInfo.path));
				// Example: a folder of 123.456 MB becomes "123.5 MB".
				String sizeMBStr = String.format("%.1f MB", sizeMB);
				row.fileInfo.totalSizeMB = sizeMBStr; 
				if (isEmpty)
					row.deleteRow();
				else {
					row.sizeLabel.setText(String.format("%s %s %s", row.fileInfo.eventname, row.fileInfo.eventdate, row.fileInfo.totalSizeMB));
				}
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Passing null hides the Delete button that is showing and clears indexOfDel; passing a row
	 * hides any other button and fades this row's button in.
	 */
	private void showhideDel(RLTableRow myRow) {
		int n = getChildCount();
		int rowIndex = -1;
		if (myRow != null)
			rowIndex = myRow.fileInfo.index;
		// The loop matches rows by EventInfo.index, not by child position, so it still finds the
		// right row after rows shift.
		if (indexOfDel != -1 || myRow != null) {
			for (int i = 0; i < n; i++) {
				RLTableRow mR = (RLTableRow)getChildAt(i);
				if (mR.fileInfo.index == indexOfDel)
					mR.fadeOut();
				if (mR.fileInfo.index == rowIndex)
					mR.fadeIn();
			}
		}
		if (myRow == null)
			indexOfDel = -1;
	}
	
	/**
	 * Handles taps and swipes on a row. oldX and oldY are screen coordinates of the last down
	 * event; the same listener instance stays attached to one row.
	 */
	private class RLOnTouchListener implements OnTouchListener {
		private float oldX, oldY, newX, newY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			RLTableRow myRow = (RLTableRow)v;

			// Any new touch first hides a Delete button that is showing anywhere in the table.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				oldX = event.getRawX(); oldY = event.getRawY();
				if (indexOfDel != -1)
					noPlay = true;
				showhideDel(null);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				newX = event.getRawX(); newY = event.getRawY();
				// A tap is an up event within 50 px of the down point on both axes. Example: down
				// at (100, 200), up at (130, 230) is a tap; up at (160, 200) is not.
				if (Math.abs(newX - oldX) < 50 && Math.abs(newY - oldY) < 50) {
					if (noPlay)
						noPlay = false;
					else {
						// On the offline screen a tap opens the event folder; on the clip list it
						// plays the clip, unless the tap fell on the thumbnail of a phone.
						if (taggetClass.equals(OfflineSpectatorActivity.class)) {
							myRow.play();
						}
						if (taggetClass.equals(MovieListActivity.class)) {
							// Tapping left of the thumbnail's right edge on a phone switches the
							// camera whose thumbnails are shown, for the whole table and the
							// activity.
							if (newX < myRow.thumbImage[0].getRight() && ! RLConst.isTablet) {
								MovieListActivity mlac = (MovieListActivity)curActivity;
								int n = getChildCount();
								cameraNumberForThumbs++;
								// Cycles 1, 2, 3, 4 and back to 1; example: 4 + 1 = 5 wraps to 1.
								if (cameraNumberForThumbs > 4)
									cameraNumberForThumbs = 1;
								mlac.cameraNumberForThumbs = cameraNumberForThumbs;
								// Every row redraws its quadrant icons and size text for the new
								// camera; update4ScrIcon also reloads the visible thumbnails.
								for (int i = 0; i < n; i++) {
									RLTableRow row = (RLTableRow)getChildAt(i);
									row.update4ScrIcon();
								}
							} else
								myRow.play(false,false);
						}
					}
				}				
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				newX = event.getRawX(); newY = event.getRawY();
				// A swipe is more than 50 px of horizontal travel in either direction with under
				// 50 px of vertical drift. Example: down at (100, 200), move to (160, 220) gives
				// dx 60 and dy 20, so the button appears.
				if (newX - oldX > 50 && Math.abs(newY - oldY) < 50) {
					// Skipped while the button is already visible and enabled or an animation is
					// running, because move events keep arriving during one swipe.
					if ((!myRow.btnDelete.isShown() || !myRow.btnDelete.isEnabled()) && ! myRow.bAniming)
						showhideDel(myRow);
				} else if (oldX - newX > 50 && Math.abs(newY - oldY) < 50) {
					if ((!myRow.btnDelete.isShown() || !myRow.btnDelete.isEnabled()) && ! myRow.bAniming)
						showhideDel(myRow);
				}
			}
			// Returning true keeps the row receiving the rest of the gesture, so up and move
			// events reach this listener.
			return true;
		}

	}

	/**
	 * Matches paths with extensions removed, so a clip still matches after its .new, .1 or .fave
	 * suffix changes; returns null when no row matches.
	 */
	public RLTableRow getRowFromString(String path) {
		RLTableRow row = null;		
		String p1 = MySort.deleteFileExtension(path);
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View tmpV = getChildAt(i);
			if (tmpV instanceof RLTableView.RLTableRow) {
				RLTableView.RLTableRow tmp = (RLTableView.RLTableRow)tmpV;
				String p2 = MySort.deleteFileExtension(tmp.fileInfo.path);
				if (p1.equals(p2)) {
					row = tmp;
					break;
				}
			}
		}
		return row;
	}
	
	/**
	 * Must run after any insert or removal, since highLightedUIIndex is a child position and
	 * shifts with them.
	 */
	private void calHighlightIndex() {
		highLightedUIIndex = filenameToUIIndex(highLightedFile);
	}
	
	/**
	 * Returns -1 for a null or empty name, for no match, or when a non-row child is reached before
	 * a match.
	 */
	private int filenameToUIIndex(String file) {
		int retval = -1;
		if (file != null && ! file.equals("")) {
			int n = getChildCount();
			for (int i = 0; i < n; i++) {
				View v = getChildAt(i); 
				if (v instanceof RLTableRow) {
					RLTableRow r = (RLTableRow)v;
					if (MySort.deleteFileExtension(r.fileInfo.path).equals(file)) {
						retval = i;
						break;
					}
				}
				else 
					break;
			}
		}
			
		return retval;
	}
	
	/**
	 * Finds a row's current child position from its EventInfo.index, or -1 when no row has that
	 * index.
	 */
	public int getRowUIIndex(int index) {
		int retval = -1;
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			RLTableRow r = (RLTableRow)getChildAt(i);
			if (r.fileInfo.index == index) {
				retval = i;
				break;
			}
		}
		return retval;
	}
	
	/**
	 * Moves the highlight to the clip now playing in a chain. A file with no matching row leaves
	 * the highlight unchanged.
	 */
	public void calUIIndexWhenChainPlay(String curVideoFile) {
		int preUIIndex = highLightedUIIndex;
		int curUIIndex = filenameToUIIndex(MySort.deleteFileExtension(curVideoFile));
		
		if (curUIIndex >= 0) {
			try {
				RLTableRow preRow = (RLTableRow)getChildAt(preUIIndex);
				RLTableRow curRow = (RLTableRow)getChildAt(curUIIndex);
				curRow.requestFocus();
				preRow.setUIUnhighLighted();
				curRow.setUIHighLighted();
				highLightedFile = MySort.deleteFileExtension(curVideoFile);
				highLightedUIIndex = curUIIndex;
			} catch (NullPointerException e) { }
		}
	}
	
	/******************
	 *  RLTableRow    *
	 ******************/
	public class RLTableRow extends LinearLayout {
		/**
		 * Each row holds one FrameLayout, queen, in which the thumbnails, labels and buttons are
		 * placed by margins; fileInfo is the data the row shows and renames.
		 */
		public Activity myActivity;
		public EventInfo fileInfo;
		private TextView per1;
		public TextView sizeLabel, timeLabel, per2, per3, per4, playIcon;
		public Button btnDelete, btnDelete2;
		public FrameLayout queen, _4MiniScreen;
		private ImageView lhIcon, rhIcon, llIcon, rlIcon;
		public ImageButton ivFave;
		/**
		 * Slot 0 is always created; slots 1 to 3 exist only in the tablet clip-list layout, which
		 * clearThumb and loadThumbTable detect through slot 1.
		 */
		public ImageView[] thumbImage = new ImageView[4];
		/**
		 * bAniming blocks swipe handling while the Delete button fades; bDeleting makes deleteRow
		 * run only once per row until it is reset.
		 */
		private boolean bAniming = false, bDeleting = false;
		/**
		 * Path handed to the offline delete thread; set from fileInfo just before the thread
		 * starts.
		 */
		private String deletePath = "";
		private EditText etCmt;
		/**
		 * Set when the comment box is touched and cleared after the text is saved, so saveCmt
		 * writes only comments that may have changed.
		 */
		public boolean mayCmtChange = false;
		
		/**
		 * Entries 1 to 4 record which camera thumbnails are decoded; entry 0 is not used.
		 */
		private boolean[] loadedThumb = new boolean[5]; /* 1 2 3 4 */

		public RLTableRow(Context context, EventInfo ei) {
			super(context);
			init(context, ei);
		}
		
		/**
		 * Builds the common parts of a row, then hands over to OfflineInit or MovieListInit by
		 * target class.
		 */
		private void init(Context context, EventInfo ei) {
			myActivity = (Activity)context;
			
			// Copies a pending selection into the table's highlight before this row checks whether
			// it is the highlighted one.
			if (strUpdateSelected != null && ! strUpdateSelected.equals("")) {
				highLightedFile = strUpdateSelected;
			}

			fileInfo = ei;
			this.setOnTouchListener(new RLOnTouchListener());
			queen = new FrameLayout(myActivity);
			queen.setBackgroundColor(Color.WHITE);
			// The frame is 2 px shorter than the row, and the 1 px top and bottom padding over the
			// gray background draws a separator line between rows.
			LayoutParams linearLP = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight-2);
			queen.setLayoutParams(linearLP);
			addView(queen);
			setPadding(0, 1, 0, 1);
			setBackgroundColor(Color.GRAY);
			
			btnDelete = new Button(myActivity);
			FrameLayout.LayoutParams frameLP = new FrameLayout.LayoutParams(
					(int)(80*RLConst.screenDensity), (int)(40*RLConst.screenDensity));
			frameLP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			frameLP.rightMargin = (int)(20*RLConst.screenDensity);
			btnDelete.setLayoutParams(frameLP);
			btnDelete.setText(" Delete ");
			btnDelete.setTextSize(20);
			btnDelete.setVisibility(View.INVISIBLE);
			btnDelete.setTextColor(Color.WHITE);
			btnDelete.setBackgroundResource(R.drawable.xml_bg_btn_red);
			// Swaps the button background on press and release only; returning false lets the
			// click listener still receive the click.
			btnDelete.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Button btn = (Button)v;
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						btn.setBackgroundResource(R.drawable.xml_bg_btn_red_highlighted);
					else if (event.getAction() == MotionEvent.ACTION_UP)
						btn.setBackgroundResource(R.drawable.xml_bg_btn_red);
					else if(event.getAction() == MotionEvent.ACTION_CANCEL) 
						btn.setBackgroundResource(R.drawable.xml_bg_btn_red);
					return false;
				}
			});
			// thumb
			if (RLConst.isTablet && taggetClass.equals(MovieListActivity.class)) {
				// Gap between thumbnails. Example: a screen 1280 px wide gives 1280 * 3 / 1000 = 3
				// px.
				int stroke = RLConst.deviceScreenWidth * 3 / 1000;
				
				thumbImage[0] = new ImageView(myActivity);
				FrameLayout.LayoutParams frameLP1 = new FrameLayout.LayoutParams(thumbsWidth, thumbsHeight);
				frameLP1.topMargin = stroke;
				thumbImage[0].setLayoutParams(frameLP1);
				thumbImage[0].setScaleType(ScaleType.FIT_XY);
				if (fileInfo.bmp == null)
					thumbImage[0].setImageResource(R.drawable.xml_bg_white);
				else
					thumbImage[0].setImageBitmap(fileInfo.bmp);
				// The row's ImageView keeps the bitmap, and EventInfo drops its reference so it
				// holds no second copy.
				fileInfo.bmp = null;
				queen.addView(thumbImage[0]);
				
				thumbImage[1] = new ImageView(myActivity);
				FrameLayout.LayoutParams frameLP2 = new FrameLayout.LayoutParams(thumbsWidth, thumbsHeight);
				frameLP2.topMargin = stroke;
				// Columns sit at (thumbsWidth + stroke) times 0, 1, 2 and 3.
				frameLP2.leftMargin = thumbsWidth + stroke;				
				thumbImage[1].setLayoutParams(frameLP2);
				thumbImage[1].setScaleType(ScaleType.FIT_XY);
				if (fileInfo.bmp2 == null)
					thumbImage[1].setImageResource(R.drawable.xml_bg_white);
				else
					thumbImage[1].setImageBitmap(fileInfo.bmp2);
				fileInfo.bmp2 = null;
				queen.addView(thumbImage[1]);
				
				thumbImage[2] = new ImageView(myActivity);
				FrameLayout.LayoutParams frameLP3 = new FrameLayout.LayoutParams(thumbsWidth, thumbsHeight);
				frameLP3.topMargin = stroke;
				frameLP3.leftMargin = (thumbsWidth + stroke) * 2;				
				thumbImage[2].setLayoutParams(frameLP3);
				thumbImage[2].setScaleType(ScaleType.FIT_XY);
				if (fileInfo.bmp3 == null)
					thumbImage[2].setImageResource(R.drawable.xml_bg_white);
				else
					thumbImage[2].setImageBitmap(fileInfo.bmp3);
				fileInfo.bmp3 = null;
				queen.addView(thumbImage[2]);
				
				thumbImage[3] = new ImageView(myActivity);
				FrameLayout.LayoutParams frameLP4 = new FrameLayout.LayoutParams(thumbsWidth, thumbsHeight);
				frameLP4.topMargin = stroke;
				frameLP4.leftMargin = (thumbsWidth + stroke) * 3;				
				thumbImage[3].setLayoutParams(frameLP4);
				thumbImage[3].setScaleType(ScaleType.FIT_XY);
				if (fileInfo.bmp4 == null)
					thumbImage[3].setImageResource(R.drawable.xml_bg_white);
				else
					thumbImage[3].setImageBitmap(fileInfo.bmp4);
				fileInfo.bmp4 = null;
				queen.addView(thumbImage[3]);
				
			} else {
				thumbImage[0] = new ImageView(myActivity);
				FrameLayout.LayoutParams frameLP1 = new FrameLayout.LayoutParams(thumbsWidth, thumbsHeight);
				frameLP1.leftMargin = -1;
				thumbImage[0].setLayoutParams(frameLP1);
				if (fileInfo.bmp == null)
					thumbImage[0].setImageResource(R.drawable.xml_bg_white);
				thumbImage[0].setImageBitmap(fileInfo.bmp);
				fileInfo.bmp = null;
				queen.addView(thumbImage[0]);
			}
			// Any other target class gets only the thumbnail and no labels.
			if (taggetClass.equals(OfflineSpectatorActivity.class))
				OfflineInit(context, ei);
			else if (taggetClass.equals(MovieListActivity.class)) 
				MovieListInit(context, ei);
			// A row built for the selected file shows as highlighted at once; addRow recomputes
			// the highlight position again after the row is inserted.
			if (MySort.deleteFileExtension(ei.path).equals(highLightedFile)) {
				setUIHighLighted();
				calHighlightIndex();
			}
			// The pending selection is consumed by the first row built after it was set.
			strUpdateSelected = "";
			
		}
		
		/**
		 * Event-folder rows show the teams, the name, date and folder size, and a Delete button
		 * that asks for confirmation first.
		 */
		private void OfflineInit(Context context, EventInfo ei) {
			// delete btn
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The red frame and hidden button mark the row as awaiting the answer.
					queen.setBackgroundColor(Color.RED);
					v.setVisibility(View.INVISIBLE);
					
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(curActivity);
					dlgAlert.setMessage("Are you sure? This action can not\nbe undone. All videos for the\nselected event will be permanently\ndeleted.");
					dlgAlert.setTitle("Delete Entire Event");
			        // The button labelled Cancel restores the row's colour: highlighted when this
			        // row is the highlighted one, otherwise white.
			        dlgAlert.setPositiveButton("Cancel",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog,int which) {
				                	int tmpIndex = getRowUIIndex(fileInfo.index);
				                	if (tmpIndex == highLightedUIIndex)
				                		setUIHighLighted();
				                	else
				                		setUIUnhighLighted();
				                	indexOfDel = -1;
			                    }
			                });
			        // The button labelled Delete removes the row and its folder and clears the
			        // swipe state.
			        dlgAlert. setNegativeButton("Delete",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog,int which) {
			                    	deleteRow();
			                    	bAniming = false;
			    					indexOfDel = -1;
			                    }
			                });
			        // The dialog cannot be dismissed without choosing, so the red marking is
			        // always resolved by one of the two buttons.
			        dlgAlert.setCancelable(false);
			        dlgAlert.create().show();
				}
			});
			// time Label
			timeLabel = new TextView(myActivity);
			timeLabel.setText(ei.eventteams);
			timeLabel.setTextColor(Color.BLACK);
			timeLabel.setTypeface(null, Typeface.BOLD);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.leftMargin = thumbsWidth + 10;
			// The two labels meet at 55% of the thumbnail height. Example: thumbsHeight 100 puts
			// the teams label's bottom at 55 px from the top and the size label's top at 55 px.
			lp.bottomMargin = thumbsHeight * 45 / 100;
			timeLabel.setLayoutParams(lp);
			MyUtility.shrinkTextToFit(RLConst.deviceScreenWidth - thumbsWidth - 30, timeLabel, 22, 2);
			// size label
			sizeLabel = new TextView(myActivity);
			sizeLabel.setTextColor(Color.BLACK);
			sizeLabel.setText(String.format("%s %s %s", ei.eventname, ei.eventdate, ei.totalSizeMB));
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.LEFT | Gravity.TOP;
			lp1.leftMargin = thumbsWidth + 10;
			lp1.topMargin = thumbsHeight * 55 / 100;
			sizeLabel.setLayoutParams(lp1);
			MyUtility.shrinkTextToFit(RLConst.deviceScreenWidth - thumbsWidth - 30, sizeLabel, 17, 2);
			
			queen.addView(timeLabel);
			queen.addView(sizeLabel);
			queen.addView(btnDelete);
		}

		/**
		 * Clip rows show a favourite badge, play time, size and length, and on phones a quadrant
		 * indicator and Play text, or on tablets four percent labels.
		 */
		private void MovieListInit(Context context, EventInfo ei) {
			// Top of the tablet row's second line, 5 dp below the thumbnails, where the favourite
			// badge sits.
			int tablet_2ndRow = (int)(5 * RLConst.screenDensity) + thumbsHeight;
			// btnDelete
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRow();
					indexOfDel = -1;
				}
			});
			// ivFave
			ivFave = new ImageButton(myActivity);
			ivFave.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (RLConst.isTablet) {
				lp.topMargin = tablet_2ndRow;
				lp.leftMargin = (int)(2 * RLConst.screenDensity);
			} else {
				lp.topMargin = (int)(5 * RLConst.screenDensity);
				lp.leftMargin = thumbsWidth + 10;
			}
			lp.gravity = Gravity.LEFT;
			ivFave.setLayoutParams(lp);
			// favorited 1 shows the favourite badge, 0 the plain badge, and any other value, such
			// as the -1 used for new clips, the new badge.
			if (ei.favorited == 1)
				ivFave.setImageResource(R.drawable.fave);
			else if (ei.favorited == 0)
				ivFave.setImageResource(R.drawable.notfave); 
			else
				ivFave.setImageResource(R.drawable.new_badge);
			// MyFaveTouchListener toggles the favourite state and renames the clip files on each
			// touch action it accepts.
			ivFave.setOnTouchListener(new MyFaveTouchListener(ei,
					R.drawable.notfave, R.drawable.notfave_highlighted));
			// timeLabel
			timeLabel = new TextView(myActivity);
			timeLabel.setText(ei.PlayTime);
			timeLabel.setTextSize(21);
			timeLabel.setTextColor(Color.BLACK);
			timeLabel.setTypeface(null, Typeface.BOLD);
			
			lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (RLConst.isTablet) {
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = (int)(60 * RLConst.screenDensity);
				lp.bottomMargin = (int)(12 * RLConst.screenDensity);
			} else {
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = thumbsWidth + 10;
				lp.bottomMargin = thumbsHeight * 45 / 100;
			}
			timeLabel.setLayoutParams(lp);
			// size label
			sizeLabel = new TextView(myActivity);
			sizeLabel.setTextSize(16);
			sizeLabel.setTextColor(Color.BLACK);
			sizeLabel.setSingleLine(true);
			
			lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (RLConst.isTablet) {
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = (int)(200 * RLConst.screenDensity);
				lp.bottomMargin = (int)(14 * RLConst.screenDensity);
				// Length is in milliseconds. Example: playlength 12345 and size 45.678 give "12.3
				// sec 45.68 MB".
				sizeLabel.setText(String.format("%.1f sec %.2f MB",((double)ei.playlength)/1000, ei.size));
			} else {
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				lp.leftMargin = thumbsWidth + 10;
				lp.topMargin = thumbsHeight * 55 / 100;
				// The diagnostic text for the selected camera is appended as a percentage when
				// non-empty; the first two characters are dropped when the text starts with
				// U+FFFD.
				String diagMbps = MySort.getDiagnosticPercentUDPReceived(ei.fileName, 
						cameraNumberForThumbs);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				if (diagMbps.equals("")) 
					sizeLabel.setText(String.format("%.1f sec %.2f MB",((double)ei.playlength)/1000, ei.size));
				else 
					sizeLabel.setText(String.format("%.1f sec %.2f MB %s%% frames",((double)ei.playlength)/1000, ei.size, diagMbps));
			}
			sizeLabel.setLayoutParams(lp);

			// percent
			if (RLConst.isTablet) {
				// Same column step as the tablet thumbnails, so label n sits under thumbnail n.
				int leftMargin = thumbsWidth + RLConst.deviceScreenWidth * 3 / 1000;
				per1 = new TextView(myActivity);
				String diagMbps = MySort.getDiagnosticPercentUDPReceived(ei.fileName, 1);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				per1.setText(diagMbps + "%");
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp1.bottomMargin = (int)(55 * RLConst.screenDensity);
				per1.setLayoutParams(lp1);
				per1.setTextColor(Color.WHITE);
				per1.setTextSize(19);
				per1.setGravity(Gravity.CENTER);
				per1.setBackgroundResource(R.drawable.xml_bg_tran_gray_2);
				
				per2 = new TextView(myActivity);
				diagMbps = MySort.getDiagnosticPercentUDPReceived(ei.fileName, 2);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				per2.setText(diagMbps + "%");
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp2.leftMargin = leftMargin;
				lp2.bottomMargin = (int)(55 * RLConst.screenDensity);
				per2.setLayoutParams(lp2);
				per2.setTextColor(Color.WHITE);
				per2.setTextSize(19);
				per2.setGravity(Gravity.CENTER);
				per2.setBackgroundResource(R.drawable.xml_bg_tran_gray_2);

				per3 = new TextView(myActivity);
				diagMbps = MySort.getDiagnosticPercentUDPReceived(ei.fileName, 3);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				per3.setText(diagMbps + "%");
				FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp3.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp3.leftMargin = leftMargin * 2;
				lp3.bottomMargin = (int)(55 * RLConst.screenDensity);
				per3.setLayoutParams(lp3);
				per3.setTextColor(Color.WHITE);
				per3.setTextSize(19);
				per3.setGravity(Gravity.CENTER);
				per3.setBackgroundResource(R.drawable.xml_bg_tran_gray_2);

				per4 = new TextView(myActivity);
				diagMbps = MySort.getDiagnosticPercentUDPReceived(ei.fileName, 4);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				per4.setText(diagMbps + "%");
				FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp4.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp4.leftMargin = leftMargin * 3;
				lp4.bottomMargin = (int)(55 * RLConst.screenDensity);
				per4.setLayoutParams(lp4);
				per4.setTextColor(Color.WHITE);
				per4.setTextSize(19);
				per4.setGravity(Gravity.CENTER);
				per4.setBackgroundResource(R.drawable.xml_bg_tran_gray_2);
			} 
			// playIcon
			if (! RLConst.isTablet) {
				// 4 mini screen
				_4MiniScreen = new FrameLayout(myActivity);
				// Small frame whose four corner icons stand for the four cameras; the selected
				// camera is drawn blue.
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
						(int)(40 * RLConst.screenDensity), (int)(40 * RLConst.screenDensity));
				lp1.topMargin = (int)(10 * RLConst.screenDensity);
				lp1.leftMargin = (int)(80 * RLConst.screenDensity) + thumbsWidth;
				lp1.gravity = Gravity.LEFT;
				_4MiniScreen.setLayoutParams(lp1);
				_4MiniScreen.setBackgroundResource(R.drawable.quad_indicator_background);
				// Padding and icon size in dp. Example: density 2 gives 8 px padding and 30 px
				// icons inside the 80 px frame.
				int _4ScrPad = (int)(4 * RLConst.screenDensity);
				int _4Size = (int)(15 * RLConst.screenDensity);
				
				lhIcon = new ImageView(myActivity);
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(_4Size, _4Size);
				lp2.rightMargin = _4ScrPad; lp2.leftMargin = _4ScrPad;
				lp2.bottomMargin = _4ScrPad; lp2.topMargin = _4ScrPad;
				lp2.gravity = Gravity.LEFT | Gravity.TOP;
				lhIcon.setLayoutParams(lp2);
				lhIcon.setImageResource(R.drawable.quad_indicator_white);
				if (cameraNumberForThumbs == 1)
					lhIcon.setImageResource(R.drawable.quad_indicator_blue);
				_4MiniScreen.addView(lhIcon);
				
				rhIcon = new ImageView(myActivity);
				FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(_4Size, _4Size);
				lp3.rightMargin = _4ScrPad; lp3.leftMargin = _4ScrPad;
				lp3.bottomMargin = _4ScrPad; lp3.topMargin = _4ScrPad;
				lp3.gravity = Gravity.RIGHT | Gravity.TOP;
				rhIcon.setLayoutParams(lp3);
				rhIcon.setImageResource(R.drawable.quad_indicator_white);
				if (cameraNumberForThumbs == 2)
					rhIcon.setImageResource(R.drawable.quad_indicator_blue);
				_4MiniScreen.addView(rhIcon);
				
				llIcon = new ImageView(myActivity);
				FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(_4Size, _4Size);
				lp4.rightMargin = _4ScrPad; lp4.leftMargin = _4ScrPad;
				lp4.bottomMargin = _4ScrPad; lp4.topMargin = _4ScrPad;
				lp4.gravity = Gravity.LEFT | Gravity.BOTTOM;
				llIcon.setLayoutParams(lp4);
				llIcon.setImageResource(R.drawable.quad_indicator_white);
				if (cameraNumberForThumbs == 3)
					llIcon.setImageResource(R.drawable.quad_indicator_blue);
				_4MiniScreen.addView(llIcon);
				
				rlIcon = new ImageView(myActivity);
				FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(_4Size, _4Size);
				lp5.rightMargin = _4ScrPad; lp5.leftMargin = _4ScrPad;
				lp5.bottomMargin = _4ScrPad; lp5.topMargin = _4ScrPad;
				lp5.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				rlIcon.setLayoutParams(lp5);
				rlIcon.setImageResource(R.drawable.quad_indicator_white);
				if (cameraNumberForThumbs == 4)
					rlIcon.setImageResource(R.drawable.quad_indicator_blue);
				_4MiniScreen.addView(rlIcon);
				// Replaces the icons just set with ones that reflect which camera files exist, and
				// refreshes thumbnails and the size text.
				update4ScrIcon();
				
				playIcon = new TextView(myActivity);
				lp = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				lp.rightMargin = (int)(25 * RLConst.screenDensity);
				playIcon.setLayoutParams(lp);
				playIcon.setGravity(Gravity.CENTER);
				playIcon.setText(" Play ");
				playIcon.setTextSize(19);
				playIcon.setTextColor(Color.rgb(0, 118, 255));
			}
			// Add order is drawing order in a FrameLayout, so the Delete button, added last, lies
			// on top of everything else.
			queen.addView(ivFave);
			queen.addView(sizeLabel);
			queen.addView(timeLabel);
			if (! RLConst.isTablet) {
				queen.addView(_4MiniScreen);
				queen.addView(playIcon);
			} else {
				queen.addView(per1);
				queen.addView(per2);
				queen.addView(per3);
				queen.addView(per4);
			}
			queen.addView(btnDelete);
		}
		
		/**
		 * Fades the Delete button in over 300 ms; only when the animation ends does the button
		 * become visible and this row becomes indexOfDel.
		 */
		public void fadeIn() {
			bAniming = true;
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(300);
			fadeIn.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation arg0) { }	
				@Override
				public void onAnimationEnd(Animation arg0) {
					btnDelete.setVisibility(View.VISIBLE);
					bAniming = false;
					indexOfDel = fileInfo.index;
				}
				@Override public void onAnimationRepeat(Animation arg0) { }
			});
			btnDelete.startAnimation(fadeIn);
			invalidate();
		}
		
		/**
		 * Fades the button out over 800 ms and hides it at the end; indexOfDel is left for the
		 * caller to clear.
		 */
		public void fadeOut() {
			bAniming = true;
			AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(800);
			fadeOut.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation arg0) { }
				@Override
				public void onAnimationEnd(Animation arg0) {
					btnDelete.setVisibility(View.INVISIBLE);
					bAniming = false;
				}
				@Override public void onAnimationRepeat(Animation arg0) { }
			});
			btnDelete.startAnimation(fadeOut);
			invalidate();
		}
		/**
		 * Removes this row from the table at once and deletes its files on a background thread.
		 */
		public void deleteRow() {
			if (! bDeleting) {
				bDeleting = true;
				
				if (taggetClass.equals(MovieListActivity.class)) {
					Message m = new Message();
					// The handler receives MSG_START_RELOAD now and MSG_END_RELOAD about 700 ms later.
					// The Timer runs on its own thread, and sendMessage queues the message for the
					// handler's thread.
					m.what = RLConst.MSG_START_RELOAD;
					((MovieListActivity)curActivity).myUpdateUIListHandler.sendMessage(m);
					bDeleting = true;
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							bDeleting = false;
							Message m = new Message();
							m.what = RLConst.MSG_END_RELOAD;
							((MovieListActivity)curActivity).myUpdateUIListHandler.sendMessage(m);
						}
					}, 700);
				} else if (taggetClass.equals(OfflineSpectatorActivity.class)) {
					((OfflineSpectatorActivity)curActivity).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((OfflineSpectatorActivity)curActivity).progressCircle.setVisibility(View.VISIBLE);
							((OfflineSpectatorActivity)curActivity).glass.setVisibility(View.VISIBLE);
						}
					});
				}
				
				// Files are deleted before the row leaves the table; deleteFile reads fileInfo,
				// which this row keeps after removal.
				deleteFile(fileInfo.index);
				RLTableView.this.removeView(this);

				if (taggetClass.equals(MovieListActivity.class) && 
						RLTableView.this.getChildCount() == 0 && 
						((MovieListActivity)curActivity).sortText.equals("Faves")) {
					// An empty Faves list shows the shared placeholder view in place of rows.
					RLTableView.this.addView(ReplayLockerControllerActivity.NoList);
				}

				// Removing the row shifted positions, so the highlight index and the loaded-thumb
				// window are recomputed. The placeholder has no thumbnails to load.
				RLTableView.this.calHighlightIndex();
				if (RLTableView.this.getChildAt(0) instanceof RLTableRow)
					RLTableView.this.reloadCurrentThumb();
			}
		}
		
		/**
		 * Offline rows delete an event folder; clip rows delete every file of a clip set.
		 */
		private void deleteFile(int index) {
			if (taggetClass.equals(OfflineSpectatorActivity.class)) {
				deleteFileOL(fileInfo);
			} else if (taggetClass.equals(MovieListActivity.class)) {
				deleteFileML();
			}
		}
		/**
		 * Runs MyUtility.deleteFile on the folder path in a new thread, then hides the progress
		 * overlay on the UI thread.
		 */
		private void deleteFileOL(final EventInfo eventInfo) {
			if (eventInfo != null)
				deletePath = eventInfo.path;
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean b = MyUtility.deleteFile(deletePath);
					(((OfflineSpectatorActivity)curActivity)).runOnUiThread(new Runnable() {
						public void run() {
							((OfflineSpectatorActivity)curActivity).progressCircle.setVisibility(View.INVISIBLE);
							((OfflineSpectatorActivity)curActivity).glass.setVisibility(View.INVISIBLE);
						}
					});
					
					if (RLConst.DEBUG) {
						Log.d("DEL", "----------------------------------");
						Log.d("DEL", "foldername: " + deletePath + " result:" + b);
					}
					// Clearing the flag last lets deleteRow run again only after the delete has
					// finished.
					bDeleting = false;
				}
			});
			t.start();
		}

		/**
		 * Deletes thumbnails, data files, the comment, the .TMP file, percent data and videos of
		 * one clip set, all in a new thread; results are only logged.
		 */
		private void deleteFileML() {
			Thread del = new Thread(new Runnable() { // delete thread
				@Override
				public void run() {
					if (fileInfo != null) {
						String p1, p2, p3, p4, f1, f2, f3, f4;
						String oldS, tmpname; boolean b1, b2, b3, b4; boolean[] b = new boolean[5];
						
						// The state suffix follows favorited: 1 is .fave, -1 is .new and 0 is .1.
						if (fileInfo.favorited == 1)
							oldS = ".fave";
						else if (fileInfo.favorited == -1)
							oldS = ".new";
						else
							oldS = ".1";
						p1 = fileInfo.path;
						// Sibling camera files share the base name. Example: /v/clip.fave gives
						// /v/clip.2, /v/clip.3 and /v/clip.4.
						p2 = fileInfo.path.replace(oldS, ".2");
						p3 = fileInfo.path.replace(oldS, ".3");
						p4 = fileInfo.path.replace(oldS, ".4");
						f1 = fileInfo.fileName;
						f2 = fileInfo.fileName.replace(oldS, ".2");
						f3 = fileInfo.fileName.replace(oldS, ".3");
						f4 = fileInfo.fileName.replace(oldS, ".4");
						// delete thumb
						if (RLConst.DEBUG) {
							Log.d("DEL", "----------------------------------");
							Log.d("DEL", "filename: " + f1);
						}
						
						b1 = MyUtility.deleteFile(MySort.thumbPathForMain(f1));
						b2 = MyUtility.deleteFile(MySort.thumbPathForDot2(f2));
						b3 = MyUtility.deleteFile(MySort.thumbPathForDot3(f3));
						b4 = MyUtility.deleteFile(MySort.thumbPathForDotS(f4));
						if (RLConst.DEBUG)
							Log.d("DEL", "del thumbs: " + b1 + " " + b2 + " " + b3 + " " + b4);
						// delete datafile
						b1 = MyUtility.deleteFile(MySort.dataPathForPlayLengthData(f1));
						if (RLConst.DEBUG)
							Log.d("DEL", "del datafile: " + b1);
						// delete cmt
						b1 = MyUtility.deleteFile(MySort.dataPathForCommentData(f1));	
						if (RLConst.DEBUG)
							Log.d("DEL", "del cmt: " + b1);
						// delete tmp file
						tmpname = MySort.deleteFileExtension(p1) + ".TMP";
						MyUtility.deleteFile(tmpname);
						// delete percent
						for (int i = 1; i < 5; i++)
							b[i] = MyUtility.deleteFile(
								MySort.thumbPathForPercentData(f1, i));
						if (RLConst.DEBUG)
							Log.d("DEL", "del percent: " + b[1] + " " + b[2] + " " + b[3] + " " + b[4]);
						// delete video
						b1 = MyUtility.deleteFile(p1);
						b2 = MyUtility.deleteFile(p2);
						b3 = MyUtility.deleteFile(p3);
						b4 = MyUtility.deleteFile(p4);
						if (RLConst.DEBUG)
							Log.d("DEL", "del video file: " + b1 + " " + b2 + " " + b3 + " " + b4);
					}
				}
			});
			del.start();
		}
		
		/**
		 * Opens an event folder from the offline list: highlights this row, shows the loading
		 * overlay and loads the folder on a new thread.
		 */
		public void play() {
			try {
				// getChildAt returns null when nothing is highlighted, and the resulting exception
				// is dropped so play continues.
				RLTableRow myR = (RLTableRow)RLTableView.this.getChildAt(highLightedUIIndex);
				myR.setUIUnhighLighted();			
			} catch (Exception e) { }
			setUIHighLighted();
			highLightedFile = fileInfo.path;
			calHighlightIndex();
			
			// The event folder path is handed to MovieListActivity before the folder is loaded.
			MovieListActivity.updateDirectory(fileInfo.path);
			
				loadingImage.setVisibility(View.VISIBLE);
				glass.setVisibility(View.VISIBLE);
				Thread t = new Thread(new LoadMovieListThread(fileInfo.path));
				t.start();
		}
		/**
		 * Loads a folder off the UI thread; path is fixed at construction.
		 */
		private class LoadMovieListThread implements Runnable {
			String path = "";
			public LoadMovieListThread(String p) {
				path = p;
			}
			@Override
			public void run() {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				// Half-size sampling quarters the pixel count of bitmaps decoded with these
				// options.
				opt.inSampleSize = 2;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
 				// Pattern and GMT zone are passed to MySort.init with the decode options and
 				// folder path.
 				SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyy-MM-dd kk_mm_ss ZZZZ");
 				simDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
 				MySort.init(opt, simDateFormat, path);
 				// Only the offline screen loads the video list, and it opens the clip list only
 				// while its isDisplay flag is set.
 				if (curActivity instanceof OfflineSpectatorActivity) {
					OfflineSpectatorActivity offlineListAct = (OfflineSpectatorActivity)curActivity;
					OfflineSpectatorActivity.videoList = MovieListActivity.firstLoadOffFile(curActivity);
					if(offlineListAct.isDisplay){
						offlineListAct.offType = RLConst.ST_FADE;
						offlineListAct.unknownStop = false;
						Intent myIntent = new Intent(offlineListAct, MovieListActivity.class);
						Bundle bundleData = new Bundle();
						bundleData.putBoolean("OFFLINE_MODE", true);
						bundleData.putString("EVENTS_DIRECTORY", path);	 		
						myIntent.putExtras(bundleData);
						offlineListAct.startActivityForResult(myIntent, 0);
					}
 					
 				}
 				// Views may only be changed on the UI thread, so the overlay is hidden through
 				// runOnUiThread.
 				curActivity.runOnUiThread(new Runnable() {
 					@Override
 					public void run() {
 						loadingImage.setVisibility(View.INVISIBLE);
 						glass.setVisibility(View.INVISIBLE);
 					}
 				});
			}
		}
		
		/**
		 * Plays this clip in SeekVideoManagerActivity: highlights the row, marks a new clip as
		 * watched, saves play settings and starts the player.
		 */
		public void play(boolean playFromPopup, boolean chainPlay) {
			if (etCmt != null) {
				etCmt.requestFocus();
			}
			MovieListActivity mlAct = (MovieListActivity)curActivity;		
			glass.setVisibility(View.VISIBLE);
			// Watching a new clip clears its new badge and removes its .TMP file.
			if (fileInfo.favorited == -1) {
				ivFave.setImageResource(R.drawable.notfave);
				String tmpname = MySort.deleteFileExtension(fileInfo.path) + ".TMP";
				MyUtility.deleteFile(tmpname);
			}
			try {
				RLTableRow myR = (RLTableRow)RLTableView.this.getChildAt(highLightedUIIndex);
				myR.setUIUnhighLighted();			
			} catch (Exception e) { }
			setUIHighLighted();
			// Check for Viewed Files, move from -.new to -.1
			if (fileInfo.favorited == -1) {
				File f,changeNameFile;
				f = new File(fileInfo.path);
				fileInfo.path = fileInfo.path.replace(".new", ".1");
				fileInfo.fileName = fileInfo.fileName.replace(".new", ".1");
				changeNameFile = new File(fileInfo.path);
				// Example: /v/clip.new is renamed to /v/clip.1, and fileInfo is updated to the new
				// name and state 0.
				f.renameTo(changeNameFile);
				fileInfo.favorited = 0;
			}
			// Set after the rename so the highlight matches the row's new path.
			highLightedFile = MySort.deleteFileExtension(fileInfo.path);
			calHighlightIndex(); 
			
			// offType ST_NOTHING marks chain play; ST_SLIDE_UP_2 marks a play started from the list.
			if (chainPlay)
				mlAct.offType = RLConst.ST_NOTHING;
			else
				mlAct.offType = RLConst.ST_SLIDE_UP_2;
			
			mlAct.setPlaying(true);
			// commit writes the values synchronously, so they are stored before the player
			// activity starts.
			SharedPreferences.Editor edit = curActivity.getSharedPreferences("ml_sv.com",
					Context.MODE_PRIVATE).edit();
			edit.putBoolean("OFFLINEMODE", mlAct.OfflineMode);
			edit.putBoolean("CHAINPLAY", chainPlay);
			edit.putBoolean("CONTINUOUSMODE", mlAct.RunningContinuousSportModeBOOL);
			edit.putString("PLAYINGVIDEO", fileInfo.path);
			edit.putInt("REPLAYMODE", mlAct.InstantReplayModeIsOn);
			edit.commit();
			
			Intent myIntent = new Intent(mlAct, SeekVideoManagerActivity.class);
			Bundle bundleData = new Bundle();
			bundleData.putBoolean("OFFLINE_MODE", mlAct.OfflineMode);
			bundleData.putBoolean("POPUP_PLAY", false); 
			myIntent.putExtras(bundleData);		
			mlAct.startActivityForResult(myIntent, 0);
			
			mlAct.comm.startReceiveMess();
		}
		
		/**
		 * Adds a one-line notes box to the row, filled from the clip's comment file when one
		 * exists.
		 */
		public void setCmtEditor(Activity act) {
			etCmt = new EditText(act); 
			FrameLayout.LayoutParams lp;
			if (RLConst.isTablet) {
				lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM;
				lp.bottomMargin = (int)(10*RLConst.screenDensity);
				lp.rightMargin = (int)(50*RLConst.screenDensity);
				// On tablets the box starts at 1.7 thumbnail widths. Example: thumbsWidth 200
				// gives a 340 px left margin.
				lp.leftMargin = (int)(thumbsWidth*1.7);
				etCmt.setBackgroundResource(R.drawable.xml_bg_gray);
				etCmt.setPadding(30, 5, 0, 5);
			} else {
				lp = new FrameLayout.LayoutParams((int)(500*RLConst.screenDensity), (int)(35*RLConst.screenDensity));
				lp.gravity = Gravity.BOTTOM;
				lp.leftMargin = thumbsWidth;
				etCmt.setBackgroundColor(Color.LTGRAY);
				etCmt.setPadding(15, 5, 0, 5);
			}
			etCmt.setLayoutParams(lp);
			
			etCmt.setHintTextColor(Color.GRAY);
			etCmt.setHint("Type notes here...");
			etCmt.setSingleLine(true);
			etCmt.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
			// Pressing Done saves the text through OnMyCmtEditorListener.
			etCmt.setOnEditorActionListener(new OnMyCmtEditorListener(this));
			etCmt.setOnKeyListener(new OnKeyListener() {					
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter only hides the keyboard; returning false leaves the key to the default
					// handling.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {					
						InputMethodManager imm = (InputMethodManager)curActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etCmt.getWindowToken(), 0);
					}
					return false;
				}
			});
			etCmt.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Marks the comment as possibly edited so saveCmt will write it later.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						mayCmtChange = true;
					return false;
				}
			});
			// The whole file is read in one buffer sized by available(); a missing or unreadable
			// file leaves the box empty.
			String cmt = "";
			try {
				FileInputStream fis = 
					new FileInputStream(MySort.dataPathForCommentData(fileInfo.fileName));
				if (fis.available() > 0) {
					byte[] buf = new byte[fis.available()];
					fis.read(buf);					
					fis.close();
					cmt = new String(buf);
				}				
			} catch (FileNotFoundException e) { 
			} catch (IOException e) { }
			etCmt.setText(cmt);
			// Comments are limited to 35 characters.
			int maxLength = 35;    
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maxLength);
			etCmt.setFilters(fArray);
			queen.addView(etCmt);
		}
		
		/**
		 * Saves the comment when the editor action fires, then hides the keyboard.
		 */
		private class OnMyCmtEditorListener implements OnEditorActionListener {
			private RLTableRow row;			
			public OnMyCmtEditorListener(RLTableRow r) {
				row = r;
			}			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String cmt = v.getText().toString();
				// Empty text deletes the comment file, so an empty comment is stored as no file at
				// all.
				if (! cmt.equals("")) {
					try {
						FileOutputStream fos = 
							new FileOutputStream(MySort.dataPathForCommentData(row.fileInfo.fileName));
						fos.write(cmt.getBytes());
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) { }
				} else {
					File f = new File(MySort.dataPathForCommentData(row.fileInfo.fileName));
					f.delete();
				}
				row.mayCmtChange = false;
				InputMethodManager imm = (InputMethodManager)curActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(row.etCmt.getWindowToken(), 0);
				return false;
			}			
		}

		/**
		 * Highlight turns the frame blue and the text white; the Play text exists only on phone
		 * clip rows.
		 */
		private void setUIHighLighted() {
			sizeLabel.setTextColor(Color.WHITE);
			timeLabel.setTextColor(Color.WHITE);
			
			if (curActivity instanceof MovieListActivity) {
				queen.setBackgroundColor(Color.argb(255, 33, 138, 209));
				if (! RLConst.isTablet) 
					playIcon.setTextColor(Color.WHITE);
			} else if (curActivity instanceof OfflineSpectatorActivity)
				queen.setBackgroundColor(Color.argb(255, 33, 138, 209));
		}

		/**
		 * Restores the plain white frame with black text and the blue Play text.
		 */
		private void setUIUnhighLighted() {
			sizeLabel.setTextColor(Color.BLACK);
			timeLabel.setTextColor(Color.BLACK);
			queen.setBackgroundColor(Color.WHITE);
			
			if (curActivity instanceof MovieListActivity) {
				if (! RLConst.isTablet)
					playIcon.setTextColor(Color.rgb(0, 118, 255));
			}
		}
		
		/**
		 * Uses the plain and pressed badge images from MyUtility.MyOnTouchListener and runs
		 * toggleFave as the touch action.
		 */
		private class MyFaveTouchListener extends 
				MyUtility.MyOnTouchListener {
			private EventInfo fi;
			
			public MyFaveTouchListener(EventInfo tfi, int normal, int highlight) {
				super(normal, highlight);
				fi = tfi;
			}

			@Override
			protected void myAction(View v, MotionEvent event) {
				// keep the normal image in step with the new fave state
				if (toggleFave(v, fi))
					normal = R.drawable.fave;
				else
					normal = R.drawable.notfave;
			}
		}
		
		/**
		 * Toggles the favourite state and renames the file to match; returns false only when a
		 * favourite is removed.
		 */
		private boolean toggleFave(View imBtn, EventInfo fInfo) {
			ImageView btnFave = (ImageView)imBtn;
			boolean isFave = true;
			if (fInfo != null) { 
				String newPath = fInfo.path;
				String newName = fInfo.fileName;
				// Transitions: 1 (.fave) goes to 0 (.1); -1 (.new) and 0 (.1) both go to 1
				// (.fave).
				if (fInfo.favorited == 1) {
					newPath = newPath.replace(".fave",".1");
					newName = newName.replace(".fave",".1");
					btnFave.setImageResource(R.drawable.notfave);
					fInfo.favorited = 0;
					isFave = false;
				} else if (fInfo.favorited == -1) { 
					newPath = newPath.replace(".new",".fave");
					newName = newName.replace(".new",".fave");
					btnFave.setImageResource(R.drawable.fave);
					fInfo.favorited = 1;
				} else {
					newPath = newPath.replace(".1",".fave");
					newName = newName.replace(".1",".fave");
					btnFave.setImageResource(R.drawable.fave);
					fInfo.favorited = 1;
				}
				
				// path and fileName take the new names only when the rename succeeds.
				File f = new File(fInfo.path);
				if (f.renameTo(new File(newPath))) {
					fInfo.path = newPath;
					fInfo.fileName = newName;
				}
			}
			return isFave;
		}
		
		/**
		 * Redraws the quadrant indicator for the current camera, reloads visible thumbnails and
		 * rebuilds the size text.
		 */
		public void update4ScrIcon() {
			if (RLConst.isTablet) {
				reloadCurrentThumb(); // reload for tablet
			} else {
				// Each corner is first white when its camera file exists or shown as missing; the
				// first camera is always white.
				lhIcon.setImageResource(R.drawable.quad_indicator_white);
				
				if (MySort.dot2fileExists(fileInfo.fileName))
					rhIcon.setImageResource(R.drawable.quad_indicator_white);
				else  
					rhIcon.setImageResource(R.drawable.xml_nothumb);
				
				if (MySort.dot3fileExists(fileInfo.fileName))
					llIcon.setImageResource(R.drawable.quad_indicator_white);
				else
					llIcon.setImageResource(R.drawable.xml_nothumb);
				
				if (MySort.dotSfileExists(fileInfo.fileName))
					rlIcon.setImageResource(R.drawable.quad_indicator_white);
				else
					rlIcon.setImageResource(R.drawable.xml_nothumb);
	 			// The selected corner turns blue when its file exists, or blank when it is
	 			// missing.
	 			switch (cameraNumberForThumbs) {
				case 1: lhIcon.setImageResource(R.drawable.quad_indicator_blue); break;
				case 2: 
					if (MySort.dot2fileExists(fileInfo.fileName))
						rhIcon.setImageResource(R.drawable.quad_indicator_blue);
					else
						rhIcon.setImageResource(R.drawable.quad_indicator_blank);
					break;
				case 3: 
					if (MySort.dot3fileExists(fileInfo.fileName))
						llIcon.setImageResource(R.drawable.quad_indicator_blue);
					else
						llIcon.setImageResource(R.drawable.quad_indicator_blank);
					break;
				case 4: 
					if (MySort.dotSfileExists(fileInfo.fileName))
						rlIcon.setImageResource(R.drawable.quad_indicator_blue);
					else 
						rlIcon.setImageResource(R.drawable.quad_indicator_blank);
					break;
				}
				reloadCurrentThumb();
			}
			
			// The size is recomputed for the whole clip set, since files may have been added or
			// removed.
			fileInfo.size = MySort.sizeOfSetInMB(fileInfo.fileName);
			if (RLConst.isTablet)
				sizeLabel.setText(String.format("%.1f sec %.2f MB",((double)fileInfo.playlength)/1000, fileInfo.size));
			else {
				String diagMbps = MySort.getDiagnosticPercentUDPReceived(fileInfo.fileName, 
						cameraNumberForThumbs);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\uFFFD')
					diagMbps = diagMbps.substring(2);
				if (diagMbps.equals("")) 
					sizeLabel.setText(String.format("%.1f sec %.2f MB",((double)fileInfo.playlength)/1000, fileInfo.size));
				else 
					sizeLabel.setText(String.format("%.1f sec %.2f MB %s%% frames",((double)fileInfo.playlength)/1000, fileInfo.size, diagMbps));
			}
		}
	
		/**
		 * Applies the table's isShowPer to all four percent labels.
		 */
		public void showhidePer() {
			int isShow = RLTableView.this.isShowPer ? View.VISIBLE : View.INVISIBLE;
			per1.setVisibility(isShow);
			per2.setVisibility(isShow);
			per3.setVisibility(isShow);
			per4.setVisibility(isShow);
		}
		
		/**
		 * Writes or deletes the comment file only if the box was touched since the last save.
		 */
		public void saveCmt() {
			if (mayCmtChange && etCmt != null) {
				String cmt = etCmt.getText().toString();
				if (! cmt.equals("")) {
					try {
						FileOutputStream fos = 
							new FileOutputStream(MySort.dataPathForCommentData(fileInfo.fileName));
						fos.write(cmt.getBytes());
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) { }
				} else {
					File f = new File(MySort.dataPathForCommentData(fileInfo.fileName));
					f.delete();				
				}
				mayCmtChange = false;
			}
		}
		
		/**
		 * Drops thumbnail bitmaps and their loaded flags so they can be reloaded later; the tablet
		 * slots are cleared only when they exist.
		 */
		public void clearThumb() {
			thumbImage[0].setImageBitmap(null);
			loadedThumb[1] = false;
			if (thumbImage[1] != null) {
				thumbImage[1].setImageBitmap(null);
				thumbImage[2].setImageBitmap(null);
				thumbImage[3].setImageBitmap(null);
				loadedThumb[4] = loadedThumb[3] = loadedThumb[2] = false;
			}
		}
		
		/**
		 * Decodes again even when already loaded.
		 */
		public void loadThumbForce() {
			if (RLConst.isTablet)
				loadThumbTableForce();
			else
				loadThumbPhoneForce();
		}
		/**
		 * Decodes only thumbnails not yet loaded.
		 */
		public void loadThumb() {
			if (RLConst.isTablet)
				loadThumbTable();
			else
				loadThumbPhone();
		}
		
		/**
		 * Skips decoding when the current camera's thumbnail is already shown.
		 */
		public void loadThumbPhone() {
			if (! loadedThumb[1]) 
				loadThumbPhoneForce();
		}
		/**
		 * Uses the current camera's path. Example: camera 3 reads thumbPath[2]. A failed decode
		 * shows emptyThumbBmp and leaves the flag false, so a later load tries again.
		 */
		public void loadThumbPhoneForce() {
			Bitmap bmp;
			String thumbP = fileInfo.thumbPath[cameraNumberForThumbs-1];
			bmp = MyUtility.getBitmapWithExif(thumbP, thumbOpt);
			if (bmp == null)
				thumbImage[0].setImageBitmap(emptyThumbBmp);
			else {
				thumbImage[0].setImageBitmap(bmp);
				loadedThumb[1] = true;
			}
		}

		/**
		 * Loads each of the four tablet thumbnails whose flag is false; slot i of loadedThumb
		 * belongs to thumbImage[i-1].
		 */
		public void loadThumbTable() {
			Bitmap bmp;
			if (! loadedThumb[1]) {
				bmp = MyUtility.getBitmapWithExif(fileInfo.thumbPath[0], thumbOpt);
				if (bmp == null)
					thumbImage[0].setImageBitmap(emptyThumbBmp);
				else {
					thumbImage[0].setImageBitmap(bmp);
					loadedThumb[1] = true;
				}
			}
			if (thumbImage[1] != null) {
				for (int i = 2; i < 5; i++) {
					if (! loadedThumb[i]) {
						bmp = MyUtility.getBitmapWithExif(fileInfo.thumbPath[i-1], thumbOpt);
						if (bmp == null) 
							thumbImage[i-1].setImageBitmap(emptyThumbBmp);
						else {
							thumbImage[i-1].setImageBitmap(bmp);
							loadedThumb[i] = true;
						}
					}
				}
			}
		}
		/**
		 * Decodes all thumbnails of the row again without checking the flags.
		 */
		public void loadThumbTableForce() {
			Bitmap bmp;
			bmp = MyUtility.getBitmapWithExif(fileInfo.thumbPath[0], thumbOpt);
			if (bmp == null)
				thumbImage[0].setImageBitmap(emptyThumbBmp);
			else {
				thumbImage[0].setImageBitmap(bmp);
				loadedThumb[1] = true;
			}
			
			if (thumbImage[1] != null) {
				for (int i = 2; i < 5; i++) {
					bmp = MyUtility.getBitmapWithExif(fileInfo.thumbPath[i-1], thumbOpt);
					if (bmp == null) 
						thumbImage[i-1].setImageBitmap(emptyThumbBmp);
					else {
						thumbImage[i-1].setImageBitmap(bmp);
						loadedThumb[i] = true;
					}
				}
			}
		}
		
	}
	
	/**
	 * Data for one row, in one of two shapes: an event folder with name, date, teams and size
	 * text, or a clip with file name, length, size and favourite state.
	 */
	public static class EventInfo {
		public String path;
		public String[] thumbPath = new String[4]; // 4 thumbs
		public String eventdate;
		public String eventname;
		public String eventteams;
		public String totalSizeMB;
		public int index;
		public Bitmap bmp, bmp2, bmp3, bmp4;
		public String fileName;
		public int playlength;
		public float size;
		public String PlayTime;
		public int favorited;
		
		/**
		 * Event-folder shape: only the first thumbnail path is set.
		 */
		public EventInfo(String path,String thumbPath,String eventdate,String eventname,
				String eventteams,String totalSizeMB,int index, Bitmap b) {
			this.path=path;
			this.eventdate=eventdate;
			this.eventname=eventname;
			this.eventteams=eventteams;
			this.totalSizeMB=totalSizeMB;
			this.index=index;
			this.bmp = b;
			this.thumbPath[0] = thumbPath;
		}
		
		/**
		 * Clip shape: fave is 1 for favourite, 0 for watched and -1 for new.
		 */
		public EventInfo(String path, String date, String fileName,
				String[] thumbImagePath,float size, int playlength, String PlayTime,
				int index, boolean hightlight, int fave, Bitmap b) {
			this.path = path;
			this.fileName = fileName;
			this.playlength = playlength;
			this.size = size;
			this.PlayTime = PlayTime;
			this.index = index;
			this.bmp = b;
			
			this.favorited = fave;
			
			// thumbImagePath must hold at least four entries, one per camera.
			this.thumbPath[0] = thumbImagePath[0];
			this.thumbPath[1] = thumbImagePath[1];
			this.thumbPath[2] = thumbImagePath[2];
			this.thumbPath[3] = thumbImagePath[3];
		}
		
		/**
		 * Extra bitmaps for cameras 2 to 4, used by the tablet clip layout.
		 */
		public void addExtraBitmap(Bitmap b2, Bitmap b3, Bitmap b4) {
			bmp2 = b2; bmp3 = b3; bmp4 = b4;
		}
	}
}
