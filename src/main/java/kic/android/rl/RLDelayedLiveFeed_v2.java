/*
 * Buffers timestamped video frames for up to four cameras in per-camera linked lists filled by
 * AddVideoFrameElement, and plays them back on a delay on a background thread started by
 * launchLiveViewQueue. That thread advances a play clock from an origin timestamp, pops every
 * frame older than the clock, decodes the last one to a bitmap for MovieListActivity, and writes
 * frames at or before a recording deadline into per-camera temp files. Once the clock passes the
 * deadline the temp files are closed and renamed in eventDirectory, or deleted if too small, and
 * reopened when record-all is on. Adding and popping frames and the thread's file writes
 * synchronize on the instance. cleanup stops the thread before freeing the lists and files.
 */
package kic.android.rl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kic.android.replaylocker.MovieListActivity;
import kic.android.replaylocker.R;

import utility.MyUtility;

/**
 * Camera slots are indices 1 to 4; slot 0 of every five-element array is never touched by this
 * code.
 */
public class RLDelayedLiveFeed_v2
{
	/**
	 * Set by launchLiveViewQueue and cleared by stop.
	 */
	public static RLDelayedLiveFeed_v2 	myInstant;

	public  MovieListActivity	 		delegate;

	/**
	 * Options for frames that are shown: inSampleSize 4 decodes a quarter of the width and height,
	 * so a 1280x720 frame becomes 320x180 in RGB_565.
	 */
	public  BitmapFactory.Options 		opt;

	
	/**
	 * Pairs a server timestamp with the local wall-clock value it corresponds to, so server time
	 * can later be derived as serverOriginTimeStamp plus local millis elapsed since
	 * serverOriginDate; the recording deadlines are computed this way.
	 */
	public  void setServerOriginTimeStamp(long originTimeStampServer,long originNSDate)
	{						
		serverOriginDate		= originNSDate;
		serverOriginTimeStamp	= originTimeStampServer;
		
		// The play clock starts 30 s behind the server origin. For example, origin 1,000,000 gives
		// a clock at 970,000 now. The pause branch of the play loop resets it to the head frame
		// once enough is buffered.
		playOriginTimeStamp1	= serverOriginTimeStamp-30000;
		playOriginDate1			= System.currentTimeMillis();
	}
	private long					serverOriginDate;
	private long					serverOriginTimeStamp;
	

	/**
	 * Segment length in record-all mode; each segment's deadline is the previous one plus 40,000
	 * ms.
	 */
	static private final	int		RECORD_ALL_SECONDS_PER_FILE					= 40; 

	/**
	 * A temp file of 100000 bytes or fewer is deleted instead of being renamed into a saved file.
	 */
	static private final	int		MINBYTES_FILESIZE_TOKEEP						= 100000; 


	public  String		eventDirectory; 
	/**
	 * Recording deadline in stream-timestamp ms: frames with timestamp at or below it are written,
	 * and the files are finalized once the play clock passes it.
	 */
	private long		timeStampToRecordTo1;
	private boolean		RecordAllBOOL;
	/**
	 * Local millis used as the base name of one saved set, so the files of all cameras in a
	 * segment share a name such as <dateOfSet>.new and <dateOfSet>.2.
	 */
	private long		dateOfSet;


	private boolean		isRecording1;
	public  boolean		ONLY_CAMERA_ONE;
	public  boolean		isPlaying1;
	/**
	 * The play clock is playOriginTimeStamp1 plus the local millis elapsed since playOriginDate1.
	 */
	private long		playOriginDate1;
	private long		playOriginTimeStamp1;
	private long		nowTime;
	/**
	 * Timestamp of the first camera-1 frame written to the current camera-1 file; cameras 2 to 4
	 * skip older frames so their files start aligned with it. The flag below is true until that
	 * frame is written.
	 */
	private long		timestampOfFirstVideoFrameInUdpFile1;
	private Boolean		noVideoFramesInUdpFile1;


	static  final	int			LIVE_SCREEN_1				= 1;
	public  int					curScreenIndex 	= -1;

	/**
	 * Camera 1 must buffer more than this many seconds before playback starts; a timestamp jump
	 * larger than REBASE_LIVE_MS_THRESHOLD either rebases the clock or is treated as a stream
	 * break.
	 */
	static private	float					SECONDS_TO_BUFFER_BEFORE_PLAYING_LIVE	= 5;
	static private	int 					REBASE_LIVE_MS_THRESHOLD			= 5000; 
	static private final float				LIVE_RECORDING_EXTRA_SECONDS		=1.5f;

	/**
	 * One open temp file per camera while recording, null otherwise.
	 */
	private FileOutputStream[]	udpFile										= new FileOutputStream[5];


	/**
	 * Per-camera FIFO of frames, oldest at head; LLcount is its length, LLtimespan the tail minus
	 * head timestamp in ms, and LLBytes the sum of getTotalSize over it.
	 */
	public  LLvideoFrameElement_v2[]						LLvideoHead = new LLvideoFrameElement_v2[5];
	private LLvideoFrameElement_v2[]						LLvideoTail = new LLvideoFrameElement_v2[5];
	
