/*
 * Converts a recorded clip into a new video file and exports a watermarked still image, on two
 * swipeable pages. The job comes from the "convertor.shr" preferences: input path, output paths,
 * quad flag and camera id. The run status goes back to the same file under "convert_stat", so
 * other screens can read it through getConvertStat. A worker thread started by the video page
 * polls isRecording. onSaveVideos and startProgressFunc prepare the decoders and encoder and then
 * raise that flag. The worker then pulls frames and encodes them, and it posts progress to
 * myAllScreenHandler, which updates the widgets on the UI thread. When the clip ends, the worker
 * records the result and closes the screen; saves are also reported to the server on short-lived
 * threads.
 */
package kic.android.replaylocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kic.android.rl.RLConst;
import kic.android.rl.RLImagesToVideo;
import kic.android.rl.RLMessage;

import utility.MySort;
import utility.MyUtility;
import utility.VideoManager;

import webservice.FCWAPIClient;

/**
 * The UI thread and the worker thread share plain fields such as isRecording, CurrentTime and
 * tmpTimeProgress; nothing else coordinates them.
 */
public class ConvertToVideoActivity extends RLBaseActivity {
	public static final String IMAGE_OUTPUT_FOLDER = "/ReplayLocker/Picture/";
	public static final String VIDEO_OUTPUT_FOLDER = "/ReplayLocker/Video/";
	
	/**
	 * Progress is kept in millionths of the clip length, so 500000 means halfway through.
	 */
	private final int SEEK_SLIDER_MAX_VALUE = 1000000;
	/**
	 * When true, each output frame is a 2x2 composition of vm[1] to vm[4] instead of the single
	 * source vm[0].
	 */
	private boolean quadMode = false;
	/**
	 * A new encoder is built for each save in startProgressFunc; the worker calls startRecord,
	 * recode and stopRecord on it.
	 */
	private RLImagesToVideo imagesToVideo;  
  
	/**
	 * Ends the worker thread's outer polling loop; onDestroy sets it, and so does the worker after
	 * a completed conversion.
	 */
	private boolean finishRecording;
	/**
	 * startProgressFunc sets this last, so the worker starts only after setup. backFunction and
	 * onDestroy clear it, and so does reaching EndTime.
	 */
	private boolean isRecording;
	private String inputPath = "";
	private String outputPath = "";
	private String outputImgPath;
	/**
	 * -1 sends no server notification, 0 notifies every event file in slots 1 to 4, and any other
	 * value notifies that single slot.
	 */
	private int cameraId = -1;
	/**
	 * Status codes persisted under "convert_stat"; STOPPED and STARTED also tell onDestroy to
	 * delete a partial output file.
	 */
	public static final int STARTED = 0;
	public static final int STOPPED = 1;
	public static final int FINISHED = 2;
	public static final int PROCESSING = 3;
	public static final int DO_NOTHING_YET = 4;
	/**
	 * Overwritten by the quality toggle in startProgressFunc: checked gives 960x640, unchecked
	 * gives 480x320.
	 */
	private int videoWidth = 960;
	private int videoHeight = 640;
  
	/**
	 * StartTime and EndTime are the source clip's range taken from vm[0]; CurrentTime is the
	 * position each manager is asked for before the next frame is pulled.
	 */
	private long StartTime, EndTime, CurrentTime;
	/**
	 * The worker's previous synthetic timestamp, which it uses to get the time step between
	 * encoded frames.
	 */
	private long origin;
	/**
	 * Slot 0 is the single source; slots 1 to 4 are the quad sources, and slot 1 becomes the same
	 * object as slot 0 in quad mode.
	 */
	private VideoManager vm[] = new VideoManager[5];
  
	
	/**
	 * Static frame used by both export buttons and shown on the image page; onDestroy clears it.
	 */
	public static Bitmap inputImg;
	/**
	 * preRawImage is the last decoded single-source frame, used to detect repeats. preWMImage is
	 * the last composed frame given to the encoder, and it is recycled once replaced.
	 */
	private Bitmap preRawImage;
	private Bitmap preWMImage;
	/**
	 * Shared by both export buttons, so after one successful export both stay disabled for the
	 * life of this activity.
	 */
	private boolean canExportImage = true;
	/**
	 * Time of the last accepted save-button press; presses within 800 ms of it are ignored.
	 */
	private long savevideoTime = 0;
	/**
	 * Formatted by the worker at most every 500 ms and shown by the handler.
	 */
	private String remainTime;
	/**
	 * Tells the worker, after its frame loop ends, whether the run was abandoned (STOPPED) or
	 * completed (FINISHED).
	 */
	private boolean userCancel = false;

