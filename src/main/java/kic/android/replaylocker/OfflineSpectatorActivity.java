/*
 * Shows a scrolling table of offline replay events and builds such tables from a three-level
 * date/teams/event folder tree under the app's Replay_Locker_Data/EVENTS directory. onCreate takes
 * the prepared table from ReplayLockerControllerActivity.staticTable and clears that static so
 * only this activity holds it. It wraps the table in a scroll view that asks for thumbnail reloads
 * as rows pass, and shows a no-videos dialog when the table has no rows. onResume arms a short
 * back-press guard and refreshes thumbnails and the clock label. The back key, the back button,
 * the dialog and the locker result all leave through backFunction. refreshFolders_test gives each
 * event the first thumbnail it finds: a cached EventThumbImage.rlp, else one made from the event's
 * first matching video file, else the controller's logo bitmap.
 */
package kic.android.replaylocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import kic.android.rl.RLConst;
import kic.android.rl.RLTableView;

import utility.MySort;
import utility.MyUtility;

public class OfflineSpectatorActivity  extends RLBaseActivity {
	public final String TAG = "OfflineSpectatorViewActivity";
	public static OfflineSpectatorActivity myInstant;

	public boolean bShowMovieListHelp = false;

    private boolean bCheckDontShowAgain = false;
    private boolean gotoMyLocker = false;

    private RLTableView scrollArea;
    private ScrollView mainLayer;
    public ProgressBar progressCircle;
    public ImageView glass;
    public static RLTableView videoList;
    private ImageButton ibtnBack;