	private int[]						LLcount 		= new int[5];
	private int[]						LLtimespan		= new int[5]; // in ms
	private int[]						LLBytes			= new int[5];

	/**
	 * Bounds-only decode options whose outWidth and outHeight keep the last frame size per camera
	 * for the diagnostics label; they are zeroed when the camera goes off air.
	 */
	private BitmapFactory.Options[]		sizeOpt			= new BitmapFactory.Options[5];
	
	/**
	 * Stop handshake: cleanup sets doStopThreads, and the play thread sets
	 * doStopThreadsDoneStopping when its loop ends.
	 */
	private boolean						doStopThreads;
	private boolean						doStopThreadsDoneStopping;

		
	public  RLDelayedLiveFeed_v2(int eCount, Activity act)
	{
		init();	
	}
	
	public  RLDelayedLiveFeed_v2(Activity act)
	{
		init();	
	}
	private void init()
	{
		if(Runtime.getRuntime().maxMemory() > 64000000) // bytes (over 64M)
		{
			SECONDS_TO_BUFFER_BEFORE_PLAYING_LIVE	= 5;
			REBASE_LIVE_MS_THRESHOLD				= 5000;
		}
		doStopThreads = false;
		doStopThreadsDoneStopping = false;
		
		opt						= new BitmapFactory.Options();
		opt.inPurgeable			= false;
		opt.inInputShareable	= true;
		opt.inSampleSize		= 4;
		opt.inDither			= true;
		opt.inPreferredConfig	= Bitmap.Config.RGB_565;

		// Slot 0 is left null; every reader uses indices 1 to 4.
		for(int i=1;i<5;i++)
		{
			sizeOpt[i] = new BitmapFactory.Options();
			sizeOpt[i].inJustDecodeBounds = true;
		}
	}
	
