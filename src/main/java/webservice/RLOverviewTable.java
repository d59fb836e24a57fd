/*
 * Builds a vertical list of event rows. Each row shows a camera thumbnail, the start time, the
 * length and size, the download status and progress, and can start a download of the event's
 * camera videos. AddRow creates each row and puts it at the top. All rows share the table's camera
 * index cameraNumberForThumbs and the isIconClick flag. On phones one camera thumbnail shows at a
 * time, and tapping a thumbnail or the quad indicator moves every row to the next camera; tablets
 * lay the four thumbnails side by side. A tap on a row's status icon checks authentication and
 * starts a DownloadThread, and getEventFiles gives the local path for each camera video that
 * exists.
 */
package webservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kic.android.replaylocker.R;
import kic.android.rl.RLConst;

import utility.MyUtility;

public class RLOverviewTable extends RLSampleTableView {
	/**
	 * Copied from RLConst.isTablet in the constructor; chooses between the phone and tablet row
	 * layouts.
	 */
	private boolean isTablet = false;
	/**
	 * Set by the first onDownloaded call, so the downloaded alert appears only once per table.
	 */
	private boolean bDisplayOnce = false;
	/**
	 * Shared by all rows, so while it is set, taps on any row's status icon are ignored and every
	 * row's checkEvent hides its icon and spinner.
	 */
	public boolean isIconClick;
	/**
	 * Last detected clock format; updateAllTimeFormat compares the current format against it to
	 * decide whether rows need new text.
	 */
	private boolean is24HoursFormat;
	
	public RLOverviewTable(Context context) {
		super(context);
		// Phones start by showing camera 1's thumbnail in every row; OnSetOverviewClick advances
		// it.
		cameraNumberForThumbs = 1;
		isTablet = RLConst.isTablet;
		if (isTablet){
			thumbHeight = RLConst.thumbsHeight;
			thumbWidth = RLConst.thumbsWidth;
			// Tablet rows are the thumbnail height plus 50 dp for the text placed below the
			// thumbnail strip.
			RowHeight = thumbHeight+(int)(50*RLConst.screenDensity); 
		}
		
		DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(actView);
		String test = mTimeFormat.format(new Date());
		// Judges the clock format by the length of the current time string: for example "14:05"
		// has 5 characters and counts as 24-hour, while "2:05 PM" has 7 and counts as 12-hour.
		if( test.length()<6 )
			is24HoursFormat = true;
		else
			is24HoursFormat = false;
		
	}
	