    // MSG_DISPLAY_TIMER carries the new text for the timer label
    @SuppressLint("HandlerLeak")
    public Handler myUpdateUIListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message code other than MSG_DISPLAY_TIMER is ignored.
            switch (msg.what) {
                case RLConst.MSG_DISPLAY_TIMER:
                    TextView timer = (TextView) findViewById(R.id.timerLabel);
                    timer.setText((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResultGotoMyLocker() {
        // The flag lets onPause clear unknownStop once while the activity is on its way out.
        gotoMyLocker = true;
        backFunction();
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// backFunction makes base_glass visible, so while it shows every key release is swallowed
		// and a second back press cannot start another exit.
		if(null!=base_glass && base_glass.isShown())
			return true;

		switch(keyCode)
		{
		    case KeyEvent.KEYCODE_BACK:
                backFunction();
		        return true;
		}
		return super.onKeyUp(keyCode, event);
	}
    private boolean bBtnBackDelay;
    private long lBtnBackDelay;

    @Override
    public void backFunction(){
        // Back requests are ignored for 1200 ms after onResume. For example, with a resume at
        // t=5000, a press at 6000 gives 1000 <= 1200 and returns. A press at 6300 gives 1300,
        // which clears the guard, and later presses skip the time check.
        if(bBtnBackDelay){
            if((System.currentTimeMillis()-lBtnBackDelay)<=1200)
                return ;
            bBtnBackDelay=false;
        }
        unknownStop=false;
        // Showing the glass marks the exit as started and blocks input until the activity is gone.
        base_glass.setVisibility(View.VISIBLE);
        // API 11 and up leave through flipBackToHome(2); older versions set offType to ST_FLIP and
        // finish directly.
        if(Build.VERSION.SDK_INT>=11)
            flipBackToHome(2);
        else{
            offType=RLConst.ST_FLIP;
            finish();
        }
    }

    @Override
    protected void unsetMyInstant(){
        myInstant=null;
    }

    @Override
    protected void setMyInstant(){
	    myInstant= this;
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		System.gc();
	}

    public void onPause(){
        if(gotoMyLocker){
            unknownStop = false;
            gotoMyLocker = false;
        }
        super.onPause();
    }

	public void onResume(){
        super.onResume();
        // Starts the back-press guard window checked in backFunction.
        lBtnBackDelay=System.currentTimeMillis();
        bBtnBackDelay=true;
        updateThumbImage();
        initBtnBg();

        // scrollArea is null when no table was handed over in onCreate.
        if(null!=scrollArea)
            scrollArea.checkListFolder();
        TextView timer = (TextView) findViewById(R.id.timerLabel);
        // The system time format follows the user's 12- or 24-hour setting.
        DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        timer.setText(mTimeFormat.format(new Date()));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the controller has flagged mustDie, this activity finishes and also ends the whole
		// process.
		if (ReplayLockerControllerActivity.mustDie) {
			finish();
			System.exit(1);
		}
		setContentView(R.layout.offline_list_view);


       mainLayer = new ScrollView(this){
            int curIndex = 0;
            @Override
            protected void onScrollChanged(int l,int t, int oldl, int oldt){
                // Maps the scroll offset to a 1-based row. With rowHeight 120 and t=250, index = 2
                // + 1 = 3. reloadThumb runs only when this index changes, not on every pixel of
                // scroll.
                int index = (t/scrollArea.rowHeight) + 1;
                if(curIndex!=index){
                    curIndex = index;
                    scrollArea.reloadThumb(curIndex);
                }
                super.onScrollChanged(l,t, oldl, oldt);
            }
        };

		LinearLayout mlBoss = (LinearLayout)findViewById(R.id.boss);
		LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		fp.gravity = Gravity.LEFT | Gravity.TOP;
		mlBoss.addView(mainLayer,fp);

		// Takes the one shared table instance. Clearing the static keeps a later activity from
		// attaching the same view a second time.
		scrollArea = ReplayLockerControllerActivity.staticTable;
		ReplayLockerControllerActivity.staticTable = null;
		// All remaining setup, including the back button listener, runs only when a table was
		// handed over.
		if(null != scrollArea) {
			scrollArea.setCurActivity(this);
			scrollArea.setOrientation(LinearLayout.VERTICAL);
			mainLayer.addView(scrollArea);
			ibtnBack = (ImageButton) findViewById(R.id.Back);
			ibtnBack.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
						    backFunction();
						}
					});
			File f = MyUtility.getAppFileDirectory(this);
			String eventsDirectory = f.getAbsolutePath();
			eventsDirectory += String.format("/%s/%s/", "Replay_Locker_Data",
					"EVENTS");
			File f1 = new File(eventsDirectory);
			// Creates the EVENTS folder if it is missing, so later scans of it find a directory.
			if (false == f1.exists()) {
				f1.mkdirs();
			}
			progressCircle = (ProgressBar)findViewById(R.id.loading);
			glass = (ImageView)findViewById(R.id.protectglass);
			// Returning true consumes every touch, so while the glass shows the list underneath
			// cannot be used.
			glass.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent ev){
							return true;
						}
				});
			scrollArea.setLoading(progressCircle,glass);

		// Treats the status bar as 25 dp. At density 1.5 that is ceil(37.5) = 38 px taken off the
		// screen height.
		int statusBarHeight = (int) Math.ceil(25 * getResources()
				.getDisplayMetrics().density);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				RLConst.deviceScreenHeight - statusBarHeight);
		lp.gravity = Gravity.BOTTOM;
		mlBoss.setLayoutParams(lp);
			// A table with no rows means no offline events were found.
			if (0 == scrollArea.getChildCount()) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(
                        "Press the Download button   to download a video set to this device for offline viewing.");

                Bitmap downloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.download);
                // Characters 0–25 are "Press the Download button " and characters 25–27 are three
                // spaces. The icon replaces the space at index 26, so it sits between single
                // spaces before "to".
                ssb.setSpan(new ImageSpan(downloadIcon), 26, 27, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Offline Videos Available");
                builder.setIcon(R.drawable.bg_default);
                builder.setMessage(ssb).setCancelable(false)
                        .setPositiveButton("Back",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Clears the guard so the dialog's Back button works even
                                        // within the 1200 ms window.
                                        bBtnBackDelay=false;
                                        backFunction();
                                    }
                                }
                        )
                        .setCancelable(false)

                        .show();
			    // Turns off the offline help both in the controller's flag and in the stored
			    // ShowHelpInfo preference.
			    ReplayLockerControllerActivity.myInstant.bShowHelpOfflineDialog = false;
                bShowMovieListHelp=false;
			    SharedPreferences.Editor ed1 = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
				ed1.putBoolean("ShowHelpInfo", false);
				ed1.commit();
                if(bCheckDontShowAgain)
                {
                    SharedPreferences.Editor prefs = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
                    prefs.putBoolean("ShowOffHelpDialog", false);
                    prefs.commit();
                }
            }
            return;
        }
	}

    private void initBtnBg() {
        if(null!=ibtnBack)
            ibtnBack.setImageResource(R.drawable.xml_back_button);
    }


    private static void cleanupEmptyEventDirectories(String dir) {
		MyUtility.deleteEmptyFolder(new File(dir));
	}

	/**
	 * Builds a new table by scanning eventsDirectory, which must end with "/" because child paths
	 * are formed by plain concatenation. opt is used to decode saved thumbnails, and MySort gets
	 * its own options.
	 */
	public static RLTableView refreshFolders_test(String eventsDirectory,BitmapFactory.Options opt, Activity act) {
		RLTableView myTable = new RLTableView(act, OfflineSpectatorActivity.class,
				0);
		cleanupEmptyEventDirectories(eventsDirectory);
		// kk gives hours 1–24, and the zone is fixed to GMT so MySort's date handling does not
		// depend on the device zone.
		SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyy-MM-dd kk_mm_ss ZZZZ");
		simDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		BitmapFactory.Options opt2;
		opt2 = new BitmapFactory.Options();
		// MySort decodes at half size in RGB_565, which uses 2 bytes per pixel, to keep generated
		// thumbnails small.
		opt2.inPurgeable = true;
		opt2.inInputShareable = true;
		opt2.inSampleSize = 2;
		opt2.inPreferredConfig = Bitmap.Config.RGB_565;
		MySort.init(opt2, simDateFormat, eventsDirectory);

		File f = new File(eventsDirectory);
		String[] folderList1 = f.list();
		int count = 0;
		String path1 = eventsDirectory;
		// list() returns null when the folder is missing or unreadable, and then an empty table is
		// returned.
		if (folderList1 == null)
			return myTable;
		// Sorting names at each level fixes the row order as alphabetical by date folder, then
		// teams, then event.
		Arrays.sort(folderList1);
		for (int i = 0; i < folderList1.length; i++) {
			File currDir1 = new File(path1 + folderList1[i]);
			if (!currDir1.isDirectory())
				continue;

			String[] folderList2 = currDir1.list();
			String path2 = currDir1.getPath() + "/";
			if (folderList2 == null)
				continue;
			Arrays.sort(folderList2);
			for (int k = 0; k < folderList2.length; k++) {
				File currDir2 = new File(path2 + folderList2[k]);
				if (!currDir2.isDirectory())
					continue;

				String[] folderList3 = currDir2.list();
				String path3 = currDir2.getPath() + "/";
				if (folderList3 == null)
					continue;

				Arrays.sort(folderList3);
				for (int l = 0; l < folderList3.length; l++) {
					File currDir3 = new File(path3 + folderList3[l]);
					if (currDir3.isDirectory() == false)
						continue;

					// Found a folder in the Events/YYYY-MM-DD/TEAMS/
					// directory.
					float sizeMB = MyUtility.folderSize(currDir3);
					// For example, a folder size of 12.345 gives "12.3 MB".
					String sizeMBStr = String.format("%.1f MB", sizeMB);
					String dateStr = currDir1.getName();
					String teamsStr = currDir2.getName();
					String eventNameStr = currDir3.getName();
					String eventThumbPath = currDir3.getPath() + "/"
							+ "thumbs/" + "EventThumbImage." + "rlp";
					// A saved event thumbnail, when it decodes, skips the whole file search below.
					Bitmap bmp = BitmapFactory.decodeFile(eventThumbPath, opt);
					if (null == bmp) {
						String fileName;
						String [] lsFile=currDir3.list();
						int ii;
						if(lsFile!=null){
                            // MySort's thumbnail helpers work relative to this directory, so it is
                            // set before they are called for this event.
                            MySort.directory = currDir3.getPath() + "/";
							Arrays.sort(lsFile);
							for(ii=0;ii<lsFile.length;ii++){
								fileName = lsFile[ii];
								String path=currDir3.getPath() + "/"+fileName;
								File file = new File(path);
								
								String fileExtension = "";
								// A failed extension lookup gives an empty extension, which the
								// next test skips.
								try {
									fileExtension = MySort.getFileExtension(path);
								} catch (IndexOutOfBoundsException e1) {
									fileExtension = "";
								}

								// Only files with extension 1, new or fave can supply a thumbnail.
								if (file.isDirectory() || !(fileExtension.equals("1") 
										|| fileExtension.equals("new") || fileExtension.equals("fave"))){
									continue;
								}
								String thumbImagePath;
								thumbImagePath = MySort.thumbPathForMain(fileName);

								// Only the first qualifying file is used: each path through this
								// branch ends in a break.
								if (!MySort.thumbExistsForMain(fileName)) {
									bmp = MySort.getThumbImage(fileName);
									if(null== bmp){
										break;
									}
                                    try {
                                        File tf = new File(thumbImagePath).getParentFile();
                                        if (false == tf.exists())
                                            tf.mkdirs();
                                        FileOutputStream fos = new FileOutputStream(new File(thumbImagePath));
                                        // JPEG quality 20 keeps the cached thumbnail file small.
                                        bmp.compress(Bitmap.CompressFormat.JPEG,20,fos);
                                        fos.close();
                                    } catch (FileNotFoundException e) {
                                    } catch (IOException e){
                                    }
								} else {
									// If the cached per-file thumbnail cannot be decoded, the
									// image is rebuilt from the video and the bad cache file is
									// deleted.
									bmp = BitmapFactory.decodeFile(thumbImagePath, opt);
									if(bmp == null){
										bmp = MySort.getThumbImage(fileName);
										new File(thumbImagePath).delete();
									}
								}
								break;
							}
						}
						// The logo fallback is not written to disk, so the search runs again on
						// the next refresh.
						if (null == bmp) {
							bmp = ReplayLockerControllerActivity.logoBmpThumb;
						} else {
							// Saving the found image as EventThumbImage.rlp lets the next refresh
							// decode it directly.
							File tf = new File(eventThumbPath).getParentFile();
							if (false == tf.exists())
								tf.mkdirs();
							FileOutputStream fos = null;
							try{
							  fos = new FileOutputStream(new File(eventThumbPath));
							  bmp.compress(Bitmap.CompressFormat.JPEG,20,fos);
							}
							catch(IOException e){
							}
							finally{
							  try{								
							    fos.close();
							  }
							  catch(Exception ignore){
							  }
							}
						}
					}
					// count is the 0-based position of the row across all events added to this
					// table.
					myTable.addRow(currDir3.getPath() + "/", eventThumbPath,dateStr,eventNameStr,teamsStr,sizeMBStr,count, null);
					count++;
				}
			}
		}
		return myTable;
	}

    private void updateThumbImage() {
        // Clear the thumbnail change flag and reload the visible thumbnails
        SharedPreferences .Editor edit;
        boolean isThumbChange = getSharedPreferences( "thumb_change.com",
                MODE_PRIVATE).getBoolean( "EVENT_THUMB_CHANGE",false);
        if( isThumbChange ){
            edit = getSharedPreferences( "thumb_change.com",
                    MODE_PRIVATE ).edit();
            edit.putBoolean( "EVENT_THUMB_CHANGE",false );
            edit.commit();
        }
        // The forced reload runs on every resume, whether or not the change flag was set.
        if(null!=scrollArea)
            scrollArea.reloadCurrentThumbForce();
    }
}