	/**
	 * Resets the per-camera statistics and recording state, registers this instance, and starts
	 * the play thread, which loops roughly every 10 ms until doStopThreads is set.
	 */
	public void launchLiveViewQueue()
	{
		ONLY_CAMERA_ONE			=false;
		
		myInstant				= this;
		
		isRecording1			= false;
		isPlaying1				= false;

		for(int i=1;i<5;i++)
		{
			LLcount[i]					= 0;
			LLtimespan[i]				= 0;
			LLBytes[i]					= 0;
		}
		timeStampToRecordTo1				= 0;
		RecordAllBOOL						= false;

		Thread liveQ = new Thread
		(
				new Runnable()
				{
					public void run()  
					{
						nowTime = 0;

						while(doStopThreads==false)
						{
							// For example, origin 970,000 and 2,500 ms elapsed gives a clock of
							// 972,500.
							nowTime = playOriginTimeStamp1+(System.currentTimeMillis()-playOriginDate1);

							if(isPlaying1==true) // Play
							{
								// Read once: a stream break on the network thread can null LLvideoHead[1]
								// between two reads.
								LLvideoFrameElement_v2 head1 = LLvideoHead[1];
								if(head1!=null)
								{
									// If the head frame is more than 5000 ms in the future the
									// clock jumps to it so playback does not stall: head 980,000
									// against a clock of 972,500 is a 7,500 ms gap, so the clock
									// becomes 980,000.
									if(head1.getVideoFrameDataTimestamp()>nowTime &&
											(head1.getVideoFrameDataTimestamp()-nowTime)>REBASE_LIVE_MS_THRESHOLD)
									{
										playOriginDate1			= System.currentTimeMillis();
										playOriginTimeStamp1	= head1.getVideoFrameDataTimestamp();

										nowTime = playOriginTimeStamp1+(System.currentTimeMillis()-playOriginDate1);
									}


									//----------------------------------------------
									//
									//		CAMERA1
									//
									//----------------------------------------------

									LLvideoFrameElement_v2 vidData = null;
									// Pops every frame older than the clock; each is recorded if
									// within the deadline, but only the last one popped survives
									// the loop to be displayed, and the earlier ones are deleted
									// at the top of the next pass.
									while((head1 = LLvideoHead[1])!=null && nowTime > head1.getVideoFrameDataTimestamp()) 
									{
										if(vidData!=null)vidData.delete();
										vidData = GetNextVideoFrameElementData(1);
										if(vidData!=null)
										{
											long viddataTS = vidData.getVideoFrameDataTimestamp();
											
											
											// Frames after the deadline are dropped from recording
											// but still shown.
											if (viddataTS <= timeStampToRecordTo1)
											{
												// record; under the lock, so a stream break cannot close the file
												// in between
												synchronized (RLDelayedLiveFeed_v2.this)
												{
													if(udpFile[1]!=null)
													{
														vidData.writeToFile(udpFile[1]);
													
													
														// The first frame written anchors the start of the
														// camera 2 to 4 files.
														if(noVideoFramesInUdpFile1==true)
														{
															noVideoFramesInUdpFile1=false;
															timestampOfFirstVideoFrameInUdpFile1 = viddataTS;
														}
													}
												}
											}
										}
										else
										{
											// A null pop means the list was emptied between the
											// head check and the pop, as a stream break does in
											// AddVideoFrameElement, so playback pauses and all
											// four screens show the off-air image.
											isPlaying1 = false;
										
											if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown())
												MovieListActivity.myInstant.runOnUiThread
												(
												    new Runnable() 
												    {
												        public void run() 
												        {
												        	for(int i=1;i<5;i++)
															{
																ImageView imageView = (ImageView)MovieListActivity.myInstant.DLFImage[i].getChildAt(0);
																imageView.setImageResource(R.drawable.replay_locker_off_air);
																MovieListActivity.myInstant.diagFpsBitrateLabel[i].setText("");
																
																sizeOpt[i].outHeight	= 0;
																sizeOpt[i].outWidth		= 0;
															}
												        }
												    }
												);
											
										
											break;
										}
									}
									if(vidData!=null)
									{
										boolean okScreen = false;
										
										// curScreenIndex -1 means all screens are visible;
										// otherwise camera 1 is decoded only when it is the
										// selected screen.
										if(curScreenIndex==LIVE_SCREEN_1 || curScreenIndex==-1)	okScreen = true;
										
										if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown())
										{
            	    						long vidtimestamp	 = vidData.getVideoFrameDataTimestamp();
            	    						long secondsFromGMT	= vidData.gettzSecondsFromGMT();
            	    						// Milliseconds into the UTC day become seconds plus
            	    						// the zone offset, which may fall outside one day:
            	    						// 3,600,000 ms gives 3600 s, and an offset of -18000
            	    						// gives -14400, which calPlayTime wraps to 72000,
            	    						// "8:00:00 PM".
            	    						long	vts			 = (vidtimestamp%86400000)/1000+secondsFromGMT;
            	    						String	 playTime	= calPlayTime(vts);

            	    						if(okScreen==true)
        	    							{
            	    							
												// The frame bytes are placed in the shared viddata
												// buffer, and the returned length bounds both
												// decodes below.
												int length = vidData.getDataOut(viddata);
												
												Bitmap bmp = MyUtility.loadBitmapFromByteArray(viddata, 0,length, opt);
        	    								
        	    								if(bmp!=null)
        	    								{
        	    									// Message 4001 carries the bitmap and 4000 the
        	    									// play-time text to the activity's handler; the text
        	    									// is sent even when camera 1 is not on screen.
        	    									Message mImage	= new Message();
													mImage.what		= 4001;
													mImage.obj		= bmp;
													MovieListActivity.myInstant.myUpdateUIListHandler.sendMessage(mImage);
													
													// Bounds-only decode stores the full frame size for
													// the diagnostics label.
													BitmapFactory.decodeByteArray(viddata, 0,length, sizeOpt[LIVE_SCREEN_1]);
        	    								}
        	    							}
											
            	    						
											
            	    						Message mText	= new Message();
            	    						mText.what		= 4000;
            	    						mText.obj		= playTime;
            	    						MovieListActivity.myInstant.myUpdateUIListHandler.sendMessage(mText);
												
            	    	
										}
										vidData.delete();
									}
								}
								else
								{
									
									// An empty camera-1 list while playing pauses playback and
									// shows the off-air image on all screens.
									isPlaying1 = false;
		
									if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown())
										MovieListActivity.myInstant.runOnUiThread
										(
										    new Runnable() 
										    {
										        public void run() 
										        {
										        	for(int i=1;i<5;i++)
													{
														ImageView imageView = (ImageView)MovieListActivity.myInstant.DLFImage[i].getChildAt(0);
														imageView.setImageResource(R.drawable.replay_locker_off_air);
														MovieListActivity.myInstant.diagFpsBitrateLabel[i].setText("");
														
														sizeOpt[i].outHeight	= 0;
														sizeOpt[i].outWidth		= 0;
													}
										        }
										    }
										); 
								}

								//----------------------------------------------
								//
								//		CAMERA 2,3,4
								//
								//----------------------------------------------

								DoVideo(2, true);
								// Cameras 2 to 4 follow the same clock as camera 1 and have no
								// buffering gate of their own.
								DoVideo(3, true);
								DoVideo(4, true);
						}
						else // Pause
						{
        						// Playback starts once camera 1 holds more than 5000 ms of frames;
        						// setting the clock to the head timestamp makes playback run about
        						// that far behind the newest frame.
        						if(LLtimespan[1] > ((float)1000*SECONDS_TO_BUFFER_BEFORE_PLAYING_LIVE))
							{
								playOriginDate1			= System.currentTimeMillis();
								playOriginTimeStamp1	= LLvideoHead[1].getVideoFrameDataTimestamp();

								isPlaying1 = true;

								ONLY_CAMERA_ONE = false;
							}

							//----------------------------------------------
							//
							//		CAMERA 2,3,4
							//
							//----------------------------------------------

							DoVideo(2, false);
							DoVideo(3, false);
							DoVideo(4, false);
						}

						// Cameras 2 to 4 are finalized before camera 1 because the camera-1 branch
						// below replaces dateOfSet for the next segment, and all four files of a
						// set must share the old name.
						if(nowTime > timeStampToRecordTo1)
						{
							//----------------------------------------------
							//
							//		save CAMERA  2,3,4
							//
							//----------------------------------------------
							for(int i=2;i<5;i++) 
							{
								save234Video(i);
							}
						}

						// Once the clock passes the deadline, the camera-1 temp file is closed and
						// kept as <dateOfSet>.new when large enough.
						if(nowTime > timeStampToRecordTo1 && udpFile[1]!=null) 
						{
							try 
							{
								udpFile[1].close();
								udpFile[1] = null;
								
								noVideoFramesInUdpFile1 = true;
								
								File origF = new File(eventDirectory+"/"+"temp.dat1");
								File	finalF = new File(eventDirectory+"/"+dateOfSet+".new");

								if(origF.length()>MINBYTES_FILESIZE_TOKEEP)
								{
									origF.renameTo(finalF);
									
									MovieListActivity.myInstant.alertNewFile();
									MovieListActivity.myInstant.loadNewFile(finalF.getName());									
									
									
									Log.d("DelayedLiveFeed", "vid> : save ok : "+finalF.getPath() + " exist:"+finalF.exists());
								}
								else
								{
									origF.delete();
									Log.d("DelayedLiveFeed", "vid> : save fail "+origF.exists()+" "+origF.length());
								}

								// In record-all mode a new segment starts at once; the deadline
								// moves from the previous deadline rather than from now, so
								// segments are contiguous, such as 1,040,000 to 1,080,000.
								if(RecordAllBOOL==true)
								{
									dateOfSet				= System.currentTimeMillis();
									String tempfilename		= eventDirectory+"/"+"temp.dat1";
									udpFile[1]				= new FileOutputStream(new File(tempfilename));
									noVideoFramesInUdpFile1 = true;
									
									timeStampToRecordTo1 += RECORD_ALL_SECONDS_PER_FILE*1000;
								}
								else
								{
									isRecording1 = false;

									if( MovieListActivity.myInstant!=null)
										MovieListActivity.myInstant.syncRecordButtonsToStandby();
								}
							} 
							catch (IOException e) {}

						}
						else
						{                                                                     
								// -1 means nothing is recording, so the button face is left alone.
								// With a deadline of 1,012,300 and a clock of 1,010,000 the face
								// shows 2.
								int secondsLeftToRecordINT =-1;
								
								if(udpFile[1]!=null)
								{
									float secondslefttorecordto=0;
									if(timeStampToRecordTo1>=nowTime) secondslefttorecordto = ((float)(timeStampToRecordTo1 - nowTime))/1000;
									
									secondsLeftToRecordINT = (int)secondslefttorecordto;
								}
											
								if(MovieListActivity.myInstant!=null && secondsLeftToRecordINT>=0)
									MovieListActivity.myInstant.SetRecordLiveFeedButtonFaceValue(secondsLeftToRecordINT);
						}
										
						MovieListActivity dlf = MovieListActivity.myInstant;
							
						// The button state is re-synced on every pass; record-all forces the
						// recording state even when the deadline has passed.
						if (!RecordAllBOOL)
						{
							if (dlf != null)
							{
								if (isRecording1)
								{
									dlf.syncRecordButtonsToRecording();
								}
								else
								{
									dlf.syncRecordButtonsToStandby();
								}
							}
						}
						else
						{
							isRecording1 = true;

							if (dlf != null)
							{
								dlf.syncRecordButtonsToRecording();
							}
						}
						try
						{
							// Taken under the lock so count, bytes and timespan of each camera
							// come from one consistent list state.
							synchronized (RLDelayedLiveFeed_v2.this)
							{
								// in milliseconds
								for(int i=1;i<5;i++)
								{
									if(LLtimespan[i] > 0)
									{
										int w = Math.max(sizeOpt[i].outWidth,0);
										int h = Math.max(sizeOpt[i].outHeight,0);
										
										// Bits per ms is kbps, divided by 1000 for Mbps, and FPS
										// counts count-1 intervals over the span: 500,000 bytes
										// over 2,000 ms is 2.0 mbps, and 61 frames over 2,000 ms
										// is 30 FPS.
										text[i] = String.format("%.1f mbps  %.0f FPS  %dx%d",(LLBytes[i]*8f/(LLtimespan[i]))/1000f,(1000f*(LLcount[i]-1)/(LLtimespan[i])),w,h);
									}
									else text[i] = "";
								}
							}

							// A NullPointerException here, such as when no activity instance is
							// registered, is swallowed so the loop keeps running.
							MovieListActivity.myInstant.runOnUiThread(new Runnable()
							{
								public void run()
								{
									if(MovieListActivity.myInstant!=null)
									{
										for(int i=1;i<5;i++)
											MovieListActivity.myInstant.diagFpsBitrateLabel[i].setText(text[i]);	
									}
								}
							});
									
						}
						catch(NullPointerException npe)
						{
						    	
						}
							
						try 
						{
							Thread.sleep(10);   
						} 
						catch(InterruptedException e){}
						
						
					} // while
						
					// Lets cleanup return from its wait.
					doStopThreadsDoneStopping = true;
				}
		});
		liveQ.start();
	}
	
	
	
	//-----------------------------------------------------------------------------------------------------
	//                     
	// 															DoVideo
	//
	//-----------------------------------------------------------------------------------------------------                 
	private byte[]  viddata = new byte[95700];
	/**
	 * Label texts are filled under the lock on the play thread and read on the UI thread.
	 */
	private String[] text						= new String[5];
	
	/**
	 * Drains one of cameras 2 to 4 like camera 1, recording only frames not older than the first
	 * camera-1 frame in the current file. When isDisplay is false the frame is still decoded into
	 * uiBmp but not posted to the screen.
	 */
	private void DoVideo(int index, boolean isDisplay)
	{
		if(LLvideoHead[index]!=null)
		{
			LLvideoFrameElement_v2 vidData = null;
			while(LLvideoHead[index]!=null && nowTime > LLvideoHead[index].getVideoFrameDataTimestamp()) 
			{
				if(vidData!=null)vidData.delete();
				vidData = GetNextVideoFrameElementData(index);
				if(vidData!=null)
				{
					long viddataTS = vidData.getVideoFrameDataTimestamp();

					if (viddataTS <= timeStampToRecordTo1)
					{
						// record
						synchronized (this)
						{
							// Frames before the camera-1 anchor are skipped so every file in a set
							// starts at the same moment.
							if(udpFile[index]!=null && viddataTS>=timestampOfFirstVideoFrameInUdpFile1)
							{
								vidData.writeToFile(udpFile[index]);
							}
						}
					}
				}
				else
				{
					
					// A null pop shows the off-air image for this camera and clears its stored
					// size.
					if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown())
					{
						MovieListActivity.myInstant.runOnUiThread(new DisplayBmpThread(index,true)); 
						sizeOpt[index].outHeight	= 0;
						sizeOpt[index].outWidth		= 0;
					}
					

					break;
				}
			}
			if(vidData!=null)
			{
				boolean okScreen = false;
			
				if(curScreenIndex==-1 || curScreenIndex==index)	okScreen = true;
				
				if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown() && okScreen==true)
				{
					int length = vidData.getDataOut(viddata);
					uiBmp[index] = MyUtility.loadBitmapFromByteArray(viddata, 0,length, opt);
					if(isDisplay==true)
					{
						if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown() && uiBmp[index]!=null)
						{
							BitmapFactory.decodeByteArray(viddata, 0,length, sizeOpt[index]);
							MovieListActivity.myInstant.runOnUiThread(new DisplayBmpThread(index,false));
						}
					}
					
				}
				vidData.delete();
			}
			
			// save files at recording time
			if(nowTime > timeStampToRecordTo1 && udpFile[index]!=null) 
				save234Video(index);
		}
	}
	/**
	 * Latest decoded bitmap per camera, read on the UI thread by DisplayBmpThread.
	 */
	private Bitmap[]					uiBmp					= new Bitmap[5];
	
	/**
	 * Closes a camera 2 to 4 temp file and renames it to <dateOfSet>.<index> if larger than 100000
	 * bytes, else deletes it; in record-all mode it reopens the temp file for the next segment. It
	 * must run before dateOfSet changes, or the file gets the next segment's name.
	 */
	private void save234Video(int index)
	{
		try
		{
			FileOutputStream udpfile =udpFile[index];
			if(udpfile!=null)
			{
				udpFile[index].close();
				udpFile[index] = null;
			
				File		origF		= new File(eventDirectory+"/"+"temp.dat"+index);
				File		finalF		= new File(eventDirectory+"/"+dateOfSet+"."+index);

				if(origF.length()>MINBYTES_FILESIZE_TOKEEP)
				{
					origF.renameTo(finalF);
					
					if (MovieListActivity.myInstant!=null) MovieListActivity.myInstant.refresh4ScrIcon(finalF.getPath());
					Log.d("DelayedLiveFeed", index+"vid> : save ok : "+finalF.getPath() + " exist:"+finalF.exists());
				}
				else
				{
					origF.delete();
					Log.d("DelayedLiveFeed", index+"vid> : save fail "+origF.exists()+" "+origF.length());
				}

				if(RecordAllBOOL==true)
				{
					String tempfilename = eventDirectory+"/"+"temp.dat"+index;
					udpFile[index] = new FileOutputStream(new File(tempfilename));
				}
			}
		}
		catch (IOException e) 
		{
		
		}
	}
	



	/**
	 * Blocks until the play thread has exited, then unregisters the instance.
	 */
	public  void stop()
	{
		cleanup();

		myInstant=null;
	}

	/**
	 * Turns seconds since midnight into 12-hour "h:mm:ss AM" text, wrapping at most one day either
	 * way: 45296 gives "12:34:56 PM" and 0 gives "12:00:00 AM".
	 */
	private String calPlayTime(long vts) {
		String str;
		String mm2,ss2;
		int hh,mm,ss;
		if (vts>=86400)
			vts -= 86400;

		long vidtimestamp = vts<0 ? vts+86400 : vts;

		hh = (int)(vidtimestamp/3600);
		vidtimestamp -= hh*3600;
		mm = (int)(vidtimestamp/60);
		ss = (int)(vidtimestamp-mm*60);
		if (hh>12) {hh-=12;str=" PM";}
		else if (hh==12){str=" PM";}
		else if (hh==0){hh+=12;str=" AM";}
		else str=" AM";
		if (mm<10) mm2="0"+mm;
		else mm2=""+mm;
		if (ss<10) ss2="0"+ss;
		else ss2=""+ss;
		return hh+":"+mm2+":"+ss2+str;
	}

	/**
	 * Switching on sets the deadline to current server time plus 40 s. Open camera files are
	 * kept. Switching off closes nothing: the current segment runs to its deadline, after which
	 * recording stops.
	 */
	public void RecordAllSwitchChanged(boolean isOn)
	{
		RecordAllBOOL = isOn;

		if(RecordAllBOOL)
		{

			// Server time now, derived from the origin pair: origin 1,000,000 with 10,000 ms
			// elapsed gives 1,010,000, and the deadline becomes 1,050,000. Since the play clock
			// lags server time, buffered frames up to that point are still recorded.
			timeStampToRecordTo1 = serverOriginTimeStamp+(System.currentTimeMillis()-serverOriginDate);

			timeStampToRecordTo1 += RECORD_ALL_SECONDS_PER_FILE*1000;

			isRecording1 = true;
			
			try
			{
				// An already open camera-1 file keeps its dateOfSet and anchor, so switching on
				// mid-recording extends the current set.
				if(udpFile[1]==null)
				{
					dateOfSet = System.currentTimeMillis();

					String tempfilename = eventDirectory+"/"+"temp.dat1";
					udpFile[1] = new FileOutputStream(new File(tempfilename));

					noVideoFramesInUdpFile1= true;
					
					Log.d("DelayedLiveFeed", "start record: switch change");
				}
				
				for(int i=2;i<5;i++)
				{
					String tempfilename = eventDirectory+"/"+"temp.dat"+i;
					if(udpFile[i]==null) udpFile[i] = new FileOutputStream(new File(tempfilename));
				}

			} 
			catch (IOException e) 
			{

			}
		}                         
	}                         
	/**
	 * Records until current server time plus 1.5 s. Each call moves the deadline. Open camera
	 * files continue.
	 */
	public void recordClicked() {
		// Each click moves the deadline to server time now plus 1.5 s, so repeated clicks extend
		// one recording and the same temp files keep filling.
		timeStampToRecordTo1 = serverOriginTimeStamp+(System.currentTimeMillis()-serverOriginDate);
		timeStampToRecordTo1 += LIVE_RECORDING_EXTRA_SECONDS*1000;

		isRecording1 = true;
		      
		try
		{                         
			if(udpFile[1]==null)
			{                         
				dateOfSet = System.currentTimeMillis();
				String tempfilename = eventDirectory+"/"+"temp.dat1";
				udpFile[1] = new FileOutputStream(new File(tempfilename));
				noVideoFramesInUdpFile1= true;
			}                         
			                         
			for(int i=2;i<5;i++)
			{                         
				String tempfilename = eventDirectory+"/"+"temp.dat"+i;
				if(udpFile[i]==null) udpFile[i] = new FileOutputStream(new File(tempfilename));
			}                         
		}                         
		catch (IOException e)
		{       
       	                      
		}
	}




	// ----------------------------------------------------------------------------------- Linked List for Videodata
	// ----------------------------------------------------------------------------------- AddVideoFrameElement
	// ----------------------------------------------------------------------------------- GetNextVideoFrameElementData
	// ----------------------------------------------------------------------------------- checkSize
	// ----------------------------------------------------------------------------------- cleanup
	//
	// 															AddVideoFrameElement
	//
	//-----------------------------------------------------------------------------------------------------    
	public synchronized void AddVideoFrameElement(LLvideoFrameElement_v2 mesData, byte camnum)
	{
		// The list takes over each stored frame; frames not newer than the tail are deleted here,
		// so a caller must not use a frame after passing it. Camera numbers outside 1 to 4 are
		// neither stored nor deleted.
		if(mesData!=null)
		{
			if(camnum==1)
			{
				if(LLvideoHead[1]==null)
				{
					LLvideoHead[1] = mesData;
					LLvideoTail[1] = mesData;
					LLcount[1] = 1;

					LLtimespan[1] = 0; 

					LLBytes[1] = mesData.getTotalSize();
				}
				else
				{
					if(mesData.getVideoFrameDataTimestamp() > LLvideoTail[1].getVideoFrameDataTimestamp()) 
					{
						// A jump over 5000 ms while less than 5 s is buffered counts as a stream
						// break: tail 500,000, new frame 507,000 and span 3,000 resets; with a
						// span of 6,000 the frame is appended and the clock rebase in the play
						// loop handles the gap.
						if((mesData.getVideoFrameDataTimestamp()-LLvideoTail[1].getVideoFrameDataTimestamp())>REBASE_LIVE_MS_THRESHOLD
								&& LLtimespan[1] < ((float)(1000)*SECONDS_TO_BUFFER_BEFORE_PLAYING_LIVE))
						{
							isPlaying1 = false;

							if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown())
								MovieListActivity.myInstant.runOnUiThread
								(
								    new Runnable() 
								    {
								        public void run() 
								        {
								        	for(int i=1;i<5;i++)
											{
												ImageView imageView = (ImageView)MovieListActivity.myInstant.DLFImage[i].getChildAt(0);
												imageView.setImageResource(R.drawable.replay_locker_off_air);
												MovieListActivity.myInstant.diagFpsBitrateLabel[i].setText("");
												
												sizeOpt[i].outHeight	= 0;
												sizeOpt[i].outWidth		= 0;
											}
								        }
								    }
								); // icon back to default	

							// Frees every buffered camera-1 frame.
							if(LLvideoHead[1]!=null)
							{
								while(LLvideoHead[1].next!=null)
								{
									LLvideoFrameElement_v2 tmp = LLvideoHead[1];
									LLvideoHead[1] = LLvideoHead[1].next;
									tmp.delete();
								}
								LLvideoHead[1].delete();
								LLvideoHead[1] = null;
							}


							// Finalizes open files from camera 4 down to 1, camera 1 with the .new
							// extension. When no activity instance is registered the file is
							// closed but neither renamed nor deleted.
							for(int i=4;i>=1;i--)
							{
								String ext;
								if(i==1) ext=".new";
								else ext="."+i;

								try 
								{
									if(udpFile[i]!=null)
									{
										udpFile[i].close();
										udpFile[i] = null;

										
										if(i==1)noVideoFramesInUdpFile1=true;
										
										if( MovieListActivity.myInstant!=null)
										{
											File origF = new File(eventDirectory+"/"+"temp.dat"+i);

											if(origF.length()>MINBYTES_FILESIZE_TOKEEP)
											{
												File finalF = new File(eventDirectory+"/"+dateOfSet+ext);
												origF.renameTo(finalF);
												
												
												if(i==LIVE_SCREEN_1)
												{
													MovieListActivity.myInstant.alertNewFile();
													MovieListActivity.myInstant.loadNewFile(finalF.getName());
												}
												else MovieListActivity.myInstant.refresh4ScrIcon(finalF.getPath());
																		
												Log.d("DelayedLiveFeed", "saveFile: save ok "+i);
											}
											else 
											{
												origF.delete();
												Log.d("DelayedLiveFeed", "saveFile: save fail "+i);
											}
										}

									}
								} 
								catch (IOException e) 
								{
								}
							}

							// Record-all restarts all four temp files under a new dateOfSet, with
							// the deadline taken from the play clock rather than from server time.
							if(RecordAllBOOL==true)
							{	
								try 
								{
									dateOfSet					= System.currentTimeMillis();
									for(int i=1;i<5;i++)
									{
										String tempfilename = eventDirectory+"/"+"temp.dat"+i;
										udpFile[i] = new FileOutputStream(new File(tempfilename));

										noVideoFramesInUdpFile1= true;
									}

									timeStampToRecordTo1 = nowTime;
									timeStampToRecordTo1 += RECORD_ALL_SECONDS_PER_FILE*1000;

									isRecording1 = true;
									
									
									if( MovieListActivity.myInstant!=null)
										MovieListActivity.myInstant.syncRecordButtonsToRecordAllState();
									


								} 
								catch (FileNotFoundException e) 
								{
									e.printStackTrace();
								}


							}                         
							else
							{

								isRecording1 = false;
								if( MovieListActivity.myInstant!=null)
									MovieListActivity.myInstant.syncRecordButtonsToStandby();
							}


							// The frame that revealed the break starts the new list, with count 1
							// and span 0.
							LLvideoHead[1] = mesData;
							LLvideoTail[1] = mesData;
							LLcount[1] = 1;

							LLtimespan[1] = 0; 

							LLBytes[1] = mesData.getTotalSize();


						}
						else
						{
							LLvideoTail[1].next = mesData;
							LLvideoTail[1] = mesData;
							LLcount[1]++;




							// Span from head to new tail: head 500,000 and new frame 502,000 give
							// 2,000 ms.
							LLtimespan[1] = (int)(mesData.getVideoFrameDataTimestamp()-LLvideoHead[1].getVideoFrameDataTimestamp());

							LLBytes[1] += mesData.getTotalSize();


						}
					}
					else
					{
						mesData.delete();
					}
				}
			}
			else if(camnum>1 && camnum<5)
			{
				// Cameras 2 to 4 have no break detection; a jump just extends the span.
				if(LLvideoHead[camnum]==null)
				{
					LLvideoHead[camnum] = mesData;
					LLvideoTail[camnum] = mesData;
					LLcount[camnum] = 1;

					LLtimespan[camnum] = 0;

					LLBytes[camnum] = mesData.getTotalSize();


				}
				else
				{
					if(mesData.getVideoFrameDataTimestamp() > LLvideoTail[camnum].getVideoFrameDataTimestamp()) 
					{
						LLvideoTail[camnum].next = mesData;
						LLvideoTail[camnum] = mesData;
						LLcount[camnum]++;


						LLtimespan[camnum] = (int)(mesData.getVideoFrameDataTimestamp()-LLvideoHead[camnum].getVideoFrameDataTimestamp());

						LLBytes[camnum] += mesData.getTotalSize();

					}
					else
					{
						mesData.delete();
					}

				}
			}

		}
	}

	//-----------------------------------------------------------------------------------------------------                 
	//                     
	// 															GetNextVideoFrameElementData
	//
	//-----------------------------------------------------------------------------------------------------                 
	public synchronized LLvideoFrameElement_v2 GetNextVideoFrameElementData(int index) 
	{
		// Removes the head and returns it, or null when the list is empty; the caller owns the
		// returned frame and must delete it. Count 3 becomes 2 and the span is recomputed from the
		// new head, so LLtimespan stays tail minus head.
		LLvideoFrameElement_v2 tmp 	= null;
		if(LLvideoHead[index] != null)
		{
			int retlength = LLvideoHead[index].getTotalSize();

			LLcount[index]--;   

			LLBytes[index] -= retlength;


			tmp = LLvideoHead[index];

			if(LLcount[index]>0)
			{
				LLvideoHead[index] = LLvideoHead[index].next;

				LLtimespan[index] = (int)(LLvideoTail[index].getVideoFrameDataTimestamp()-LLvideoHead[index].getVideoFrameDataTimestamp());
			}
			else
			{
				LLvideoHead[index] = null;
				LLvideoTail[index] = null;
				LLcount[index] = 0;
				LLtimespan[index] = 0;

				LLBytes[index] = 0;
			}
		}

		return	tmp;
	}
	//-----------------------------------------------------------------------------------------------------                 
	//                     
	// 															cleanup
	//
	//-----------------------------------------------------------------------------------------------------                 
	public void cleanup()
	{

			// Busy-waits in 100 ms steps for the play thread to finish, so it may only be called
			// after launchLiveViewQueue has started that thread; doStopThreads stays set, so a
			// later launch on this instance would exit its loop at once.
			doStopThreads = true;

			while (doStopThreadsDoneStopping!=true)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}

			for(int i=1;i<5;i++)
			{
	
				if(LLvideoHead[i] != null)
				{
					while(LLvideoHead[i].next != null)
					{
						LLvideoFrameElement_v2 tmp = LLvideoHead[i];
						LLvideoHead[i] = LLvideoHead[i].next;
						tmp.delete();
					}
					LLvideoHead[i].delete();
				}
				LLvideoHead[i] = null;
				LLvideoTail[i] = null;
				LLcount[i]		= 0;
				LLtimespan[i]	= 0;

				LLBytes[i]		= 0;
				
				sizeOpt[i].outHeight	= 0;
				sizeOpt[i].outWidth		= 0;

				if(i==1) noVideoFramesInUdpFile1					= true;
			}

			// Open recordings are closed but left as temp files; a null entry throws inside the
			// try and is ignored.
			for(int i=1;i<5;i++)
			{
				try
				{
					udpFile[i].close();
				}
				catch(Exception e){}	
				udpFile[i] = null;
			}

			System.gc();
		
	}                         


	//-----------------------------------------------------------------------------------------------------                 
	//                     
	// 															checkSize
	//
	//-----------------------------------------------------------------------------------------------------
	public int checkSize(LLvideoFrameElement_v2 list)
	{
		// Counts nodes from the given element to the end of its chain; null gives 0.
		int retval = 0;
		LLvideoFrameElement_v2 tmp= list;

		while(tmp != null)
		{
			tmp = tmp.next;
			retval++;
		}

		return retval;            
	}                         
	
	/**
	 * Posted to the UI thread, it posts once more. isDefault shows the off-air image and clears the
	 * camera's label; otherwise it shows uiBmp[index].
	 */
	private class DisplayBmpThread implements Runnable
	{
		private int index;
		private boolean isDefault;

		
		public DisplayBmpThread(int i, boolean de) 
		{
			index = i;
			isDefault=de;
		}
		
		public void run() 
		{ 
			// The nested post runs on the UI thread and checks visibility again, and uiBmp[index]
			// is read when it runs, so it shows whatever bitmap is current then.
			if(MovieListActivity.myInstant!=null && MovieListActivity.myInstant.DelayedLiveFeedView.isShown()) MovieListActivity.myInstant.runOnUiThread
			(
			    new Runnable() 
			    {
			        public void run() 
			        {
			        	if(isDefault)
			        	{
			        		ImageView imageView = (ImageView)MovieListActivity.myInstant.DLFImage[index].getChildAt(0);
							imageView.setImageResource(R.drawable.replay_locker_off_air);
							MovieListActivity.myInstant.diagFpsBitrateLabel[index].setText("");
			        	}
			        	else ((ImageView)MovieListActivity.myInstant.DLFImage[index].getChildAt(0)).setImageBitmap(uiBmp[index]);
			        }
			    }
			);
		}

	}	

}