	/**
	 * Last frame seen from each quad slot 1 to 4, so an unchanged set is not recomposed.
	 */
	private Bitmap preRawImages[] = new Bitmap[5];
	/**
	 * The worker sets this when under 500 ms of work is estimated to remain; the next save-button
	 * press is then swallowed instead of cancelling a nearly finished run.
	 */
	private boolean noCancel = false;
    
	/**
	 * Progress from 0 to SEEK_SLIDER_MAX_VALUE, written by the worker and read by the handler.
	 */
	private int tmpTimeProgress;
	private SeekBar seekSlider;
	private TextView timeremain;
	private ToggleButton tbtnHighRes;
	private Button btnSaveVideos;
	private Button btnCancel;
	private Button btnExportImage;
	private Button btnExportCancel;
	private Button btnExportImage2;
	private ProgressBar circle;
	private TextView tvOutput;
	private Bitmap logoBmp;
	private Bitmap watermark;
	

	/**
	 * Static context that the pager adapter uses to inflate its pages.
	 */
	private static Context cxt;
	private AwesomePagerAdapter awesomeAdapter;

	/**
	 * Page 0 is the video conversion view and page 1 is the image export view.
	 */
	private static int NUM_AWESOME_VIEWS = 2;
    private ViewPager awesomePager;

	@Override
	public void backFunction() {
		// The notification points back to the cloud manager screen when its instance exists, and
		// otherwise to the local one.
		if(CloudSeekVideoManagerActivity.myInstant != null)
            breakPauseActivity = CloudSeekVideoManagerActivity.class;
        else
            breakPauseActivity = SeekVideoManagerActivity.class;
        showNotification(breakPauseActivity);
		// STOPPED is written only for an active run. When the worker itself calls this after
		// finishing, isRecording is already false, so FINISHED is kept.
		if(isRecording) {
			setConvertStat(ConvertToVideoActivity.this, STOPPED);
		}
        // Clearing isRecording ends the worker's frame loop; userCancel makes it record STOPPED if
        // it was mid-run.
        isRecording= false;
        userCancel = true;
        unknownStop = false;
        setResult(RLConst.FINISH_OK);
        finish();
	}

    public void onDestroy() {
		super.onDestroy();
		// Ends both worker loops so the thread stops after its current frame or sleep.
		finishRecording = true;
		isRecording= false;
		userCancel = true;
		inputImg = null;
		int stat = getConvertStat(this);
		// A run that started but never finished leaves a partial output file, which is deleted
		// here; FINISHED or idle output is kept.
		if(stat==STOPPED || stat==STARTED ){
			File f = new File(outputPath);
			f.delete();
		}
    }

	public void onPause() {
		// Clears the marker of which process screen is showing; onResume writes it back.
		getSharedPreferences("ml_sv.com", MODE_PRIVATE).edit().putString("CurDisplayVideoProcess", null).commit();
		if(unknownStop==true) {
			RLMessage.send_toML(RLMessage.MSG_RELEASE_WAKELOCK);
        }

		SharedPreferences sm = this.getSharedPreferences("config.sav", MODE_PRIVATE);
		SharedPreferences.Editor editor = sm.edit();
		// Remembers the current page so that onResume reopens the same page.
		editor.putInt("ConvertMode", awesomePager.getCurrentItem() );
		editor.commit();

		offType = RLConst.ST_SLIDE_DOWN_2;
		super.onPause();
	}

    public void onResume() {
		// Publishes this screen's class name as the currently displayed process screen.
		getSharedPreferences("ml_sv.com", MODE_PRIVATE).edit().putString("CurDisplayVideoProcess", this.getClass().toString()).commit();
		// A return to this screen resets the shared status to idle unless a conversion is running.
		if(!isRecording) setConvertStat(this, DO_NOTHING_YET);

		SharedPreferences sm = this.getSharedPreferences("config.sav", MODE_PRIVATE);
		// Restores the last page; 0, the video page, when none was saved.
		awesomePager.setCurrentItem( sm.getInt("ConvertMode", 0));

        super.onResume();
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swipe_test_view);
		