	/**
	 * Inserts each new row at position 0, so the most recently added row appears at the top; the
	 * row fills the width and takes RowHeight.
	 */
	public RLOverviewRow AddRow(RLSearchTag.RLEventFile eventFile,OnClickListener click) {
		RLOverviewRow r = new RLOverviewRow(actView,eventFile);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,RowHeight);
		r.setLayoutParams(layoutParams);
		this.addView(r,0);
		return r;
	}
	
	@Override
	protected void onDownloaded() {
		if (!bDisplayOnce){
			actView.displayDownloadedAlert(false);
			bDisplayOnce = true;
		}
	}
	
	/**
	 * Reads the clock format again and rebuilds every row's start-time text only when it differs
	 * from the stored one; each child is cast to RLOverviewRow, so the table must hold only such
	 * rows.
	 */
	public void updateAllTimeFormat() {
		DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(actView);
		String test = mTimeFormat.format(new Date());
		boolean cur24Format;
		if( test.length()<6 )
			cur24Format = true;
		else
			cur24Format = false;
		
		if (is24HoursFormat != cur24Format){
			is24HoursFormat = cur24Format;
			int n = getChildCount();
			for(int i=0;i<n;i++){
				RLOverviewRow row = (RLOverviewRow)getChildAt(i);
				row.updateTimeFormat(is24HoursFormat);
			}
		}
	}
	
	/**
	 * The eventFiles, thumb and videoExist arrays are indexed here by camera number 1 to 4;
	 * videoExist drives the quad indicator and decides which files getEventFiles returns.
	 */
	public class RLOverviewRow extends RLSampleRow {
		public ImageView lhIcon;
		public ImageView rhIcon;
		public ImageView llIcon;
		public ImageView rlIcon;
		public float fSize;
		public FrameLayout _4MiniScreen;
		public boolean[] videoExist = new boolean[5];
		
		
		public RLOverviewRow(Context context, RLSearchTag.RLEventFile e) {
			super(context);
			// The context must be an Activity, or this cast throws.
			actRow = (Activity)context;
			// The given file becomes camera 1's file; the row's title, length and size all come
			// from it.
			eventFiles[1] = e;
			init();
		}
		
		@Override
		public void init() {
			videoExist[1] = true;
			for(int i=2;i<5;i++)
				videoExist[i] = false;
			// The table turns light grey while each row's white fakeBg leaves 1 px margins above
			// and below, so the grey can show between rows.
			RLOverviewTable.this.setBackgroundColor(Color.LTGRAY);
			fakeBg = new FrameLayout(actRow);
			android.widget.FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			fl.gravity = Gravity.TOP|Gravity.LEFT;
			fl.topMargin = 1;
			fl.bottomMargin = 1;
			fakeBg.setLayoutParams(fl);
			fakeBg.setBackgroundColor(Color.WHITE);
			
			eventName = new TextView(actRow);
			eventName.setTextColor(Color.BLACK);
			eventName.setTypeface(Typeface.DEFAULT_BOLD);
			eventName.setPadding(0, 0, 0, 0);
		    FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    fl1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		    fl1.leftMargin = (int)(10*RLConst.screenDensity)+thumbWidth;
		    fl1.rightMargin = (int)(10*RLConst.screenDensity);
		    eventName.setLayoutParams(fl1);
		    // Available width is the screen width minus the thumbnail and a 10 dp margin on each
		    // side; for example 480 px wide, a 160 px thumbnail and density 1.5 give 480 - 160 -
		    // 30 = 290 px.
		    float textWidth = RLConst.deviceScreenWidth - thumbWidth - 20*RLConst.screenDensity;
		    MyUtility.shrinkTextToFit(textWidth,eventName, 18, 2);
		    updateTimeFormat(is24HoursFormat) ;
		    
			fSize = eventFiles[1].size;
			tvSize = new TextView(actRow);
			// For example, 12 s and 5.678 MB give "12 sec  5.68 MB". String.format uses the
			// default locale, so the decimal separator can vary.
			tvSize.setText( String.format("%d sec  %.2f MB", eventFiles[1].lengthInSeconds,fSize));
			tvSize.setTextColor(Color.BLACK);
			tvSize.setTextSize(14);
			tvSize.setPadding(0, 0, 0, 0);
		    FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    fl2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		    fl2.leftMargin = (int)(10*RLConst.screenDensity)+thumbWidth;
		    fl2.topMargin =(int)(25*RLConst.screenDensity);
		    tvSize.setLayoutParams(fl2);
		    
		    
			tvRemain = new TextView(actRow);
			tvRemain.setTextColor(Color.BLACK);
			tvRemain.setTextSize(14);
			tvRemain.setPadding(0, 0, 0, 0);
		    FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    fl3.gravity = Gravity.BOTTOM| Gravity.LEFT;
		    fl3.leftMargin = (int)(10*RLConst.screenDensity)+thumbWidth;
		    fl3.bottomMargin = (int)(5*RLConst.screenDensity);
		    tvRemain.setLayoutParams(fl3);
			
		    // one thumbnail per camera; on phones a tap switches to the next camera
		    OnSetOverviewClick changeCamClick = new OnSetOverviewClick();
		    for(int i=1;i<5;i++){
				thumb[i] = new ImageView(actRow);
				FrameLayout.LayoutParams fl4 = 
					new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
				fl4.gravity = Gravity.TOP|Gravity.LEFT;
				fl4.topMargin = 1;
				thumb[i].setLayoutParams(fl4);
				thumb[i].setBackgroundColor(Color.WHITE);
				thumb[i].setImageResource(R.drawable.blank_thumbnail);
				// Tablets get no tap handler here because they show all four thumbnails at once.
				if (!RLConst.isTablet)
					thumb[i].setOnClickListener(changeCamClick);
		    }
		    // Only camera 1's thumbnail starts visible; update4ScrIcon and initTablet change this
		    // later.
		    thumb[2].setVisibility(View.INVISIBLE);
		    thumb[3].setVisibility(View.INVISIBLE);
		    thumb[4].setVisibility(View.INVISIBLE);
			
			statImg = new ImageView(actRow);
			FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl4.gravity = Gravity.TOP|Gravity.LEFT;
			fl4.topMargin = (int)(10*RLConst.screenDensity);
			fl4.leftMargin = (int)(78*RLConst.screenDensity)+thumbWidth;
			statImg.setLayoutParams(fl4);
			statImg.setImageResource(R.drawable.download);
			// OnIconClickListener relies on statImg being a direct child of the row, since it
			// takes the row from the icon's parent.
			statImg.setOnClickListener(new OnIconClickListener());
			
			
			statLoading = new ProgressBar(actRow);
			FrameLayout.LayoutParams fl5 = new FrameLayout.LayoutParams((int)(40*RLConst.screenDensity),(int)(40*RLConst.screenDensity));
			fl5.gravity = Gravity.TOP|Gravity.LEFT;
			fl5.topMargin = (int)(10*RLConst.screenDensity);
			fl5.leftMargin = (int)(75*RLConst.screenDensity)+thumbWidth;
			statLoading.setLayoutParams(fl5);
			
			// Tablets get a real button at the right edge. Phones get a transparent button
			// covering everything right of the thumbnail, so taps on the text area hit it while
			// thumbnail taps still reach the thumbnails.
			if (RLConst.isTablet){
				btnPlay = new Button(actRow);		
				btnPlay.setBackgroundResource(R.drawable.xml_getview_button);
				FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				fl6.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
			    fl6.rightMargin = (int)(5*RLConst.screenDensity);
			    btnPlay.setLayoutParams(fl6);
			}else{
				btnPlay = new Button(actRow);		
				btnPlay.setBackgroundColor(Color.TRANSPARENT);
				FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				fl6.gravity = Gravity.TOP|Gravity.LEFT;
			    fl6.leftMargin = thumbWidth;
			    btnPlay.setLayoutParams(fl6);
			}
			
			
			seekProg = (SeekBar)View.inflate(actRow, R.layout.view_download_seekbar, null);
		
		    FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams(thumbWidth,(int)(30*RLConst.screenDensity));
		    fl6.gravity = Gravity.BOTTOM|Gravity.LEFT;
		    fl6.bottomMargin = (int)(15*RLConst.screenDensity);
		    fl6.leftMargin = (int)(5*RLConst.screenDensity)+thumbWidth;
		    seekProg.setLayoutParams(fl6);
		    seekProg.setThumb(actRow.getResources().getDrawable(R.drawable.xml_nothumb));
		    seekProg.setProgressDrawable(actRow.getResources().getDrawable(R.drawable.xml_sample_seekbar_progress));
		    seekProg.setProgress(0);
		    // Consumes every touch so the bar only shows download progress and cannot be dragged.
		    seekProg.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                return true;
	            }
	        });
		    
		    
			// A 40 dp quad indicator with one 15 dp icon per corner: top-left for camera 1,
			// top-right for 2, bottom-left for 3, bottom-right for 4; tapping it cycles the camera
			// like a thumbnail tap.
			_4MiniScreen = new FrameLayout(actRow);
			FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams((int)(40*RLConst.screenDensity),(int)(40*RLConst.screenDensity));
			fl7.gravity = Gravity.TOP|Gravity.LEFT;
			fl7.topMargin = (int)(10*RLConst.screenDensity);
			fl7.leftMargin = (int)(20*RLConst.screenDensity)+thumbWidth;
			_4MiniScreen.setLayoutParams(fl7);
			_4MiniScreen.setBackgroundResource(R.drawable.quad_indicator_background);
			_4MiniScreen.setOnClickListener(changeCamClick);
			
			int _4ScrPad = (int)(4*RLConst.screenDensity);
			int _4Size = (int)(15*RLConst.screenDensity);
			lhIcon = new ImageView(actRow);
			FrameLayout.LayoutParams fl8 = new FrameLayout.LayoutParams(_4Size, _4Size);
			fl8.rightMargin = fl8.leftMargin = fl8.bottomMargin = fl8.topMargin = _4ScrPad;
			fl8.gravity = Gravity.TOP|Gravity.LEFT;
			lhIcon.setLayoutParams(fl8);
			lhIcon.setImageResource(R.drawable.quad_indicator_blue);
			_4MiniScreen.addView(lhIcon);
			
			rhIcon = new ImageView(actRow);
			FrameLayout.LayoutParams fl9 = new FrameLayout.LayoutParams(_4Size, _4Size);
			fl9.rightMargin = fl9.leftMargin = fl9.bottomMargin = fl9.topMargin = _4ScrPad;
			fl9.gravity = Gravity.TOP|Gravity.RIGHT;
			rhIcon.setLayoutParams(fl9);
			_4MiniScreen.addView(rhIcon);

			llIcon = new ImageView(actRow);
			FrameLayout.LayoutParams fl10 = new FrameLayout.LayoutParams(_4Size, _4Size);
			fl10.rightMargin = fl10.leftMargin = fl10.bottomMargin = fl10.topMargin = _4ScrPad;
			fl10.gravity = Gravity.BOTTOM|Gravity.LEFT;
			llIcon.setLayoutParams(fl10);
			_4MiniScreen.addView(llIcon);

			rlIcon = new ImageView(actRow);
			FrameLayout.LayoutParams fl11 = new FrameLayout.LayoutParams(_4Size, _4Size);
			fl11.rightMargin = fl11.leftMargin = fl11.bottomMargin = fl11.topMargin = _4ScrPad;
			fl11.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			rlIcon.setLayoutParams(fl11);
			_4MiniScreen.addView(rlIcon);
			
			// Applies the current camera to the indicator and thumbnails; on tablets this does
			// nothing.
			update4ScrIcon();
			
			// Only phones get the "Play" label, so playIcon stays null on tablets, and the
			// highlight methods check for that.
			if (!RLConst.isTablet){
				playIcon = new TextView(actRow);
				FrameLayout.LayoutParams fl12 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				fl12.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				fl12.rightMargin = (int)(20*RLConst.screenDensity);
				playIcon.setLayoutParams(fl12);
				playIcon.setGravity(Gravity.CENTER);
				playIcon.setText(" Play ");
				playIcon.setTextSize(19);
				playIcon.setTextColor(Color.rgb(0, 118, 255));
				// This second call sets the final text size, 16.
				playIcon.setTextSize(16);
			}

		    // Add order sets drawing and touch order: later children lie on top, so statImg, the
		    // quad indicator, the spinner and the seek bar sit above btnPlay and get their own
		    // taps.
		    this.addView(fakeBg);
		    this.addView(eventName);
		    this.addView(tvSize);
		    this.addView(tvRemain);
		    for(int i=1;i<5;i++)
		    	this.addView(thumb[i]);
		    this.addView(btnPlay);
		    this.addView(statImg);
		    
		    if (!RLConst.isTablet)
		    	this.addView(playIcon);
		    this.addView(_4MiniScreen);
		    this.addView(statLoading);
		    this.addView(seekProg);

		    
		    // init runs from the constructor before AddRow adds the row, so index holds the number
		    // of rows already in the table.
		    index = RLOverviewTable.this.getChildCount();
		    
		    // A new row starts in the loading state: spinner shown, status icon and progress bar
		    // hidden.
		    statImg.setVisibility(View.INVISIBLE);
		    statLoading.setVisibility(View.VISIBLE);
		    seekProg.setVisibility(View.INVISIBLE);
			
			downloadStat = STA_NOT_DOWNLOAD;
			
			// The tablet layout replaces the positions set above.
			if (RLOverviewTable.this.isTablet){
				initTablet();
			}
		}
		
		public void setIsLogin(){
			// Hides the play control when downloads are not allowed and the event is neither free
			// nor a sample; tablets hide btnPlay, phones hide playIcon.
			if (!RLOverviewTable.this.bAllowDownload && !event.bFreeEvent && !event.isSample){
				if (RLConst.isTablet)
					btnPlay.setVisibility(View.INVISIBLE);
				else
					playIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		private void initTablet(){
			// The gap between thumbnails is 0.3 percent of the screen width, truncated: 1280 px
			// gives 3.
			int stroke = RLConst.deviceScreenWidth*3/1000;
			for(int i=1;i<5;i++){
				FrameLayout.LayoutParams fl = 
					new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
				fl.gravity = Gravity.TOP|Gravity.LEFT;
				fl.topMargin = stroke;
				// Thumbnails sit side by side: with width 200 and gap 3 they start at 0, 203, 406
				// and 609.
				fl.leftMargin = (thumbWidth+stroke)*(i-1);
				thumb[i].setLayoutParams(fl);
				thumb[i].setScaleType(ImageView.ScaleType.FIT_XY);
				thumb[i].setVisibility(View.VISIBLE);
		    }
			// All four thumbnails are visible, so the camera indicator is hidden.
			_4MiniScreen.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.TOP | Gravity.LEFT;
			fl.topMargin = thumbHeight + (int)(10*RLConst.screenDensity);
			fl.leftMargin = (int)(15*RLConst.screenDensity);
			eventName.setLayoutParams(fl);
			eventName.setTextSize(21);
			
			FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl1.gravity = Gravity.TOP | Gravity.LEFT;
			fl1.topMargin = thumbHeight + (int)(15*RLConst.screenDensity);
			fl1.leftMargin = (int)(170*RLConst.screenDensity);
			tvSize.setLayoutParams(fl1);
			tvSize.setTextSize(16);
			
			
			
			// The progress bar is 10 percent wider than a thumbnail and shares the 80 dp right
			// margin with tvRemain and statImg below it.
			FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams((int)(thumbWidth*1.1),(int)(30*RLConst.screenDensity));
		    fl2.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		    fl2.rightMargin = (int)(80*RLConst.screenDensity);
		    fl2.bottomMargin = (int)(20*RLConst.screenDensity);
		    seekProg.setLayoutParams(fl2);
		    seekProg.setPadding(0, 0, 0, 0);
		    
		    FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams((int)(thumbWidth*1.1),LayoutParams.WRAP_CONTENT);
			fl3.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			fl3.rightMargin = (int)(80*RLConst.screenDensity);
			fl3.bottomMargin = (int)(5*RLConst.screenDensity);
			tvRemain.setLayoutParams(fl3);

			
			FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl4.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			fl4.rightMargin = (int)(80*RLConst.screenDensity);
			fl4.bottomMargin = (int)(5*RLConst.screenDensity);
			statImg.setLayoutParams(fl4);
			
			FrameLayout.LayoutParams fl5 = new FrameLayout.LayoutParams((int)(50*RLConst.screenDensity),(int)(50*RLConst.screenDensity));
		    fl5.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		    fl5.rightMargin = (int)(15*RLConst.screenDensity);
		    btnPlay.setLayoutParams(fl5);
		}
		
		/**
		 * Asks camera 1's file to rebuild its start-time string in the given format, then shows
		 * that string as the row title.
		 */
		private void updateTimeFormat(boolean is24HF) {
		    eventFiles[1].updateStartTime(is24HF) ;    
		    eventName.setText(eventFiles[1].sStartTime);
		}
		
		public void update4ScrIcon(){

			// On phones, cameras that have a video get white icons and missing ones the empty
			// drawable. The current camera then turns blue, or blank if it has no video, and only
			// its thumbnail stays visible.
			if (!RLOverviewTable.this.isTablet){
				lhIcon.setImageResource(R.drawable.quad_indicator_white);
				if(videoExist[2])
					rhIcon.setImageResource(R.drawable.quad_indicator_white);
				else
					rhIcon.setImageResource(R.drawable.xml_nothumb);
				if(videoExist[3])
					llIcon.setImageResource(R.drawable.quad_indicator_white);
				else
					llIcon.setImageResource(R.drawable.xml_nothumb);
				if(videoExist[4])
					rlIcon.setImageResource(R.drawable.quad_indicator_white);
				else
					rlIcon.setImageResource(R.drawable.xml_nothumb);
				for(int i=1;i<5;i++){
			    	thumb[i].setVisibility(View.INVISIBLE);
			    }
			    // OnSetOverviewClick keeps cameraNumberForThumbs within 1 to 4, so it indexes
			    // thumb directly.
			    thumb[cameraNumberForThumbs].setVisibility(View.VISIBLE);
				switch(cameraNumberForThumbs){
				case 1: lhIcon.setImageResource(R.drawable.quad_indicator_blue); break;
				case 2: if(videoExist[2]) rhIcon.setImageResource(R.drawable.quad_indicator_blue);
					else rhIcon.setImageResource(R.drawable.quad_indicator_blank); break;
				case 3: if(videoExist[3]) llIcon.setImageResource(R.drawable.quad_indicator_blue);
					else llIcon.setImageResource(R.drawable.quad_indicator_blank); break;
				case 4: if(videoExist[4]) rlIcon.setImageResource(R.drawable.quad_indicator_blue);
					else rlIcon.setImageResource(R.drawable.quad_indicator_blank); break;
				}
			}
		}

		@Override
		protected void setUIHighLighted() {
			eventName.setTextColor(Color.WHITE);
			tvSize.setTextColor(Color.WHITE);
			tvRemain.setTextColor(Color.WHITE);
			if (playIcon!=null)
				playIcon.setTextColor(Color.WHITE);
			fakeBg.setBackgroundColor(Color.argb(255, 40, 147, 255));
		}

		@Override
		protected void setUIUnhighLighted() {
			eventName.setTextColor(Color.BLACK);
			tvSize.setTextColor(Color.BLACK);
			tvRemain.setTextColor(Color.BLACK);
			if (playIcon!=null)
				playIcon.setTextColor(Color.rgb(0, 118, 255));
			fakeBg.setBackgroundColor(Color.WHITE);
		}
		
		public void setDownloaded(){
			super.setDownloaded();
			isIconClick = false;
		}
		
		public void setNotDownload(){
			super.setNotDownload();
			isIconClick = false;
		}
		@Override
		public void checkEvent() {
			// While a download started from a status icon runs, this hides the icon and spinner
			// instead of running the base class check.
			if (isIconClick){
				statImg.setVisibility(View.INVISIBLE);
			    statLoading.setVisibility(View.INVISIBLE);
			}else
				super.checkEvent();
		}
	}
	
	/**
	 * Moves the shared camera number 1→2→3→4→1 and refreshes every row so all show the same
	 * camera; for example a tap at 4 returns to 1.
	 */
	private class OnSetOverviewClick implements OnClickListener { 
	       @Override 
	       public void onClick(View view) { 
	    	   cameraNumberForThumbs++;
	    	   if (cameraNumberForThumbs>4) 
	    		   cameraNumberForThumbs=1;
	    	   int n = RLOverviewTable.this.getChildCount();
			   for(int i=0;i<n;i++){
				  RLOverviewRow r = (RLOverviewRow)RLOverviewTable.this.getChildAt(i);
				  r.update4ScrIcon();
			   }
	       } 
	    }

	private class OnIconClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// The flag blocks a second download start. setDownloaded, setNotDownload and the OK of the
			// error dialogs below clear it, and so does a row that cannot be downloaded.
			if (isIconClick)return;
			
			isIconClick = true;
			// A null parent means the icon is not attached to a row, so the flag is released and
			// nothing starts.
			RLSampleRow currow = (RLSampleRow) view.getParent();
			if (currow == null) {
				isIconClick = false;
				return;
			}
			// Results -2 and 1 start a download; any other value releases the flag and does
			// nothing.
			int downloadStat = checkCanDownload(currow);
			switch (downloadStat) {
			case -2:
			case 1:
				int author = FCWAPIClient.GetAuthenticationState();
				// Only states 200 through 298 count as authenticated; 401 asks for a new login,
				// and any other value reports that the server cannot be reached.
				if (author < 200 || author >= 299) {
					if (author == 401)
						actView.showRequestRelogin();
					else
						actView.showCantConnectToServer();
					return;
				}
				// Resets the progress bar and row state and clears the table-wide killDownload
				// flag before DownloadThread starts on its own thread.
				currow.seekProg.setProgress(0);
				currow.setDownloading();
				killDownload = false;
				Thread th = new Thread(new DownloadThread(currow));
				th.start();
				
				// While downloading, the Cancel button shows and both the back button and the
				// activity's back function are blocked; the cast needs actView to be an
				// RLSetOverviewActivity.
				Button btnCancel = (Button) actView.findViewById(R.id.Cancel);
				btnCancel.setVisibility(View.VISIBLE);
				
				ImageButton backBtn = (ImageButton)actView.findViewById(R.id.Back);
				backBtn.setEnabled(false);
				RLSetOverviewActivity setov = (RLSetOverviewActivity)actView;
				setov.blockBackFunction=true;
				
				// Tells the server which event set is being downloaded.
				FCWAPIClient.notifyServerAnEventSetDownload(currow.eventFiles[1].eventSetId) ;
				break;
			default:
				isIconClick = false;
				break;
			}
		}
	}
	
	@Override
	protected ArrayList<RLSearchTag.RLEventFile> getEventFiles(RLSampleRow row) {
		RLOverviewRow ovRow = (RLOverviewRow)row;
		ArrayList<RLSearchTag.RLEventFile>	eventFiles = new ArrayList<RLSearchTag.RLEventFile>();
		RLSearchTag.RLEvent e = ovRow.event;
		String fileBaseString = RLConst.dataPath+"/"+ "EVENTS" +"/";
		SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = mFormatter.format(e.startDate);
		String fileDirectory = fileBaseString+dateString+"/"+e.teamsDescription+"/"+e.eventDescription+"/";	
		// The team and event descriptions become parts of the path, so the directory must resolve
		// inside the EVENTS folder; otherwise an empty list is returned.
		if (!isInsideFolder(fileBaseString, fileDirectory))
			return eventFiles;
		int seqNumber = -1;
		
		for (int i = 1; i < 5; i++) {
			if(!ovRow.videoExist[i])continue;
			RLSearchTag.RLEventFile eventFile = ovRow.eventFiles[i];
			// Whole seconds since the epoch, since the long division truncates before the double
			// conversion; "%2.0f" prints them without decimals.
			double secItmv = eventFile.startDate.getTime() / 1000;
			String sTmv = String.format("%2.0f", secItmv);
			int nSeq = eventFile.sequenceNumber;
			if (nSeq != seqNumber) {
				seqNumber = nSeq;
			}
			// camera 1 uses the ".new" extension, the others their camera id
			String camext;
			if (eventFile.cameraId == 1) {
				camext = ".new";
			} else {
				camext = "." + eventFile.cameraId;
			}
			// For example, a start of 1300000000 s, sequence 7 and camera 3 give
			// "1300000000_0007.3", and camera 1 gives "1300000000_0007.new".
			String sfileName = String.format("%s_%04d", sTmv,
					eventFile.sequenceNumber);
			String fileUrlString = fileDirectory + sfileName + camext;
			eventFile.localUrl=fileUrlString;
			eventFiles.add(eventFile);			
		}
		return eventFiles;
	}
	
	/**
	 * Compares canonical paths, which resolve "." and "..", and needs a separator after the base,
	 * so a sibling such as EVENTS2 does not match; the base itself and any IOException give false.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String fullPath = new File(path).getCanonicalPath();
			return fullPath.startsWith(basePath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}
	
	/**
	 * Builds the "/<seconds>_<sequence>." fragment that getEventFiles puts in file names and
	 * reports whether any row's camera 1 local path contains it.
	 */
	public boolean isExistVideoSet(RLSearchTag.RLEventFile ef){
		double secItmv = ef.startDate.getTime() / 1000;
		String sTmv = String.format("%2.0f", secItmv);
		String date = String.format("/%s_%04d.", sTmv,ef.sequenceNumber);
		int n = getChildCount();
		for(int i=0;i<n;i++){
			RLOverviewRow row = (RLOverviewRow)getChildAt(i);
			if(row.eventFiles[1].localUrl.contains(date))
				return true;
		}
		return false;
	}
	
}
