/*
 * Builds a vertical list of event rows, each with a thumbnail, text, price label, status icon and
 * progress bar, and downloads an event's video files to local storage when a row's status icon is
 * tapped. A tap starts a background thread that fetches the file list from the web API and maps
 * each file to a path under the EVENTS data folder. That thread then downloads the missing files
 * one at a time through an AsyncTask, polling until each one ends. The shared killDownload flag
 * stops the loop, and each row's downloadStat decides whether another download may start. Row UI
 * changes made from worker threads go through the _forceUI methods, which post to the activity's
 * UI thread, and thumbnails are decoded for a sliding window of rows around the scroll position.
 */
package webservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kic.android.replaylocker.R;
import kic.android.replaylocker.RLBaseActivity;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.rl.RLConst;

import utility.MySort;
import utility.MyUtility;

import webservice.RLSearchTag.RLEvent;
import webservice.RLSearchTag.RLEventFile;

/**
 * Every child must be an RLSampleRow, since checkCanDownload, reloadThumb and several row methods
 * cast each child without checking; AddRow adds such rows.
 */
public class RLSampleTableView extends LinearLayout {
	//
	public Bitmap emptyThumbBmp;
	public int cameraNumberForThumbs;
	/**
	 * Each row is the thumbnail height plus 2, leaving room for the 1-pixel top and bottom margins
	 * of a row's white layer, which let the gray row color show as separator lines;
	 * reloadCurrentThumb divides the scroll offset by this value.
	 */
	public int RowHeight;
	/**
	 * Values held in a row's downloadStat: not on disk, being downloaded, or fully present
	 * locally.
	 */
	public final static int STA_NOT_DOWNLOAD	= 0;
	public final static int STA_DOWNLOADING	= 1;
	public final static int STA_DOWNLOADED		= 2;
	public final static String PURCHASED_TEXT = "Mine";
	public final static String FREE_TEXT = "Free";
	public final static String NOT_FREE_TEXT = "Locked";
	public final static String SAMPLE_TEXT = "Sample";
	//
	private static final float SMOOTHING_FACTOR = 0.005F;
	/**
	 * checkCanDownload refuses a new download once this many rows are in STA_DOWNLOADING, so with
	 * 1 only one event downloads at a time.
	 */
	private	final int MAX_DOWNLOAD_COUNT = 1;
	//
	protected int thumbHeight =0;
	protected int thumbWidth =0;
	//
	public int currentIndex;
	//
	protected boolean killDownload ;
	private  boolean isDownloadAll;
	/**
	 * Read when a row is built and in checkEvent: when false, rows that are neither free nor
	 * samples get no local-file check, and every row whose price text isn't "Free" is labeled
	 * "Preview Event".
	 */
	public  boolean bAllowDownload;
	//
	protected RLWebBaseActivity actView;
	protected SimpleDateFormat formater;
	private float fTextSize;
	//
	public DownloadFile downloadController = null;
	//
	public RLSampleTableView(Context context) {
		super(context);
		//
		actView = (RLWebBaseActivity) context;
		this.setOrientation(LinearLayout.VERTICAL);
		// FrameLayout params suit a ScrollView parent, which reloadCurrentThumb casts to; the
		// height wraps the stacked rows so the scroll view can scroll them.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(fl);
		//
		thumbHeight = RLConst.thumbsHeight;
		thumbWidth = RLConst.thumbsWidth;
		RowHeight = thumbHeight + 2;
		currentIndex = -1;
		killDownload = false;
		isDownloadAll = false;
		//
		formater = new SimpleDateFormat("yyyy-MM-dd");
		//
		if (RLConst.isTablet) {
			// Text size for each row's play label and price label, larger on tablets.
			fTextSize = 22;
		}
		else {
			fTextSize = 18;
		}
		bAllowDownload = true;
		cameraNumberForThumbs = 1;
		// Must run before any row calls loadThumb, which decodes with thumbOpt.
		initThumbOpt();
	}
	/**
	 * Creates a row for the event and appends it at full width and RowHeight.
	 */
	public RLSampleRow AddRow(RLEvent event, OnClickListener click){
		RLSampleRow r = new RLSampleRow(actView, event);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, RowHeight);
		r.setLayoutParams(layoutParams);
		this.addView(r);
		return r;
	}
	/**
	 * Hides the activity's cancel button and, on a set-overview screen, re-enables back
	 * navigation. The activity must be an RLSampleEventListActivity or the cast throws; callers
	 * run this on the UI thread because it touches views.
	 */
	private void cancelDownload(RLBaseActivity act) {
		RLSampleEventListActivity calledAct = (RLSampleEventListActivity) act;
		calledAct.btnCancel.setVisibility(View.INVISIBLE);
		if (act instanceof RLSetOverviewActivity) {
			calledAct.btnBack.setEnabled(true);
			((RLSetOverviewActivity)calledAct).blockBackFunction = false;
		}
	}
	// 1: can download, -2: already downloaded, -3: another row is downloading,
	// -4: a download of all events is running, -1: otherwise
	protected int checkCanDownload(RLSampleRow currow) {
		// Starting at -1 lets a row already in STA_DOWNLOADING fall through to that code.
		int okToDownload = -1;
		if (isDownloadAll == true) {
			okToDownload = -4;
		}
		else {
			if (currow.downloadStat == STA_NOT_DOWNLOAD) {
				//should check event data and setting
				okToDownload = 1;
			}
			else if (currow.downloadStat == STA_DOWNLOADED){
				okToDownload = -2;
			}
		}
		// The count covers every row, so with MAX_DOWNLOAD_COUNT at 1 a single downloading row
		// blocks all others.
		if (okToDownload == 1) {
			int downloadCount = 0;
			int n = this.getChildCount();
			for (int i = 0; i < n; i++) {
				RLSampleRow r = (RLSampleRow) this.getChildAt(i);
				if (r.downloadStat == STA_DOWNLOADING) {
					downloadCount ++;
				}
			}
			if (downloadCount >= MAX_DOWNLOAD_COUNT ) {
				okToDownload = -3;
			}
		}
		return okToDownload;
	}
	//
	public boolean downloadEvent(RLSampleRow row) {
		// Entry point for a real download; the private form with false only checks which files are
		// already on disk.
		return downloadEvent(row, true);
	}
	
	
	
	
	/**
	 * Fetches the event's file list as JSON from the web API and gives each file its local path.
	 * Returns null, after resetting the row to not downloaded, when the server returns nothing or
	 * the event folder would fall outside the EVENTS folder. Does network I/O, so callers run it
	 * on background threads.
	 */
	protected ArrayList<RLEventFile> getEventFiles(RLSampleRow row) {
		
		
		
		ArrayList<RLEventFile> eventFiles = new ArrayList<RLEventFile>();
		RLEvent event = row.event;
		
		String fullPath = "http://www.videoapi.example/api/EventFiles/" + event.eventId;
		
		
		RLJSONArray jsonEvent = FCWAPIClient.getPath_RLJSONArray_try(fullPath, "");
		
		
		
		
		// If there is nothing on the server side anymore as the event was deleted...
		if (jsonEvent == null || jsonEvent.length() == 0) {
			row.resetAllStat_forceUI(STA_NOT_DOWNLOAD);
			return null;			
		}
		
		// Local layout is EVENTS/<start date as yyyy-MM-dd>/<teams>/<event>/, the same folder
		// downloadEvent rebuilds for the directories and thumbnail.
		String eventsPath = RLConst.dataPath + "/" + "EVENTS" + "/";
		SimpleDateFormat pathFormatter = new SimpleDateFormat("yyyy-MM-dd");
		int sequence = -1;
		String dateString = pathFormatter.format(event.startDate);
		String fileDirectory = eventsPath + dateString + "/" + event.teamsDescription + "/" + event.eventDescription + "/";
		// The descriptions come from event data and are joined into a path, so a value such as
		// "../x" that resolves outside EVENTS rejects the whole list.
		if (!isInsideFolder(eventsPath, fileDirectory)) {
			row.resetAllStat_forceUI(STA_NOT_DOWNLOAD);
			return null;
		}
		
		for (int i = 0; i < jsonEvent.length(); i++) {
			RLJSONObject jsonE = jsonEvent.getRLJSONObject(i);
			if (jsonE != null) {
				RLEventFile eventFile = new RLEventFile();
				eventFile.initWithCoder(jsonE);
				// getTime() / 1000 is long division, so milliseconds are cut to whole seconds
				// before becoming a double; 12345678 ms gives 12345.
				double dateSeconds = eventFile.startDate.getTime() / 1000;
				String sDateSeconds = String.format("%2.0f", dateSeconds);
				int eventSequence = eventFile.sequenceNumber;
				if (eventSequence != sequence) {
					sequence = eventSequence;
				}
				String s;
				// Camera 1 files get ".new"; other cameras use their id, so camera 3 gives ".3".
				if (eventFile.cameraId == 1) {
					s = ".new";
				}
				else {
					s = "." + eventFile.cameraId;
				}				
				// Names are the seconds value, then the sequence padded to four digits: seconds
				// 12345, sequence 7 and camera 3 give "12345_0007.3".
				String fileName = String.format("%s_%04d", sDateSeconds, eventFile.sequenceNumber);
				String fileUrlString = fileDirectory + fileName + s;
				eventFile.localUrl = fileUrlString;
				eventFiles.add(eventFile);
			}
		}
		
		return eventFiles;
		
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
	 * separator keeps a sibling such as EVENTS2 from matching EVENTS, and the base folder itself
	 * does not count as inside. Any I/O error counts as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	
	
	
	/**
	 * With download true, creates the event and thumbs folders, saves the event thumbnail, then
	 * downloads missing files; with false, only updates the row from what is on disk. Returns
	 * false when the file list can't be had, the path check fails, or anything throws; in check
	 * mode an exception also resets the row to not downloaded.
	 */
	private boolean downloadEvent(RLSampleRow row, boolean download) {
		
		try {
		
			RLEvent event = row.event;
			ArrayList<RLEventFile> eventFiles = getEventFiles(row);
			
			if (eventFiles == null)	{
				return false;		
			}
			
			//
			String eventsPath = RLConst.dataPath + "/" + "EVENTS" + "/";
			//
			SimpleDateFormat pathFormatter = new SimpleDateFormat("yyyy-MM-dd");
			//
			String dateString = pathFormatter.format(event.startDate);
			String fileDirectory = eventsPath + dateString + "/" + event.teamsDescription + "/" + event.eventDescription + "/";
			if (!isInsideFolder(eventsPath, fileDirectory)) {
				return false;
			}
			if (download) {
				File f = new File(fileDirectory);
				if (!f.exists()) {
					f.mkdirs();
				}
				// The event thumbnail goes in a thumbs subfolder; downloadImageThumb catches its
				// own exceptions, so a failed thumbnail never stops the file download.
				String thumbDirectory = fileDirectory + "thumbs/";
				File thumbDirFile = new File(thumbDirectory);
				if (!thumbDirFile.exists()) {
					thumbDirFile.mkdirs();
				}
				//Download event thumb
				downloadImageThumb(thumbDirectory + "EventThumbImage.rlp", event.thumbnail);
			}
			if (download)
				downloadEventFiles(eventFiles, row);
			else
				checkEventFiles(eventFiles, row);

		} catch (Exception e) {
			if (!download) {
				row.setNotDownload_forceUI();
			}
			return false;
		}
		return true;
	}
	//
	
	
	
	
	
	
	
	
	private void downloadEventFiles(ArrayList<RLEventFile> eventFiles, RLSampleRow row) {
		//
		if (row != null) {
			// Each file is worth 100 progress units, so three files give a bar maximum of 300;
			// percentStart counts units already present, which are left out of the download rate.
			row.percentStart = 0;
			row.percentFin = eventFiles.size() * 100;
			row.averageSpeed = 0;
			row.seekProg.setMax(row.percentFin);
			row.seekProg.setProgress(0);
		}
		//
		boolean bFirst = true;

		// Runs on a background thread and fetches one file at a time; killDownload, set by
		// killAllDownload or by a failed file, ends the loop before the next file.
		for (RLEventFile eventFile : eventFiles) {
			if (killDownload)
				break;
			File f = new File(eventFile.localUrl);
			String ext = MySort.getFileExtension(eventFile.localUrl);
			boolean isExist = f.exists();
			// For a camera-1 file, a ".1" or ".fave" file with the same base name also counts as
			// present.
			if (ext.equals("new") == true) {
				String tmpFile = MySort.deleteFileExtension(eventFile.localUrl);
				boolean dot1Exist = new File(tmpFile + ".1").exists();
				// a ".fave" copy of the same video also counts as present
				boolean dotFaveExist = new File(tmpFile + ".fave").exists();
				if (isExist || dot1Exist || dotFaveExist)
					isExist = true;
			}
			// A file on disk counts as complete without downloading, adding 100 to both the bar
			// and percentStart.
			if (isExist) {
				row.plusDownloadProgress_forceIU(100);
				row.percentStart += 100;
				continue;
			}
			//
			if (bFirst) {
				row.startDownloadTime = System.currentTimeMillis();
				bFirst = false;
			}
			//
			downloadController = new DownloadFile(eventFile.localUrl, row);
			downloadController.execute(eventFile.fileLink);
			//
			while (true) {
				if (downloadController.isDownloading) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
					}
				}
				else {
					break;
				}
			}
			//
		}
		// The row is marked downloaded and the alert shown only if nothing cancelled or failed;
		// the cancel button is hidden either way.
		if (killDownload == false) {
			row.resetAllStat_forceUI(STA_DOWNLOADED);
			onDownloaded();
		}
		
		actView.runOnUiThread(new Runnable() {
			public void run() {
				cancelDownload(actView);
			}
		});
	}
	//
	protected void onDownloaded() {
		actView.displayDownloadedAlert(true);
	}
	//
	private void checkEventFiles(ArrayList<RLEventFile> eventFiles,	RLSampleRow row) {
		//
		if (row != null) {
			// The bar gets 100 units per file, and 100 is added for each file present in list
			// order, stopping at the first missing one, so prog equals the maximum only when all
			// exist. An empty list gives 0 against 0 and counts as downloaded.
			row.seekProg.setMax(eventFiles.size() * 100);
			row.seekProg.setProgress(0);
		}
		//
		int prog = 0;
		for (RLEventFile eventFile :  eventFiles) {
			//
			File f = new File(eventFile.localUrl);
			String ext = MySort.getFileExtension(eventFile.localUrl);
			boolean isExist = f.exists();
			if (ext.equals("new") == true) {
				String tmpFile = MySort.deleteFileExtension(eventFile.localUrl);
				boolean dot1Exist = new File(tmpFile + ".1").exists();
				// a ".fave" copy of the same video also counts as present
				boolean dotFaveExist = new File(tmpFile + ".fave").exists();
				if (isExist || dot1Exist || dotFaveExist)
					isExist = true;
			}
			if (!isExist) {
				break;
			}
			prog += 100;
		}
		
		if (prog == row.seekProg.getMax()) {
			row.setDownloaded_forceUI();
		}
		else {
			row.setNotDownload_forceUI();
		}
		
	}





	//
	public class DownloadFile extends AsyncTask<String, Integer, String> {
		/**
		 * Downloads one URL to localUrl through a temporary file in the same folder and reports
		 * the current file's percent to the row. One task is made per file; downloadEventFiles
		 * waits on isDownloading before starting the next.
		 */
		private String localUrl;
		/**
		 * True from construction so the polling loop in downloadEventFiles can't exit before
		 * doInBackground starts; volatile because the task thread writes it and the downloading
		 * thread reads it.
		 */
		public  volatile boolean isDownloading;
		private RLSampleRow mSampleRow;
		/**
		 * Last percent reported for the current file, so onProgressUpdate adds only the change to
		 * the row's bar.
		 */
		private int progValue;
		/**
		 * Time of the last remaining-time update, limiting updates to one every two seconds.
		 */
		private long updateTime = 0;
		public DownloadFile(String localurl, RLSampleRow row) {
			localUrl = localurl;
			mSampleRow = row;
			isDownloading = true;
		}
		
		
		
		
		@Override
		protected String doInBackground(String... sUrl) {
			// A cancel before the task runs skips the transfer but still clears isDownloading
			// below, so the waiting loop ends.
			if (!killDownload) {
				InputStream input = null;
				OutputStream output = null;
				File f = new File(localUrl);
				// Data goes to tmpDownFile.cah and is renamed to the final name only when
				// complete, so the existence checks never take a partial file for a present one.
				String tmpFile = f.getParent() + "/" + "tmpDownFile.cah";
				try {
					URL url = new URL(sUrl[0]);
					URLConnection connection = url.openConnection();
					connection.connect();
					// this will be useful so that you can show a typical 0-100% progress bar
					int fileLength = connection.getContentLength();
					// download the file
					input = new BufferedInputStream(url.openStream());
					output = new FileOutputStream(tmpFile);
					// Reads chunks of up to 150,000 bytes. Progress is the percent of the current
					// file, so 75,000 of 300,000 bytes publishes 25; when the length is unknown (0
					// or -1) nothing is published for that file.
					byte data[] = new byte[150 * 1000];
					long total = 0;
					int count;
					// killDownload is checked between chunks, so a cancel takes effect once the
					// current read returns.
					while (!killDownload) {
						count = input.read(data);
						if (count != -1) {
							total += count;
							// publishing the progress....
							if (fileLength > 0)
								publishProgress((int) (total * 100 / fileLength));
							output.write(data, 0, count);
						}
						else {
							break;
						}
					}
					output.flush();
					output.close();
					
					// A cancelled transfer leaves no file, so later checks see the file as
					// missing.
					if (killDownload) {
						File tmpDownFile = new File(tmpFile);
						tmpDownFile.delete();
					}
					else {
						File tmpDownFile = new File(tmpFile);
						tmpDownFile.renameTo(new File(localUrl));
					}
					input.close();
				} catch (Exception e) {
					// A failure cancels the whole event: killDownload stops downloadEventFiles
					// before its next file, the row is reset, and the temp file is removed.
					killDownload = true;
					if (mSampleRow != null) {
						mSampleRow.resetAllStat_forceUI(STA_NOT_DOWNLOAD);
					}
					// Either stream may still be null here, so each close is guarded.
					try {output.close();	} catch (Exception e1) {}
					try {input.close(); } catch (Exception e2) {}
					File tmpDownFile = new File(tmpFile);
					tmpDownFile.delete();
				}
			}
			// Cleared on every path, releasing the waiting loop.
			isDownloading = false;
			return null;
		}
		//
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the transfer; progValue restarts at 0 for the new file.
			if (    (mSampleRow != null)  &&  (killDownload==false)  ) {

					progValue = 0;
					mSampleRow.setDownloading_forceUI();
					
			}
			
			
		}
		
		
		
		
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (     (mSampleRow != null)    &&     (killDownload == false)      ) {

					// Turns the file percent into a change in bar units: if this file went from 40
					// to 55, 15 units are added to a bar that counts 100 per file.
					int delta = progress[0] - progValue;
					progValue = progress[0];
					int total = mSampleRow.seekProg.getProgress() + delta;
					mSampleRow.seekProg.setProgress(total);
					//
					long curTime = System.currentTimeMillis();
					// The rate uses only units fetched since the first real download, because
					// percentStart leaves out skipped files.
					long deltaTime = curTime - mSampleRow.startDownloadTime;
					int deltaPercent = total - mSampleRow.percentStart;
					int remainPercent = mSampleRow.percentFin - total;
					//
					float lastSpeed = deltaPercent / (float)deltaTime;
					float ratio = deltaPercent / (float)mSampleRow.percentFin;

					// Exponential moving average of units per millisecond, updated on each
					// progress report.
					mSampleRow.averageSpeed = SMOOTHING_FACTOR * lastSpeed + (1.0F - SMOOTHING_FACTOR) * mSampleRow.averageSpeed;
					// The text changes at most every 2 seconds and only after more than 1% of the
					// total has arrived, which also keeps deltaPercent above zero for the division
					// below.
					if (  (curTime - updateTime > 2000  ) && (ratio > 0.01f)  ) {
						// Assumes the average rate so far holds: with 300 units total, 150 done in
						// 30,000 ms and percentStart 0, 150 remain, giving 30,000 ms, shown as 30
						// seconds.
						float remainTime = (remainPercent * deltaTime) / deltaPercent;
						mSampleRow.tvRemain.setText(String.format("Time Remaining: %.0f seconds", remainTime / 1000));
						updateTime = curTime;

					}
					
					
			}
			
		}
		
		
		
		
		
		
		
		
		//
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//
			if (killDownload) {
				cancelDownload((RLBaseActivity)(mSampleRow.getContext()));
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Runnable for the thread started by a tap; runs the full download off the UI thread and, when
	 * downloadEvent returns false, hides the cancel button on the UI thread.
	 */
	protected class DownloadThread implements Runnable {
		private RLSampleRow currow;
		public DownloadThread(RLSampleRow row) {
			this.currow = row;
		}
		@Override
		public void run() {
			if (!downloadEvent(currow)) {
				RLSampleEventListActivity calledAct = (RLSampleEventListActivity) currow.getContext();
				calledAct.runOnUiThread(new Runnable() {
					public void run() {
						cancelDownload((RLBaseActivity)(currow.getContext()));
					}
				});
			}
		}
	}
	//
	private class OnSampleIconClickListener implements OnClickListener {
		/**
		 * Attached to each row's status icon, so the clicked view's parent is the row.
		 */
		@Override
		public void onClick(View v) {
			
			actView.checkEnoughMemomryToDownload(1500000L);
			
			RLSampleRow currow = (RLSampleRow) v.getParent();
			if (currow != null) {
				// A return of -2 (already downloaded) also starts a run: files on disk are skipped
				// and the row ends up marked downloaded again. Every other code does nothing.
				switch (checkCanDownload(currow)) {
				case -2:
				case 1:
					currow.seekProg.setProgress(0);
					currow.setDownloading();
					//
					killDownload = false;
					//
					Thread mdThread = new Thread(new DownloadThread(currow));
					mdThread.start();
					//
					Button cancel = (Button) actView.findViewById(R.id.Cancel);
					cancel.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}
	//

	/**
	 * Display information about a Row
	 *
	 */
	public class RLSampleRow extends FrameLayout{
		//------------children views
		public TextView eventName;
		public TextView subInfo;
		//
		public ImageView[] thumb = new ImageView[5];
		/**
		 * Moving average of the download rate in bar units per millisecond, carried across the
		 * files of one event.
		 */
		public float averageSpeed;
		/**
		 * One of the STA_ values; read by checkCanDownload and by resetAllStat on other rows, and
		 * written from worker threads through resetAllStat_forceUI.
		 */
		public int downloadStat;
		public Button btnPlay;
		public ImageView statImg;
		public ProgressBar statLoading;
		public  SeekBar seekProg;
		public  TextView tvSize;
		public  TextView tvRemain;
		public TextView playIcon;
		public TextView txtPrice;
		public FrameLayout fakeBg;
		//------------end children views
		public RLEvent event;
		public RLEventFile[] eventFiles = new RLEventFile[5];//we use only 1,2,3,4
		public String[] thumbPath = new String[5];//we use only 1,2,3,4
		/**
		 * Set when the first file is actually fetched; base time for the remaining-time estimate.
		 */
		public long startDownloadTime = 0;
		/**
		 * percentStart is the bar units already present before fetching; percentFin is the bar
		 * maximum, 100 per file.
		 */
		public int percentStart = 0;
		public int percentFin = 0;
		public int index;
		protected Activity actRow;
		//
		private boolean[] loadedThumb = new boolean[5];//we use only 1,2,3,4
		//
		public RLSampleRow(Context context) {
			super(context);
		}
		public RLSampleRow(Context context, RLEvent e) {
			super(context);
			// The context must be an Activity, used to build views and to post to its UI thread.
			actRow = (Activity) context;
			event = e;
			// Index 0 of the per-camera arrays is left unset; only 1 to 4 are used.
			for (int i = 1; i < 5; i++) {
				thumbPath[i] = "";
			}
			init();
		}
		//
		public void init() {
			//
			this.setBackgroundColor(Color.LTGRAY);
			//
			fakeBg = new FrameLayout(actRow);
			// The white layer sits 1 pixel inside the gray row at top and bottom, drawing the
			// separator lines that RowHeight leaves room for.
			LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			fl.gravity = Gravity.LEFT|Gravity.TOP;
			fl.topMargin = 1;
			fl.bottomMargin = 1;
			fakeBg.setLayoutParams(fl);
			fakeBg.setBackgroundColor(Color.WHITE);
			//
			eventName = new TextView(actRow);
			eventName.setText(event.teamsDescription);
			eventName.setTextColor(Color.BLACK);
			eventName.setTypeface(Typeface.DEFAULT);
			eventName.setPadding(0, 0, 0, 0);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			// Text views start 10 dp right of the thumbnail. Vertical places are fractions of the
			// thumbnail height: the name's bottom sits 80% up from the row's bottom, the sub
			// info's top 22% down.
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.rightMargin = (int) (10 * RLConst.screenDensity);
			fl.bottomMargin = (int) (1 * RLConst.screenDensity) + thumbHeight * 80 / 100;
			eventName.setLayoutParams(fl);
			//
			MyUtility.shrinkTextToFit(RLConst.deviceScreenWidth - thumbWidth - 20 * RLConst.screenDensity, eventName,  18, 2);
			//
			subInfo = new TextView(actRow);
			subInfo.setText(event.activity.activityDescription + " " + formater.format(event.startDate));
			subInfo.setTextColor(Color.GRAY);
			subInfo.setTypeface(Typeface.DEFAULT);
			subInfo.setPadding(0, 0, 0, 0);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.TOP;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.rightMargin = (int) (10 * RLConst.screenDensity);
			fl.topMargin = (int) (1 * RLConst.screenDensity) + thumbHeight * 22 / 100;
			subInfo.setLayoutParams(fl);
			//
			MyUtility.shrinkTextToFit(RLConst.deviceScreenWidth - thumbWidth - 20 * RLConst.screenDensity, subInfo,  15, 2);
			//
			tvSize = new TextView(actRow);
			// The size is divided by 1024 twice and shown without decimals, so 52,428,800 shows as
			// "50 MB".
			tvSize.setText(String.format("%.0f MB  Event:%s", event.totalVideoSize / 1024f / 1024f, event.eventCode));
			tvSize.setTextColor(Color.BLACK);
			tvSize.setTextSize(14);
			tvSize.setPadding(0, 0, 0, 0);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.TOP;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.topMargin = (int) (1 * RLConst.screenDensity) + thumbHeight * 38 / 100;
			tvSize.setLayoutParams(fl);
			//
			tvRemain = new TextView(actRow);
			tvRemain.setTextColor(Color.BLACK);
			tvRemain.setTextSize(14);
			tvRemain.setPadding(0, 0, 0, 0);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.bottomMargin = (int) (5 * RLConst.screenDensity);
			tvRemain.setLayoutParams(fl);
			//
			thumb[1] = new ImageView(actRow);
			fl = new LayoutParams(thumbWidth, thumbHeight);
			fl.gravity = Gravity.LEFT|Gravity.TOP;
			fl.topMargin = 1;
			thumb[1].setLayoutParams(fl);
			thumb[1].setScaleType(ScaleType.FIT_XY);
			thumb[1].setBackgroundColor(Color.WHITE);
			//
			if (event.totalVideoSize == 0) {
				thumb[1].setImageResource(R.drawable.coming_soon_image);
			}
			else {
				thumb[1].setImageResource(R.drawable.default_event_image);
			}
			//
			statImg = new ImageView(actRow);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.bottomMargin = (int) (18 * RLConst.screenDensity);
			statImg.setLayoutParams(fl);
			statImg.setImageResource(R.drawable.download);
			statImg.setOnClickListener(new OnSampleIconClickListener());
			//
			statLoading = new ProgressBar(actRow);
			fl = new LayoutParams((int) (40 * RLConst.screenDensity), (int) (40 * RLConst.screenDensity));
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.bottomMargin = (int) (18 * RLConst.screenDensity);
			statLoading.setLayoutParams(fl);
			//
			btnPlay = new Button(actRow);
			btnPlay.setBackgroundColor(Color.TRANSPARENT);
			fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			btnPlay.setLayoutParams(fl);
			//
			playIcon = new TextView(actRow);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			fl.rightMargin = (int) (20 * RLConst.screenDensity);
			playIcon.setLayoutParams(fl);
			playIcon.setTextColor(Color.rgb(0, 118, 255));
			playIcon.setTextSize(fTextSize);
			//
			txtPrice = new TextView(actRow);
			fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			fl.leftMargin = (int) (10 * RLConst.screenDensity) + thumbWidth;
			fl.bottomMargin = (int) (15 * RLConst.screenDensity);
			txtPrice.setLayoutParams(fl);

			txtPrice.setTextSize(fTextSize);

			//
			if (event.isSample) {
				txtPrice.setText(SAMPLE_TEXT);
				txtPrice.setTextColor(Color.rgb(40,185,65));
			}
			else if (event.bFreeEvent) {
				txtPrice.setText(FREE_TEXT);
				txtPrice.setTextColor(Color.rgb(40,185,65));
			}
			else if (event.bPurchasedEvent) {
				txtPrice.setText(PURCHASED_TEXT);
				txtPrice.setTextColor(Color.rgb(40,185,65));
			}
			else {
				txtPrice.setText("Available Until " + event.sExpirationDate);
				txtPrice.setTextColor(Color.rgb(255,0,0));
				event.markForSale = true;
			}
			//
			seekProg = (SeekBar) View.inflate(actRow, R.layout.view_download_seekbar, null);
			if (RLConst.isTablet) {
				fl = new LayoutParams((int) (thumbWidth * 1.3), (int) (30*RLConst.screenDensity));
			}
			else {
				fl = new LayoutParams(thumbWidth, (int) (30*RLConst.screenDensity));
			}
			fl.gravity = Gravity.LEFT|Gravity.BOTTOM;
			fl.bottomMargin = (int) (25 * RLConst.screenDensity);
			fl.leftMargin = (int) (5 * RLConst.screenDensity) + thumbWidth;
			seekProg.setLayoutParams(fl);
			seekProg.setProgress(0);
			// the progress bar only displays progress and ignores touches
			seekProg.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			//
			this.addView(fakeBg);
			this.addView(eventName);
			this.addView(subInfo);
			this.addView(tvSize);
			this.addView(tvRemain);
			this.addView(thumb[1]);
			this.addView(btnPlay);
			this.addView(statImg);
			this.addView(playIcon);
			this.addView(txtPrice);
			this.addView(statLoading);
			this.addView(seekProg);
			//
			index = RLSampleTableView.this.getChildCount();
			//
			if (event.totalVideoSize != 0) {
				MyUtility.DownloadImageTask dit = new MyUtility.DownloadImageTask(thumb[1]);
				dit.execute(event.thumbnail);
			}
			//
			statImg.setVisibility(View.INVISIBLE);
			statLoading.setVisibility(View.VISIBLE);
			seekProg.setVisibility(View.INVISIBLE);
			downloadStat = STA_NOT_DOWNLOAD;


			// Compares the shown price text, so only free events that aren't samples count as free
			// here.
			if (    !(bAllowDownload)    &&   !(txtPrice.getText().toString().equals(FREE_TEXT))     ) {
				playIcon.setText("Preview Event");
			}
			else {
				playIcon.setText("Watch Event");
			}
			
			
		}
		//
		public void setNotDownload() {
			statImg.setAlpha(255);
			statImg.setVisibility(View.VISIBLE);
			statImg.setImageResource(R.drawable.download);
			statLoading.setVisibility(View.INVISIBLE);
			seekProg.setVisibility(View.INVISIBLE);
			tvRemain.setText("");
			downloadStat = STA_NOT_DOWNLOAD;
		}
		
		/**
		 * Each _forceUI variant posts the plain setter to the activity's UI thread so worker
		 * threads can call it.
		 */
		public void setNotDownload_forceUI() {
			actRow.runOnUiThread(new Runnable() {
				public void run() {
					setNotDownload();
				}
			});
		}
		
		
		
		public void setDownloading() {
			// Hides every row's status icon, this one included, without changing layout;
			// setNotDownload and setDownloaded restore full alpha.
			int n = RLSampleTableView.this.getChildCount();
			for (int i = 0; i < n; i++) {
				RLSampleRow r = (RLSampleRow) RLSampleTableView.this.getChildAt(i);
				r.statImg.setAlpha(0);
			}
			seekProg.setVisibility(View.VISIBLE);
			statImg.setImageResource(R.drawable.download);
			downloadStat = STA_DOWNLOADING;
		}
		public void setDownloading_forceUI() {
			actRow.runOnUiThread(new Runnable() {
				public void run() {
					setDownloading();
				}
			});
		}
		public void setDownloaded() {
			statImg.setAlpha(255);
			statImg.setVisibility(View.VISIBLE);
			statImg.setImageResource(R.drawable.check);
			statLoading.setVisibility(View.INVISIBLE);
			seekProg.setVisibility(View.INVISIBLE);
			tvRemain.setText("");
			downloadStat = STA_DOWNLOADED;
		}
		public void setDownloaded_forceUI() {
			actRow.runOnUiThread(new Runnable() {
				public void run() {
					setDownloaded();
				}
			});
		}
		
		
		/**
		 * Downloaded state, but with the progress bar left visible.
		 */
		public void setDownloaded_ShowBar() {
			setDownloaded();
			seekProg.setVisibility(View.VISIBLE);
		}
		public void setInitDownloaded_ShowBar_forceUI() {
			actRow.runOnUiThread(new Runnable() {
				public void run() {
					setDownloaded_ShowBar();
				}
			});
		}
		
		
		
		// set this row and all others rows for current row stat
		private void resetAllStat(int sta) {
			switch(sta) {
			case STA_NOT_DOWNLOAD:
				setNotDownload();
			case STA_DOWNLOADING:
				setDownloading();
				break;
			case STA_DOWNLOADED:
				setDownloaded();
				break;
				
			}
			//
			int n = RLSampleTableView.this.getChildCount();
			for (int i = 0; i < n; i++) {
				RLSampleRow r = (RLSampleRow) RLSampleTableView.this.getChildAt(i);
				switch (r.downloadStat) {
				case STA_NOT_DOWNLOAD:
				case STA_DOWNLOADING:
					r.setNotDownload();
					break;
				case STA_DOWNLOADED:
					r.setDownloaded();
					break;
				}
			}
		}
		private void resetAllStat_forceUI(int sta) {
			// The state is stored at once on the calling thread, so checkCanDownload sees it
			// before the UI runnable runs; the runnable reads the field when it runs.
			downloadStat = sta;
			actRow.runOnUiThread(new Runnable() {
				public void run() {
					resetAllStat(downloadStat);
				}
			});
		}
		
		
		
		/**
		 * Adds nPrg units and marks the row downloaded once the bar reaches its maximum; the bar
		 * clamps progress at that maximum.
		 */
		public void plusDownloadProgress(int nPrg) {
			int p = seekProg.getProgress();
			seekProg.setProgress(p + nPrg);
			p = seekProg.getProgress();
			if (p >= seekProg.getMax()) {
				setDownloaded();
			}
		}
		
		
		
		private class PlugDownloadRunnale implements Runnable {
			private int prog = 0;
			public PlugDownloadRunnale(int p) {
				prog = p;
			}
			public void run() {
				plusDownloadProgress(prog);
			}
		}
		
		
		
		/**
		 * Posts plusDownloadProgress to the UI thread, with the amount held in the runnable.
		 */
		public void plusDownloadProgress_forceIU(int nPrg) {
			actRow.runOnUiThread(new PlugDownloadRunnale(nPrg));
		}
		

		/**
		 * Checks local files on a new thread when the row may be downloaded; otherwise hides both
		 * the icon and the spinner.
		 */
		public void checkEvent() {
			if (bAllowDownload || event.bFreeEvent || event.isSample) {
				Thread check = new Thread(new Runnable() {
					public void run() {
						downloadEvent(RLSampleRow.this, false);
					}
				});
				check.start();
			}
			else {
				statImg.setVisibility(View.INVISIBLE);
				statLoading.setVisibility(View.INVISIBLE);
			}
		}
		
		
		/**
		 * Blue background with white text; setUIUnhighLighted restores the colors set in init.
		 */
		protected void setUIHighLighted() {
			eventName.setTextColor(Color.WHITE);
			subInfo.setTextColor(Color.WHITE);
			tvSize.setTextColor(Color.WHITE);
			tvRemain.setTextColor(Color.WHITE);
			playIcon.setTextColor(Color.WHITE);
			//
			fakeBg.setBackgroundColor(Color.argb(255, 33, 138, 209));
		}
		
		protected void setUIUnhighLighted() {
			eventName.setTextColor(Color.BLACK);
			subInfo.setTextColor(Color.GRAY);
			tvSize.setTextColor(Color.BLACK);
			tvRemain.setTextColor(Color.BLACK);
			playIcon.setTextColor(Color.rgb(0, 118, 255));
			//
			fakeBg.setBackgroundColor(Color.WHITE);
		}
		
		
		
		
		//
		public void clearThumb() {
			// init creates only thumb[1], so slots 2 to 4 are cleared only when thumb[2] exists.
			thumb[1].setImageBitmap(null);
			loadedThumb[1] = false;
			if (thumb[2] != null) {
				for (int i = 2; i < 5; i++) {
					thumb[i].setImageBitmap(null);
					loadedThumb[i] = false;
				}
			}
		}
		
		
		
		
		
		
		
		
		
		
		//
		public void loadThumb() {
			// Raises the priority of whichever thread calls this, and the priority stays raised
			// after return.
			android.os.Process.setThreadPriority(-20);
			int i = 1;
			for (i = 1; i < 5; i++) {
				// Loaded slots are skipped. A missing file entry shows the empty bitmap and counts
				// as loaded, but a failed decode shows it without marking, so the next call tries
				// again.
				if (thumb[i] != null && loadedThumb[i] == false) {
					if (eventFiles[i] == null) {
						thumb[i].setImageBitmap(emptyThumbBmp);
						loadedThumb[i] = true;
					}
					else {
						Bitmap bmp = MyUtility.getBitmapWithExif(thumbPath[i], thumbOpt);
						if (bmp == null) {
							thumb[i].setImageBitmap(emptyThumbBmp);
						}
						else {//bmp != null
							thumb[i].setImageBitmap(bmp);
							loadedThumb[i] = true;
						}
					}
				}
			}
		}
		//
	}
	/**
	 * Decode options shared by every row's loadThumb; initThumbOpt sets them in the constructor.
	 */
	private BitmapFactory.Options thumbOpt;
	private void initThumbOpt() {
		thumbOpt = new BitmapFactory.Options();
		thumbOpt.inPurgeable = true;
		thumbOpt.inInputShareable = true;
		thumbOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		// Decodes at half width and height, a quarter of the pixels, at 2 bytes each with RGB_565.
		thumbOpt.inSampleSize = 2;
	}
	
	
	
	/**
	 * Number of rows loaded on each side of the center row in reloadThumb.
	 */
	private int saiso = 3;
	/**
	 * Loads thumbs for rows index-3 to index+3 within bounds and clears the two rows just outside
	 * that window, so decoded bitmaps follow the scroll position. For index 6 this clears rows 2
	 * and 10 and loads 3 to 9.
	 */
	public void reloadThumb(int index) {
		int nMax = this.getChildCount();
		if (index - saiso - 1 >= 0) {
			RLSampleRow r = (RLSampleRow) RLSampleTableView.this.getChildAt(index - saiso - 1);
			r.clearThumb();
		}
		if (saiso + index + 1 < nMax) {
			RLSampleRow r = (RLSampleRow) RLSampleTableView.this.getChildAt(saiso + index + 1);
			r.clearThumb();
		}
		for (int i = index - saiso; i <= saiso + index; i++) {
			if (i >= 0 && i < nMax) {
				RLSampleRow r = (RLSampleRow) RLSampleTableView.this.getChildAt(i);
				r.loadThumb();
			}
		}
	
	}
	
	public void reloadCurrentThumb() {
		ScrollView parent = (ScrollView) this.getParent();
		if (parent != null) {
			// Turns the scroll offset into a row index: with RowHeight 102 and scroll 510, 510 /
			// 102 = 5, plus 1 gives 6.
			int index = parent.getScrollY() / RowHeight + 1;
			reloadThumb(index);
		}
	}
	

	//
	public void killAllDownload() {
		// Read by the download loop and tasks, which stop at their next check; onClick clears it
		// before the next run.
		killDownload = true;
	}
	
	
	
	
	//
	public static void downloadImageThumb(String localUrl, String sUrl)	{
		// Streams the URL to localUrl in 1,024-byte chunks; any exception is caught here, so a
		// failure does not reach the caller.
		try {
			URL url = new URL(sUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			// download the file
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(localUrl);
			byte data[] = new byte[1024];
			while (true) {
				
				int count = input.read(data);
				if (count != -1) {
					output.write(data, 0, count);
				}
				else {
					output.flush();
					output.close();
					if (input.read(data) != -1) {
						File f = new File(localUrl);
						f.delete();
					}
					break;
				}
			}
			input.close();
		}
		catch (Exception e) {
		}
	}	
}