		// Views are not built here; the pager adapter builds them later through
		// createConvertVideoView and createConvertImageView.
		cxt = this;
		watermark = BitmapFactory.decodeResource(getResources(),R.drawable.replay_locker_watermark);
        awesomeAdapter = new AwesomePagerAdapter();
        awesomePager = (ViewPager) findViewById(R.id.awesomepager);
        awesomePager.setAdapter(awesomeAdapter);
        
		SharedPreferences cs = getSharedPreferences("convertor.shr", MODE_PRIVATE);
		quadMode    = cs.getBoolean("quad", false);
		inputPath   = cs.getString("input", null);
		outputPath  = cs.getString("output", null);
		outputImgPath = cs.getString("img_output", "mnt/sdcard/test/default/replaylocker.jpg");
		cameraId    = cs.getInt("camera", -1);
		
	    // Without both paths there is nothing to convert, so the whole process exits.
	    if (inputPath == null || outputPath == null) {
	        System.exit(1);
	    }
	        
	    // vm[0] is always created and vm[1] to vm[4] only in quad mode; startProgressFunc relies
	    // on these objects existing.
	    vm[0] = new VideoManager(null);   
        if(quadMode) {
        	for(int i=1;i<5;i++)
        		vm[i] = new VideoManager(null);
        }
	}

	/**
	 * Wires the export page. Its export button writes inputImg, merged with the watermark at its
	 * own size, as a JPEG of quality 90 to outputImgPath.
	 */
	private void createConvertImageView(View parent)
	{

		tvOutput = (TextView) parent.findViewById(R.id.img_outputLable);
        tvOutput.setText("IMAGE OUTPUT FILE:\n"+outputImgPath);

		btnExportImage = (Button) parent.findViewById(R.id.savePicture);
		btnExportImage.setOnTouchListener(new ConvertBtnOnTouchListener(R.drawable.standard_button, R.drawable.standard_button_highlighted) {
			protected void myAction(View v, MotionEvent event) {
				super.myAction(v, event);
				// A null image, or any I/O failure, falls through to the failure toast below; the
				// return inside the try skips that toast on success.
				if(inputImg!=null) {
					try {
						FileOutputStream fos = new FileOutputStream(new File(outputImgPath));
						Bitmap res = MyUtility.makeBitmap(inputImg.getWidth(), inputImg.getHeight(), inputImg, watermark);
						res.compress(Bitmap.CompressFormat.JPEG, 90, fos);

						fos.close();
						canExportImage = false;
						btnExportImage.setEnabled(canExportImage); // Disable after clicking
						btnExportImage.setTextColor(Color.GRAY);
						btnExportImage2.setEnabled(canExportImage); // Disable after clicking
						btnExportImage2.setTextColor(Color.GRAY);
						Toast.makeText(ConvertToVideoActivity.this, "Export successful", Toast.LENGTH_SHORT).show();
						
						// Asks the media scanner to index the new file so that gallery apps list
						// it.
						MediaScannerConnection.scanFile(ConvertToVideoActivity.this, new String[] {outputImgPath}, null, null);
						
						// Notify the server that the user has saved a picture.
						sendNotifySavePicture();
						
						return;
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
				Toast.makeText(ConvertToVideoActivity.this, "Export fail !!!", Toast.LENGTH_SHORT).show();
			}
		});
		btnExportImage.setEnabled(canExportImage); 	// Stays disabled once exported

		btnExportCancel = (Button) parent.findViewById(R.id.cancel);
		btnExportCancel.setOnTouchListener(new ConvertBtnOnTouchListener(R.drawable.standard_button, R.drawable.standard_button_highlighted) {
			protected void myAction(View v, MotionEvent event) {
				super.myAction(v, event);
				backFunction();
			}
		});

		ImageView frame = (ImageView) parent.findViewById(R.id.frame);
        frame.setImageBitmap(inputImg);
        // The preview is 100 dp shorter than the screen and 3:2 wide: a 720 px screen at density 2
        // gives h = 520 and w = 780.
        int h = RLConst.deviceScreenHeight - (int)(100 * RLConst.screenDensity);
        int w = h * 480 / 320;
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(w, h);
        fl.gravity = Gravity.BOTTOM | Gravity.LEFT;
        fl.leftMargin = (int)(20 * RLConst.screenDensity);
        fl.bottomMargin = (int)(5 * RLConst.screenDensity);
        frame.setLayoutParams(fl);
	}
	
	/**
	 * Wires the conversion page and starts the worker thread that waits for isRecording.
	 */
	private void createConvertVideoView(final View parent) {
		seekSlider = (SeekBar) parent.findViewById(R.id.progress);
	    seekSlider.setMax(SEEK_SLIDER_MAX_VALUE);
	    // Consuming every touch keeps the user from dragging the slider, which only shows
	    // progress.
	    seekSlider.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
	    timeremain = (TextView) parent.findViewById(R.id.timeremain);
		btnSaveVideos =  (Button) parent.findViewById(R.id.saveVideo);
		btnSaveVideos.setOnTouchListener(new ConvertBtnOnTouchListener(R.drawable.standard_button, R.drawable.standard_button_highlighted) {
			protected void myAction(View v, MotionEvent event) {
				super.myAction(v, event);
				onSaveVideos();
			}
		});

		btnExportImage2 = (Button) parent.findViewById(R.id.savePicture);
		// Same export logic as the image page's button, and it also catches any other exception
		// before showing the failure toast.
		btnExportImage2.setOnTouchListener(new ConvertBtnOnTouchListener(R.drawable.standard_button, R.drawable.standard_button_highlighted){
			protected void myAction(View v, MotionEvent event) {
				super.myAction(v, event);
				if(inputImg!=null) {
					try {
						FileOutputStream fos = new FileOutputStream(new File(outputImgPath));
						Bitmap res = MyUtility.makeBitmap(inputImg.getWidth(), inputImg.getHeight(), inputImg, watermark);
						res.compress(Bitmap.CompressFormat.JPEG, 90, fos);

						fos.close();
						canExportImage = false;
						btnExportImage.setEnabled(canExportImage); // Disable after clicking
						btnExportImage.setTextColor(Color.GRAY);
						btnExportImage2.setEnabled(canExportImage); // Disable after clicking
						btnExportImage2.setTextColor(Color.GRAY);
						Toast.makeText(ConvertToVideoActivity.this, "Export successful", Toast.LENGTH_SHORT).show();

						MediaScannerConnection.scanFile(ConvertToVideoActivity.this, new String[] {outputImgPath}, null, null);

						// Notify the server that the user has saved a picture.
						sendNotifySavePicture();
						return;
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(ConvertToVideoActivity.this, "Export fail !!!", Toast.LENGTH_SHORT).show();
			}
		});
		btnExportImage2.setEnabled(canExportImage); 	// Stays disabled once exported
			
		btnCancel = (Button) parent.findViewById(R.id.cancel);
		btnCancel.setOnTouchListener(new ConvertBtnOnTouchListener(R.drawable.standard_button, R.drawable.standard_button_highlighted) {
			protected void myAction(View v, MotionEvent event) {
				super.myAction(v, event);
				backFunction();				
			}
		});

		circle = (ProgressBar) parent.findViewById(R.id.processCircle);
		tvOutput = (TextView) parent.findViewById(R.id.outputLable);
        tvOutput.setText("VIDEO OUTPUT FILE:\n"+ outputPath);
		
		logoBmp = BitmapFactory.decodeResource(getResources(),R.drawable.convert_logo);
		tbtnHighRes = (ToggleButton) parent.findViewById(R.id.quality);
		
		// Reset before the thread starts so its outer loop runs.
		finishRecording = false;
		Thread t = new Thread(new Runnable() {
			public void run() {
				// While idle the thread sleeps a second per check. Each pass in which isRecording
				// is true runs one full conversion.
				while(!finishRecording) {
					if(!isRecording) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
						continue;
					}
					
					try {
						imagesToVideo.startRecord();
                        Log.d("Convertor", "start record");
				        long now = 0;
				        origin = 0;
				        Bitmap bmp = null;
				        int deltatime;
				        float transNumber;
				        long startTime, updateTime, cur, m;
				        
				        float percent;
				        // startTime is the wall-clock base for the remaining-time estimate;
				        // updateTime throttles the text refresh.
				        updateTime = startTime = System.currentTimeMillis();
				        while(isRecording) {
				        	// Every source is told the target time before its next frame is
				        	// pulled, so the sources stay in step.
				        	if(quadMode) {
			        			vm[4].currentTime = vm[3].currentTime = vm[2].currentTime = vm[1].currentTime = CurrentTime;
			        			bmp = getImageFromVM(vm);
			        		} else {
			        			vm[0].currentTime = CurrentTime;
			        			bmp = getImageFromVM(vm[0]);
			        		}
			        	
			        		// A new composed frame is encoded and the previous one recycled. With
			        		// no new frame, recode() encodes a frame without a new bitmap, so the
			        		// output timeline still advances.
			        		if(bmp!=null && !bmp.equals(preWMImage)) {
			        			if(preWMImage!=null)
			        			{
			        				preWMImage.recycle();
			        			}
			        			preWMImage = bmp;
				        		imagesToVideo.recode(bmp);
				        		
			        		} else {
			        			imagesToVideo.recode();
			        		}
	
				        	deltatime = 0;
			        		// now advances 40 ms per encoded frame and origin trails by one step,
			        		// so deltatime is 40 on each pass; the range guard zeroes values at or
			        		// below 0 or at 500 and above.
			        		now = now + 40;
			        		deltatime = (int)(now - origin);
		        			origin = now;
		        			if(deltatime<=0 || deltatime>=500)
		        				deltatime = 0;
				        	
					        // Converts the 40 ms step into slider units: a 10000 ms clip gives
					        // 40/10000*1000000 = 4000 per frame, so 250 frames cover it.
					        transNumber = (float)deltatime / (float)(EndTime - StartTime) * (float)SEEK_SLIDER_MAX_VALUE;
					        // A zero-length clip makes the float division above give Infinity,
					        // which never throws. The slider jumps to its max, and the loop ends
					        // after the one frame.
					        if(EndTime == StartTime) {
					        	tmpTimeProgress = seekSlider.getMax();
					        } else
					        	tmpTimeProgress += (int) transNumber;
					        percent = (float)tmpTimeProgress/(float)SEEK_SLIDER_MAX_VALUE * 100.0f;
					        // Ends once the frame at EndTime, the clip's last, is recorded.
					        if(CurrentTime >= EndTime) isRecording = false;

					        // Maps progress back to clip time: StartTime 2000, EndTime 12000 and
					        // progress 4000 give 2000 + 0.004*10000 = 2040.
					        CurrentTime = (long)(StartTime + ((float)tmpTimeProgress / (float)SEEK_SLIDER_MAX_VALUE * (float)(EndTime - StartTime)) );

					        cur = System.currentTimeMillis();
					        m = CalRemainTime(startTime, cur, percent);
					        // Under half a second of estimated remaining work, one cancel press is
					        // suppressed through noCancel.
					        if(m>=0 && m<500) noCancel = true;
					        if(cur - updateTime > 500) {
					        	updateTime = cur;
					        	// m is in milliseconds; it is divided by 1000 to give seconds for
					        	// the hh:mm:ss text.
					        	remainTime = ml2String((long)((double)m/1000));
					        }
					        // What 0 is ignored here: the empty message reaches the handler's
					        // default branch, which refreshes the slider and labels.
					        myAllScreenHandler.sendEmptyMessage(0);
				        }
				        // Finishes the output file whether the run completed or was cancelled.
				        imagesToVideo.stopRecord();
                        Log.d("Convertor", "stop record");
				        
				        System.gc();
				        
	                    MediaScannerConnection.scanFile(ConvertToVideoActivity.this, 
	                        new String[] {outputPath}, null, null);
				        
				        // A cancelled run is recorded as STOPPED. A completed one is recorded as
				        // FINISHED, ends the thread and closes the screen.
				        if(userCancel || isRecording) {
				        	setConvertStat(ConvertToVideoActivity.this, STOPPED);
				        } else {
					        userCancel = false;
					        finishRecording = true;
					        setConvertStat(ConvertToVideoActivity.this, FINISHED);
					        
					        ConvertToVideoActivity.this.backFunction();
				        }
	        
				    } catch (java.lang.ExceptionInInitializerError er) {
				    	System.exit(1);
				    } catch (java.lang.NoClassDefFoundError er) {
				    	System.exit(1);
				    }
				}
			}
		});
			
		t.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * The same button starts a conversion and, while one runs, cancels it.
	 */
	public void onSaveVideos( ){
		tbtnHighRes.setEnabled(true);
		long cur = System.currentTimeMillis();
		// Presses within 800 ms of the last accepted one are ignored, so a double tap cannot start
		// and then cancel.
		if(cur - savevideoTime > 800) {
			savevideoTime = cur;
		} else {
			return;
		}
		if(noCancel)
		{
			noCancel = false;
			return;
		}
		
		File f = new File(inputPath);
		if(!f.exists())
		{// No input video file to convert, so leave
			backFunction();
			return;
		}
		noCancel = false;
		// A press during a run cancels through backFunction; otherwise the server is notified and
		// a new run starts.
		if(isRecording) {
			backFunction();
		} else {
			sendNotifySaveVideo();
			startProgressFunc();
		}
	}

	/**
	 * Sets up the encoder, decoders and clip range, shows the progress widgets, and raises
	 * isRecording last to let the worker begin.
	 */
	private void startProgressFunc(){
		try {
			tbtnHighRes.setEnabled(false);

			if(tbtnHighRes.isChecked()) {
				videoWidth = 960;
				videoHeight = 640;
			} else {
				videoWidth = 480;
				videoHeight = 320;
			}
			imagesToVideo = new RLImagesToVideo(outputPath, videoWidth, videoHeight);        

	        seekSlider.setVisibility(View.VISIBLE);
			seekSlider.setProgress(0);
			circle.setVisibility(View.VISIBLE);
			timeremain.setVisibility(View.VISIBLE);
			
			// Both cancel buttons are disabled during a run, leaving the save button as the way to
			// cancel.
			btnCancel.setEnabled(false);
			btnCancel.setBackgroundResource(R.drawable.standard_button_clicked);
			
			btnExportCancel.setEnabled(false);
			btnExportCancel.setBackgroundResource(R.drawable.standard_button_clicked);
			
			vm[0].initOpt(logoBmp);
			vm[0].openVideoFile(inputPath);
			
			
			// The range starts from extreme values, so the comparisons below adopt vm[0]'s start
			// and end times.
			StartTime = 0xFFFFFFFFL; EndTime = 0;
			CurrentTime = 0;
			
			if(vm[0].startTime < StartTime) StartTime = vm[0].startTime;
			if(vm[0].endTime > EndTime) EndTime = vm[0].endTime;

			CurrentTime = StartTime;
			// Progress restarts at zero, so CurrentTime begins at StartTime on the first frame.
			tmpTimeProgress = 0;
			vm[0].setToConvert(false);
			
			if(quadMode) {
				// Slot 1 reuses the vm[0] object. Slots 2 to 4 open sibling files named from
				// inputPath through MySort.deleteFileExtension, with ".2", ".3" and ".4" appended.
				vm[1] = vm[0];
				vm[1].setToConvert(true);
				for(int i=2;i<5;i++) {
					vm[i].initOpt(logoBmp);
					vm[i].openVideoFile(MySort.deleteFileExtension(inputPath)+"."+i);
					vm[i].setToConvert(true);
				}
			}
		
			remainTime = "--:--:--";
			timeremain.setText(remainTime);
			// STARTED is stored before isRecording is raised, so a destroy during the run deletes
			// the partial file.
			setConvertStat(ConvertToVideoActivity.this, STARTED);
			
			userCancel = false;
			isRecording = true;
	    } catch (java.lang.ExceptionInInitializerError er) {
	    	System.exit(1);
	    } catch (java.lang.NoClassDefFoundError er) {
	    	System.exit(1);
	    }
	}
	
	/**
	 * Runs on the UI thread and applies the worker's shared fields to the widgets.
	 */
	private Handler myAllScreenHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Message 52345 hides the progress widgets, shows the saved dialog and restores the
			// buttons.
			case 52345:
				seekSlider.setVisibility(View.INVISIBLE);
				circle.setVisibility(View.INVISIBLE);
				
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ConvertToVideoActivity.this);
				dlgAlert.setTitle("Saved Successfully");
				dlgAlert.setMessage("Video Saved to Camera Roll");
				dlgAlert.setPositiveButton("OK",null);
				dlgAlert.setCancelable(false);
				dlgAlert.create().show();
				
				btnSaveVideos.setText("Save Videos");
				btnCancel.setEnabled(true);
				btnExportCancel.setEnabled(true);
				break;
			// Message 51234 hides every progress widget and restores both cancel buttons to their
			// normal look.
			case 51234:
				seekSlider.setVisibility(View.INVISIBLE);
				circle.setVisibility(View.INVISIBLE);
				timeremain.setVisibility(View.INVISIBLE);
				
				btnSaveVideos.setText("Save Videos");
				btnCancel.setEnabled(true);
				btnCancel.setBackgroundResource(R.drawable.standard_button);
				btnExportCancel.setEnabled(true);
				btnExportCancel.setBackgroundResource(R.drawable.standard_button);
				break;
			default:
				seekSlider.setProgress(tmpTimeProgress);
				if(isRecording) {
					// Percent is capped at 100: progress 250000 shows "25 % - Cancel".
					int per = Math.min((int)(((float)tmpTimeProgress/(float)SEEK_SLIDER_MAX_VALUE)*100), 100);
					String sPercent = per + " % - Cancel";
					btnSaveVideos.setText(sPercent);
					timeremain.setText(remainTime);
				}
				
				if(seekSlider.getProgress() >= SEEK_SLIDER_MAX_VALUE) {
					seekSlider.setProgress(SEEK_SLIDER_MAX_VALUE);
				}
				break;
			}
		}
	};

    /**
     * Returns a watermarked frame at the output size only when the decoder gives a bitmap that
     * differs by equals from the last one; otherwise returns null.
     */
    private Bitmap getImageFromVM(VideoManager evm) {
    	Bitmap bmp = evm.getNextFrame(false);
    	Bitmap result = null;
		if(bmp != null && !bmp.equals(preRawImage)) {
			preRawImage = bmp;
			result = MyUtility.makeBitmap(videoWidth, videoHeight, bmp, watermark);
		}
		return result;
    }
    private Bitmap getImageFromVM(VideoManager[] vm) {
    	Bitmap[] bmp = new Bitmap[5];
    	for(int i=1;i<5;i++) {
    		bmp[i] = vm[i].getNextFrame(false);
    	}
    	Bitmap result = null;
		// Recomposes the 2x2 frame when all four sources have a frame and any of them has moved on.
		// Otherwise it returns null, and the caller re-encodes without a new bitmap.
		if(bmp[1] != null && bmp[2] != null && bmp[3] != null && bmp[4] != null && (!bmp[1].equals(preRawImages[1]) || !bmp[2].equals(preRawImages[2]) || !bmp[3].equals(preRawImages[3]) || !bmp[4].equals(preRawImages[4]))) {
			for(int i=1;i<5;i++)
				preRawImages[i] = bmp[i];
			result = MyUtility.makeBitmap(videoWidth, videoHeight, bmp[1],bmp[2],bmp[3],bmp[4], watermark);
		}
		return result;
    }

    /**
     * Static so that other screens can read the status; it is DO_NOTHING_YET when none was ever
     * written.
     */
    public static int getConvertStat(Activity act) {
    	SharedPreferences cs = act.getSharedPreferences("convertor.shr", MODE_PRIVATE);
    	return cs.getInt("convert_stat", DO_NOTHING_YET);
    }
    /**
     * commit writes synchronously, so a status set on the worker thread is stored before the next
     * step reads it.
     */
    public static void setConvertStat(Activity act, int stat) {
    	SharedPreferences cs = act.getSharedPreferences("convertor.shr", MODE_PRIVATE);
    	SharedPreferences.Editor editor = cs.edit();
    	editor.putInt("convert_stat", stat);
    	editor.commit();
    }

	/**
	 * Press feedback for the page buttons: white text when highlighted, black text when normal.
	 * Subclasses call super.myAction to reset the look and then act.
	 */
	private class ConvertBtnOnTouchListener extends MyUtility.MyOnTouchListener {
		public ConvertBtnOnTouchListener(int n, int h) {
			super(n, h);
		}

		protected void myAction(View v, MotionEvent event) {
			v.setBackgroundResource(normal);
			((Button) v).setTextColor(Color.BLACK);
		}

		protected void setHighlighted(View v) {
			super.setHighlighted(v);
			((Button) v).setTextColor(Color.WHITE);
		}

		protected void setNormal(View v) {
			super.setNormal(v);
			((Button) v).setTextColor(Color.BLACK);
		}

	}

    /**
     * Builds each page on demand by inflating its layout and wiring it through the matching create
     * method.
     */
    private class AwesomePagerAdapter extends PagerAdapter {

        // Inflate the page layout for the given position.
        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A placeholder that is replaced for positions 0 and 1, the only ones getCount allows.
            View v = new View(cxt.getApplicationContext());
            switch(position) {
                case 0:
                    v = inflater.inflate(R.layout.convertor_view, null, false);
                    createConvertVideoView(v) ;
                break;

                case 1:
                    v = inflater.inflate(R.layout.export_image_view, null, false);
                    createConvertImageView(v);
                break;
            }
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public int getCount() {
            return NUM_AWESOME_VIEWS;
        }

        // Destroy the item from the ViewPager.
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity comparison is enough.
            return view == object;
        }

		@Override
		public void startUpdate(View container) {
		}
		@Override
		public void finishUpdate(View container) {
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
    }

	/**
	 * Estimates remaining milliseconds from the elapsed time and percent done: 20000 ms at 25%
	 * gives 20000*75/25 = 60000. The first second returns -1000, which ml2String shows as
	 * "--:--:--".
	 */
	private long CalRemainTime(long startTime, long curTime, float percent) {
		if(percent>100) return 0;
		if(curTime - startTime < 1000) return -1000;
		long delta = curTime - startTime;
		double cal = delta * (100F - percent) / percent;
		return (long)cal;
	}
	
	/**
	 * Formats seconds as zero-padded hh:mm:ss, for example 3725 becomes "01:02:05". Negative input
	 * keeps the placeholder.
	 */
	private String ml2String(long timestamp) {
		String playTime = "--:--:--";
		if(timestamp >= 0) {
			int hh, mm, ss;
			hh = (int)(timestamp / 3600);
			mm = (int)(timestamp - hh*3600)/60;
			ss = (int)(timestamp - hh*3600 - mm*60);
			String hh2, mm2, ss2;
			if(hh<10) hh2 = "0" + hh; else hh2 = "" + hh;
			if(mm<10) mm2 = "0" + mm; else mm2 = "" + mm;
			if(ss<10) ss2 = "0" + ss; else ss2 = "" + ss;
			playTime = hh2 + ":" + mm2 + ":" + ss2;
		}
		return playTime;
	}
	
	/**
	 * Reports a video save on its own thread, so the network call stays off the UI thread. Camera
	 * 0 reports every slot 1 to 4 whose event id is not -1.
	 */
	private void sendNotifySaveVideo() {
		if(cameraId >= 0) {
			Thread notify = new Thread(new Runnable() {
				public void run() {
					if(cameraId == 0) {
						for(int i=1;i<5;i++) {
							if(CloudSeekVideoManagerActivity.myInstant.eventFileId[i] != -1)
								FCWAPIClient.notifyServerAnEventFileSaveVideo(CloudSeekVideoManagerActivity.myInstant.eventFileId[i]);
						}
					} else {
						FCWAPIClient.notifyServerAnEventFileSaveVideo(CloudSeekVideoManagerActivity.myInstant.eventFileId[cameraId]);
					}
				}
			});
			
			notify.start();
		}
	}
	/**
	 * Same as sendNotifySaveVideo but reports a saved picture.
	 */
	private void sendNotifySavePicture() {
		if(cameraId >= 0) {
			Thread notify = new Thread(new Runnable() {
				public void run() {
					if(cameraId == 0) {
						for(int i=1;i<5;i++) {
							if(CloudSeekVideoManagerActivity.myInstant.eventFileId[i] != -1)
								FCWAPIClient.notifyServerAnEventFileSavePicture(CloudSeekVideoManagerActivity.myInstant.eventFileId[i]);
						}
					} else {
						FCWAPIClient.notifyServerAnEventFileSavePicture(CloudSeekVideoManagerActivity.myInstant.eventFileId[cameraId]);
					}
				}
			});

			notify.start();
		}
	}
}
