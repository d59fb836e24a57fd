/*
 * Receives video and event information over Wi‑Fi multicast and turns it into per-camera video
 * files, or into a delayed live feed in continuous mode. start() resets state, builds the shared
 * StreamPacketWindow and starts three threads: a sync thread, a video thread and a UDP-status
 * thread. The sync thread parses key:value event datagrams to choose the event directory, the
 * sports mode and PIN prompting. The multicast thread is started from validPinInput. It fills the
 * window from whichever video socket delivers first. The video thread drains the window into
 * per-stream queues, measures loss and bitrate, and hands complete frames to the feed or to
 * RLVideoFile. All loops poll doStopThread, which stopRunning sets.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kic.android.rl.LLvideoFrameElement_v2;
import kic.android.rl.RLConst;
import kic.android.rl.RLDelayedLiveFeed_v2;
import kic.android.rl.RLMemoryManager;
import kic.android.rl.RLMessage;
import kic.android.rl.RLProtocol;
import kic.android.rl.RLVideoData_v2;
import kic.android.rl.RLVideoFile;
import kic.android.rl.RLVideoQueue_v2;
import kic.android.rl.StreamPacketWindow;

import utility.MyLog;
import utility.MyUtility;

public class SpectatorController
{
	/**
	 * Smooths the received-percent readings. A reading at or above KEYVALUE passes through and
	 * becomes the last good value. Lower readings are held in groups of NUMOFDATA, and only a full
	 * group is reported, as its average; until then the last good value is repeated.
	 */
	private class FakeLowPercent
	{
		public static final int KEYVALUE = 70;
		public static final int NUMOFDATA = 3;

		public int count;
		public float[] data = new float[NUMOFDATA];
		private float okValue;

		public FakeLowPercent()
		{
			reset();
		}

		/**
		 * Zeroes the samples only when some were collected, then restarts the group count.
		 */
		private void reset()
		{
			if (count != 0) {
				for (int i = 0; i < NUMOFDATA; i++) {
					data[i] = 0;
				}
			}
			count = 0;
		}

		/**
		 * Example with okValue 90: readings 60, 50 and 40 return 90, 90 and then their average 50,
		 * and the group starts over. A later reading of 85 returns 85 and discards any partial
		 * group.
		 */
		public float cal(float value)
		{
			float retval = okValue;
			if (value < KEYVALUE) {
				data[count] = value;
				count++;
				if (count == NUMOFDATA) {
					float total = 0;
					for (float v : data)
						total += v;
					retval = total / NUMOFDATA;
					count = 0;
				}
			}
			else {
				okValue = value;
				retval = value;
				reset();		// reset anyway
			}
			return retval;
		}
	}

	/**
	 * Parses "key:value" strings into a map. An entry without a colon maps its key to "", and text
	 * after a second colon is dropped because only parts[1] is kept. A repeated key keeps its last
	 * value. A string that splits to an empty array, such as ":", throws on parts[0] and is
	 * skipped by the catch.
	 */
	public static class MyInfoStringList
	{
		private Map<String, String>	list = new HashMap<String, String>();

		public void clear() {
			list.clear();
		}

		public void set(String[] arr) {
			for (int i = 0; i < arr.length; i++) {
				try {
					String[] parts = arr[i].split(":");
					if (parts.length == 1) {
						list.put(parts[0], "");
					} else {
						list.put(parts[0], parts[1]);
					}
				} catch (IndexOutOfBoundsException e) {
					// SKIP
				}
			}
		}

		/**
		 * Returns null for a key that is absent, and callers test for that.
		 */
		public String get(String key) {
			return list.get(key);
		}
	}

	/**
	 * Picks the video socket that delivers first and then feeds packetWindow from it. After four
	 * seconds of silence it flushes the window, sets flushed for the video thread and goes back to
	 * probing both sockets.
	 */
	private class RLMulticastThread implements Runnable
	{
		@Override
		public void run()
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			// Starting the timer at the current time makes the four-second silence limit count
			// from thread start.
			long lastReceivedVideo = System.currentTimeMillis();
			try
			{
				// Connect failures are ignored here. A SocketException while probing calls the
				// connect method again for that socket.
				myVideoConnect1();
			}
			catch (Exception e)
			{
			}
			try
			{
				myVideoConnect2();
			}
			catch (Exception e)
			{
			}
			
			while (doStopThread == false)
			{
				// A value of -1 means no source socket is chosen yet, so both sockets are probed
				// with short timeouts.
				if(lastVideoSocket == -1)
				{
					try {
						// The 10 ms timeout keeps a probe of an idle socket short, so the other
						// socket is reached quickly.
						videoSocket1.setSoTimeout(10);
						if (packetWindow.receiveFrom(videoSocket1) > 0) {
							lastVideoSocket = 1;
						}
					} catch (SocketException e) {
						try {
							myVideoConnect1();
						} catch (Exception e2) {
							// SKIP
						}
						e.printStackTrace();
					}
					
					try {
						videoSocket2.setSoTimeout(10);
						if (packetWindow.receiveFrom(videoSocket2) > 0) {
							lastVideoSocket = 2;
						}
					} catch (SocketException e) {
						try {
							myVideoConnect2();
						} catch (Exception e2) {
							// SKIP
						}
						e.printStackTrace();
					}
					
					// When both sockets delivered in the same pass, lastVideoSocket ends at 2, so
					// the second socket is used.
					if(lastVideoSocket==1)
					{
						videoSocket = videoSocket1;
					}
					else if(lastVideoSocket==2)
					{
						videoSocket = videoSocket2;
					}
					
					// Neither socket has delivered, so the thread waits 500 ms and probes again.
					if(videoSocket==null)
					{
						try{Thread.sleep(500);}catch(InterruptedException e){}
						continue;
					}
					
					try {
						// Once a source is chosen, the longer one-second timeout lets receiveFrom
						// block while waiting for data.
						videoSocket.setSoTimeout(1000);
						Log.d("Spectator", "reconnect . . . " + videoSocket.getReceiveBufferSize() + " , " + videoSocket.getSendBufferSize());
					} catch (SocketException e) {
						Log.d("Spectator", "what the heck error");
					}
				}
				
				// A positive byte count refreshes both the local timer and updatedTime.
				// UpdateUdpThread reads updatedTime to decide when to show the waiting state.
				int bytesreceived = packetWindow.receiveFrom(videoSocket);
				if(bytesreceived>0)
				{
					lastReceivedVideo = updatedTime = System.currentTimeMillis();
				}
				
				// Every empty or failed receive is reported to the window through receiveTimedOut.
				if(lastReceivedVideo==-1||bytesreceived<=0)
				{
					packetWindow.receiveTimedOut();
				}
				
				if(bytesreceived==-1)
				{
					try{Thread.sleep(5);}catch(InterruptedException e){}
				}
				
				long curTime = System.currentTimeMillis();
				// More than 4000 ms without data counts as the stream ending. flushed makes the
				// video thread clear its queues and finalize the current set, and clearing the
				// socket fields restarts probing.
				if(curTime-lastReceivedVideo>4000)
				{
					packetWindow.clearBuf();
					flushed = true;
					lastVideoSocket = -1;
					videoSocket = null;
				}
				
				try
				{
					Thread.sleep(0, 30);
				}
				catch (InterruptedException e)
				{
				}
			}

			// Closing each socket releases the group membership; a socket that was never opened
			// throws NullPointerException, which is ignored.
			if (doStopThread)
			{
				try
				{
					videoSocket1.close();
				}
				catch (NullPointerException e2)
				{
				}
				try
				{
					videoSocket2.close();
				}
				catch (NullPointerException e)
				{
				}
			}
			else
			{
				multicastThread = new Thread(new RLMulticastThread());
				multicastThread.setName("[RL] Receiving Multicast Thread");
				multicastThread.start();
			}
		}
	}

	/**
	 * Runs after a camera-1 file is published. It spins until the list is no longer loading and
	 * mlac exists, loads the new file, then either alerts the visible list or posts a new-video
	 * message.
	 */
	private class ReceiveVideoOne implements Runnable
	{
		private String	fileName;
		public ReceiveVideoOne(String name) {
			fileName = name;
		}
		
		@Override
		public void run()
		{
			// wait video list refresh
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// SKIP
			}
			while (loading);		// wait list loading here
			
			// wait movie list ui create
			while (mlac == null);
			
			mlac.loadNewFile(fileName);
			if (mlac != null)
			{
				if (mlac.isDisplay)
				{
					mlac.alertNewFile();
				}
				else
				{
					// wait video list refresh
					while (loading);		// wait list loading here
					RLMessage.send_mbpsinfo(RLMessage.MSG_NEW_VIDEO);
				}
			}
		}
	}

	/**
	 * Moves packets from packetWindow into per-stream queues and assembles frames. The inner loop
	 * drains the window until nextPacket returns nothing. The outer pass then pops every complete
	 * frame out of queues 1 to 4 before reading more packets.
	 */
	private class RLVideoThread implements Runnable
	{
		@Override
		public void run()
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			RLVideoData_v2 videoFrame_v2 = new RLVideoData_v2();
			// Index 0 is never filled, so stream ids 1 to 4 index the array directly.
			for (int i = 1; i < 5; i++)
			{
				videoData_v2[i] = new RLVideoQueue_v2();
			}
			

			int lastIndex = 0;
			int lastReport = 0;
			boolean firstPacket = true;
			int nmissed = 0;
			float thisPercentReceived;
			float okPercent = 0;
			// Sized to the largest protocol packet, so any packet from the window fits.
			byte[] data = new byte[RLProtocol.KIC_PLAYER_MAX_PACKET_SIZE];
			
			FakeLowPercent fakePercent = new FakeLowPercent();
			
			RLProtocol.KICPlayerHeader header = new RLProtocol.KICPlayerHeader(
					null);
			RLProtocol.KICPlayerVideoPacket videoPkt = new RLProtocol.KICPlayerVideoPacket();

			timeOfLastUdpBitrateMeasurement = System.currentTimeMillis();

			while (doStopThread == false)
			{
				// loop until explicitly told to stop
				while (doStopThread == false)
				{
					int dataLength = packetWindow.nextPacket(data);

					if (dataLength > 0)
					{
						// Packets are counted and processed only after the sync thread has set up
						// an event directory. Until then they are read from the window and
						// discarded.
						if (eventDirectorySet)
						{
							numberUdpBytesReceived += dataLength;

							header.init(data);

							int pindex = header.p_index;
							if ((header.p_type & 0x80) == 0) // retransmitted packets are not counted
							{
								if (firstPacket == false)
								{
									// Packet indices are 24-bit and wrap. Adding 0x1000000 and
									// masking keeps the gap positive. For example, lastIndex
									// 0xFFFFFE and pindex 1 give (1 + 0x1000000 - 0xFFFFFE - 1) &
									// 0xFFFFFF = 2, so two packets were missed; consecutive
									// indices give 0.
									long delta = (pindex + 0x1000000 - lastIndex - 1) & 0xFFffFF;
									nmissed += delta;
								}
								else
								{
									lastReport = pindex;
								}

								firstPacket = false;

								// Reports once at least 100 indices have passed since the last
								// report. For example, lastReport 1000, pindex 1100 and 5 missed
								// give totalDiff 100, totalReceived 95, 95 percent, and
								// u8_percentReceived 95*255/100 = 242.
								if (pindex - lastReport >= 100)
								{
									int totalDiff = (pindex + 0x1000000 - lastReport) & 0xFFffFF;
									int totalReceived = totalDiff - nmissed;
									nmissed = 0;
									thisPercentReceived = (float) (totalReceived * 100.0 / totalDiff);

									packetWindow.u8_percentReceived = (short) (totalReceived
											* 255 / totalDiff);
									
									// A result outside 0 to 100, which happens when nmissed
									// exceeds the span, keeps the previous okPercent instead.
									if (thisPercentReceived >= 0 && thisPercentReceived <= 100) {
										okPercent = thisPercentReceived;
									}
									
									okPercent = fakePercent.cal(okPercent);

									long timeNow = System.currentTimeMillis();
									int deltaTime = (int) (timeNow
											- timeOfLastUdpBitrateMeasurement);
									// Bitrate is measured only at a report point and only after
									// more than a second has passed. Bytes*8/ms/1000 gives Mbps:
									// for example, 250000 bytes in 1000 ms is 2.0 Mbps, stored in
									// u16_bitrate as 2048.
									if (deltaTime > 1000)
									{
										long UDPbytesUsed = numberUdpBytesUsed;
										int UDPbytes = numberUdpBytesReceived;
										numberUdpBytesUsed = 0;
										numberUdpBytesReceived = 0;
										timeOfLastUdpBitrateMeasurement = timeNow;
										float UdpUsedMbps = (UDPbytesUsed * 8.0f) / deltaTime / 1000.0f;
										float UdpMbps = (float) ((UDPbytes * 8.0f) / deltaTime / 1000.0);
										
										setUseUdpBitrate(UdpUsedMbps);
										setUdpBitrate(UdpMbps);
										// Passes the running count of frames written.
										// setDiagFramesWritten compares it with the previous
										// measurement to decide isReceivingHighlight.
										setDiagFramesWritten(diagFramesWritten);
										
										packetWindow.u16_bitrate = (int) (UdpMbps * 1024.0);
									}

									updateUdpPercentOnscreen(okPercent);
									lastReport = pindex;
								}
								else if (pindex < lastReport)
								{					// we crossed zero
									lastReport = pindex;
								}

								lastIndex = pindex;
							}

							// Type 4 carries video and type 6 carries set information; other types
							// are only printed.
							switch (header.p_type)
							{

								case 4: // video packet

									// For diagnostics, UDPDIAG_array marks which fragments of the
									// frame with the current timestamp have arrived. A frame
									// counts as complete when fragments 0 to v_frame_total-1 are
									// all marked.
									if (RLConst.LOG_UDP_DATA)
									{
										videoPkt.fill(data, dataLength);

										// UDP Diagnostic
										String udpDiagStr = String.format("%d,%d,%d,%d,%d", 0,
												pindex, videoPkt.v_timestamp,
												videoPkt.v_frame_index,
												videoPkt.v_frame_total);
										if (videoPkt.v_timestamp == UDPDIAG_currTime)
										{
											UDPDIAG_array[videoPkt.v_frame_index] = true;
											// AllThere ?
											boolean isFrameAllThere = true;
											for (int i = 0; i < UDPDIAG_numPackets; i++)
											{
												if (UDPDIAG_array[i] == false)
												{
													isFrameAllThere = false;
													break;
												}
											}
											UDPDIAG_frameCompleted = isFrameAllThere;
										}
										else
										{
											// NEW FRAME
											if (UDPDIAG_frameCompleted == false)
											{
												udpDiagStr += ",LAST_FRAME_LOST...";
											}
											UDPDIAG_currTime = videoPkt.v_timestamp;
											UDPDIAG_frameCompleted = false;
											UDPDIAG_numPackets = videoPkt.v_frame_total;
											for (int i = 0; i < UDPDIAG_numPackets; i++)
											{
												UDPDIAG_array[i] = false;
											}
											UDPDIAG_array[videoPkt.v_frame_index] = true;

											// A frame of one fragment is complete as soon as it
											// arrives.
											if (videoPkt.v_frame_total == 1)
											{
												UDPDIAG_frameCompleted = true;
											}
										}
										if (UDPDIAG_frameCompleted)
										{
											udpDiagStr += ",FRAME_COMPLETE";
										}
										udpLog.packWrite(udpDiagStr);
									}

									// separate video packets by streamid
									try
									{
										// put data into video data frame

										if (CONTINUOUS_SPORTS_MODE)
										{
											tmpVideoPkt.fill(data, dataLength);
											// In continuous mode the low six bits of the stream id
											// pick the queue. Camera 1 is always queued; cameras 2
											// to 4 are queued only while the live feed is not
											// limited to camera one.
											int streamId = tmpVideoPkt.v_streamId & 0x3f;
											if (streamId == 1 || (streamId > 1 && !RLDelayedLiveFeed_v2.myInstant.ONLY_CAMERA_ONE))
											{
												try {
													videoData_v2[streamId].addPacket(data, dataLength);
												} catch (NullPointerException e) {
													if (solveOutOfMemory(CONTINUOUS_SPORTS_MODE)) {
														videoData_v2[streamId].addPacket(data, dataLength);
													}
												}
											}


											// drop buffered frames of the other cameras older than this timestamp
											if (tmpVideoPkt.v_streamId == 0xc1)
											{
												long timestamp = tmpVideoPkt.v_timestamp;
												for (int i = 2; i < 5; i++)
												{
													// Queues 2 to 4 drop frames more than 200 timestamp
													// units older than this camera-1 packet, which keeps
													// the other cameras near camera 1.
													videoData_v2[i].clearBufBefore(timestamp - 200);
												}
											}
										}
										else
										{
											try {
												// Outside continuous mode every video packet goes to
												// queue 1, whatever its stream id.
												videoData_v2[1].addPacket(data, dataLength);
											} catch (NullPointerException e) {
												if (solveOutOfMemory(CONTINUOUS_SPORTS_MODE)) {
													videoData_v2[1].addPacket(data, dataLength);
												}
											}
										}
									}
									catch (NullPointerException e)
									{
										e.printStackTrace();
									}

									break;

								case 6: // set info packet
									// Only a packet that fills successfully updates the highlight
									// ring through setSetInfo.
									if (setInfo.fill(data))
									{
										setSetInfo(setInfo);// check if to receive video
									}
									System.out.println("Really receive SetInfo: " + setInfo.u8_si_setType);
									break;

								default:
									System.out.println("header : " + header.p_type);
									break;
							}
						}
					} // end of if(packetWindow.nextPacket(data) > 0)
					else
					{
						// back off briefly when no data is available
						try
						{
							Thread.sleep(0, 5);
						}
						catch (InterruptedException e)
						{
						}
						break;
					}
				}

				// process the remaining frames before the queues are flushed
				for (int i = 1; i < 5; i++)
				{	
					// if the data if flushed need to clear video data bufs.
					if(flushed) videoData_v2[i].clearBuf();
					
					// popCopy copies into the one reused frame object, so delete() releases its
					// data before the next pop.
					while ((doStopThread == false) && videoData_v2[i].popCopy(videoFrame_v2))
					{
						if (videoFrame_v2.isComplete())
						{
							processVideoFrame_v2(videoFrame_v2);
						}
						else if (RLConst.DEBUG)
							Log.d("SpectatorViewActivity", String
									.format(
											"Received partial frame from set %d, camera %d with timestamp %d",
											(videoFrame_v2.setId & 0x00f),
											videoFrame_v2.streamId,
											videoFrame_v2.timestamp));

						videoFrame_v2.delete();
					}
					
					if(flushed) videoData_v2[i].reset();
				}
				// Finalizing here publishes whatever the ended stream left in the files. Clearing
				// the flag makes this happen once per timeout.
				if (flushed)
				{
					finalizeSet();
					flushed = false;
				}
			}

			// On stop the queues are discarded and dropped, the static live-feed instance is
			// cleared and RLMemoryManager is finalized, so a later start() rebuilds them.
			if (doStopThread)
			{
				for (int i = 1; i < 5; i++)
				{
					videoData_v2[i].discardBuf();
					videoData_v2[i] = null;
				}
				RLDelayedLiveFeed_v2.myInstant = null;
				RLMemoryManager.fin();
				if (RLConst.DEBUG)
					Log.d("SpectatorViewActivity", "Video Thread stop");
			}
			else
			{
				Thread videoThread = new Thread(new RLVideoThread());
				videoThread.setName("[RL] Handle Video Data Thread");
				videoThread.start();
			}
		}
	}
	/**
	 * Shows the waiting state once no video has arrived for more than AVAIL_TIME ms. Otherwise it
	 * sleeps only for the rest of that window; for example, data seen 1200 ms ago gives a sleep of
	 * 1800 ms.
	 */
	private class UpdateUdpThread implements Runnable
	{
		private static final int AVAIL_TIME = 3000;
		public boolean bStopUpdateUDP = false;
		
		@Override
		public void run()
		{
			while (!bStopUpdateUDP)
			{
				long now = System.currentTimeMillis();
				long delta = now - updatedTime;
				try
				{
					if (delta > AVAIL_TIME)
					{
						if (mlac != null)
						{
							if (mlac.isDisplay)
							{
								mlac.showUdpPercentLabel();
							}
							else
							{
								// When the list is not displayed, the waiting text goes out as a
								// message instead of the on-screen label.
								RLMessage.send_mbpsinfo(rlact.getResources().getString(R.string.waiting));
							}
						}
	
						Thread.sleep(AVAIL_TIME);
					}
					else
					{
						Thread.sleep(AVAIL_TIME - delta);
					}
				}
				catch (InterruptedException e)
				{}
			}
		}
	}
	
	/**
	 * Runs LAUNCH_DELAY ms after StartWaitForLaunch and shows the instructions only if the list is
	 * still displayed then.
	 */
	private class WaitLaunchTimerTask extends TimerTask
	{
		@Override
		public void run() {
			if(mlac!=null && mlac.isDisplay) {
				// LAUNCH INSTRUCTION
				mlac.LaunchInstructions();
			}
		}
	}

	public static final String				TAG							= "SpectatorViewActivity";
	/**
	 * Video arrives on one of two fixed ports; the multicast thread picks whichever delivers
	 * first.
	 */
	private static final int				SPECTATOR_PORT_1			= 50001;
	private static final int				SPECTATOR_PORT_2			= 50011;
	public static final int					DEFAULT_SYNC_PORT			= 50124;
	public String							saveDirectory				= "";
	public String							savePassword				= "";

	int										pakcount					= 0;

	/**
	 * Capacity in packets handed to initWithMaxPacketCount when the window is created.
	 */
	private final int MAX_VIDEO_PACKET_WINDOW = 1024;
	public static boolean					StartFromMain				= false;
	public static boolean					forceStopReload				= false;
	/**
	 * Static flags shared with the activities. loading is polled by the sync thread and
	 * ReceiveVideoOne before they touch the movie list.
	 */
	public static boolean					loading						= false;
	public static boolean					bLaunching					= false;
	public static final int					MOVIE_LIST					= 1;
	public static final int					PLAY_CONTROLLER				= 2;
	public static final int					INSTRUCTIONS				= 3;

	/**
	 * Reset from every sync packet according to its sports.mode entry.
	 */
	private boolean 						CONTINUOUS_SPORTS_MODE;

	/**
	 * State for the UDP diagnostic log. It is only updated when RLConst.LOG_UDP_DATA is set, and
	 * the array holds 100 fragments per frame.
	 */
	private boolean[] UDPDIAG_array;
	private long UDPDIAG_currTime;
	private boolean UDPDIAG_frameCompleted;
	private int UDPDIAG_numPackets;



	private String							appDir						= "";
	/**
	 * The low nibble is the set number, and a change in the high nibble also finalizes the files;
	 * see processVideoFrame_v2.
	 */
	private int								lastSetId;
	private boolean							firstSet;
	/**
	 * Video packets are ignored until the sync thread has set up an event directory.
	 */
	private boolean							eventDirectorySet			= false;
	// used to display various titles on the screen
	private int								displayTitleMode			= 0;
	private int								diagFramesWritten;
	/**
	 * Whether files of the current set may be published. It is true once the set's highlight
	 * status reaches minHighlightThreshold.
	 */
	private boolean							currentSetPublished;
	public static MovieListActivity			mlac;
	public static MyInstructionsActivity	ins							= null;
	private RLBaseActivity					rlact						= null;
	/**
	 * One file per camera at indices 1 to 4; index 0 is unused.
	 */
	private RLVideoFile[]					videoFiles					= new RLVideoFile[5];
	private String 							setBaseName					= null;
	/**
	 * A ring of the last three set numbers and their highlight types, newest at index 0. 0xff
	 * marks an empty slot, since set numbers are masked to 0 to 15.
	 */
	private short[]							setHighlightStatuses		= new short[3];
	private int[]							lastHighlightSet			= new int[3];
	private RLProtocol.KICPlayerSetInfoPacket setInfo					= new RLProtocol.KICPlayerSetInfoPacket();
	/**
	 * Path of a published camera-1 file whose set ended below the save threshold. It is removed
	 * from the list when the next camera-1 file is published or on stop.
	 */
	private String 							removeThisVideo				= null;
	private short							minHighlightThreshold;
	private short							minHighlightSaveThreshold;
	private String							directory					= "";
	public String							oldDirectory				= "";
	/**
	 * Polled by every loop; once true, the threads leave their loops and clean up.
	 */
	private boolean							doStopThread;

	private MulticastSocket 				videoSocket1 				= null;
	private MulticastSocket 				videoSocket2 				= null;
	private MulticastSocket					videoSocket					= null;
	private MulticastSocket 				syncSocket 					= null;
	private NetworkInterface 				networkInterface 			= null;
	/**
	 * -1 while probing, otherwise 1 or 2 for the socket chosen as videoSocket.
	 */
	private int 							lastVideoSocket 			= -1;

	private Thread 							multicastThread;
	public boolean							receivedAServerSync			= false;
	/**
	 * Time of the last network-interface refresh, which limits refreshes to one every three
	 * seconds.
	 */
	private long 							syncConnTime				= 0; 

	public RLVideoQueue_v2[]				videoData_v2				= new RLVideoQueue_v2[5];

	private RLProtocol.KICPlayerVideoPacket	tmpVideoPkt					= new RLProtocol.KICPlayerVideoPacket();

	private StreamPacketWindow				packetWindow;
	/**
	 * Set by the multicast thread after a silence and cleared by the video thread once it has
	 * finalized the set.
	 */
	private boolean							flushed 					= false;
	private float							oldUdpMbps					= 0;
	private float							oldUsedMbps					= 0;
	private int								oldFramesWritten			= 0;
	/**
	 * Seconds east of UTC, handed to the video files and to live-feed frames.
	 */
	private int								timeZoneOffset;
	/**
	 * Toggled on each report while the list is hidden, so only every other report is posted as a
	 * message.
	 */
	private boolean							showInSV					= true;

	private final static int				LAUNCH_DELAY				= 10000;
	/**
	 * Last time video bytes arrived; read by UpdateUdpThread.
	 */
	private long updatedTime = 0;


	private MyLog udpLog;
	private long timeOfLastUdpBitrateMeasurement;
	/**
	 * Bytes written to files and bytes received since the last bitrate measurement; both are
	 * zeroed at each measurement.
	 */
	private long numberUdpBytesUsed;
	private int numberUdpBytesReceived;
	
	private boolean isReceivingHighlight;
	
	/**
	 * Time of the last out-of-memory toast; further toasts wait until two seconds have passed.
	 */
	private long OutMemoryDisTime = 0;
	private boolean bTimerIsStart = false;
	private Timer waitLaunchTimer = new Timer();
	private WaitLaunchTimerTask waitLaunchTimerTask = null;
	private UpdateUdpThread updateUdpThread;

	private boolean userHasEnteredValidEventPin;

	public int nNewVideoCount = 0;
	WifiManager wifi;
	WifiManager.MulticastLock lock;
	public boolean haveEverSeenAServerSyncPacket;
	
	/**
	 * Creates the multicast lock, which start() acquires and stopRunning releases, resets the
	 * static flags and creates the four camera files.
	 */
	public SpectatorController(RLBaseActivity act)
	{
		rlact = act;
		wifi = (WifiManager)rlact.getSystemService(Context.WIFI_SERVICE);
		lock = wifi.createMulticastLock("RLMulticastLock");

		initStatic();
		haveEverSeenAServerSyncPacket = false;
		for (int i = 1; i < 5; i++) {
			videoFiles[i] = new RLVideoFile();
		}
	}

	private void initStatic() {
		mlac = null;
		forceStopReload = false;
		loading = false;
		bLaunching = false;
		ins = null;
	}

	/**
	 * Stops everything, then drops the packet window and releases RLMemoryManager.
	 */
	public void destroy()
	{
		clear();

		packetWindow = null;
		RLMemoryManager.destroy();
		System.gc();
	}

	/**
	 * Clearing both directories makes the next sync packet treat its event as new. The 100 ms
	 * pause gives the threads time to see doStopThread before the live feed is stopped and mlac is
	 * cleared.
	 */
	public void clear() {
		directory = "";
		oldDirectory = "";
		this.stopRunning();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// SKIP
		}
		if (RLDelayedLiveFeed_v2.myInstant != null) {
			RLDelayedLiveFeed_v2.myInstant.stop();
		}
		clearStatic();
	}
	
	/**
	 * Replaces any previous socket, then joins the group on networkInterface, which mySyncConnect
	 * chose. The buffer sizes come from the protocol constant.
	 */
	private void myVideoConnect1() throws Exception
	{
		if (videoSocket1 != null) {
			videoSocket1.close();
			videoSocket1 = null;
		}
		
		InetSocketAddress group = new InetSocketAddress(
				InetAddress.getByName("224.0.0.1"), SPECTATOR_PORT_1);
		videoSocket1 = new MulticastSocket(SPECTATOR_PORT_1);
		videoSocket1.joinGroup(group, networkInterface);
		
		videoSocket1.setReceiveBufferSize(RLProtocol.SOCKET_BUFFER_SIZE);
		videoSocket1.setSendBufferSize(RLProtocol.SOCKET_BUFFER_SIZE);
	}
	private void myVideoConnect2() throws Exception
	{
		if (videoSocket2 != null) {
			videoSocket2.close();
			videoSocket2 = null;
		}
		InetSocketAddress group = new InetSocketAddress(
				InetAddress.getByName("224.0.0.1"), SPECTATOR_PORT_2);
		videoSocket2 = new MulticastSocket(SPECTATOR_PORT_2);
		videoSocket2.joinGroup(group, networkInterface);
		
		videoSocket2.setReceiveBufferSize(RLProtocol.SOCKET_BUFFER_SIZE);
		videoSocket2.setSendBufferSize(RLProtocol.SOCKET_BUFFER_SIZE);
	}

	/**
	 * Looks up the Wi‑Fi interface again at most every three seconds, then reopens the sync socket
	 * and joins the group on that interface.
	 */
	private void mySyncConnect() throws Exception {
		if (System.currentTimeMillis() - syncConnTime > 3000) {
			// refresh network interface
			syncConnTime = System.currentTimeMillis();

			WifiManager wifiManager = (WifiManager)rlact.getSystemService(Context.WIFI_SERVICE);
			networkInterface = getWifiNetworkInterface(wifiManager);
			Log.d("Spectator", "refresh network interface");
		}

		if (syncSocket != null) {
			syncSocket.close();
			syncSocket = null;
		}

		InetSocketAddress group = new InetSocketAddress(
				InetAddress.getByName("224.0.0.1"), DEFAULT_SYNC_PORT);

		syncSocket = new MulticastSocket(DEFAULT_SYNC_PORT);
		syncSocket.joinGroup(group, networkInterface);
	}

	/**
	 * Returns the interface that owns the Wi‑Fi IP, or null when none matches or enumeration
	 * fails. Both byte orders of getIpAddress are compared. For example, address bytes 01 02 03 04
	 * give 0x01020304, and a getIpAddress value of 0x04030201 also matches after reverseBytes.
	 * Only the first four bytes of a longer address are read.
	 */
	public static NetworkInterface getWifiNetworkInterface(WifiManager wifiManager) {
		NetworkInterface iface = null;
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return iface;
		}
		
		int wifiIP = wifiManager.getConnectionInfo().getIpAddress();
		int reverseWifiIP = Integer.reverseBytes(wifiIP);

		while (interfaces.hasMoreElements()) {
			iface = interfaces.nextElement();

			Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();

			while (inetAddresses.hasMoreElements()) {
				InetAddress address = inetAddresses.nextElement();

				int addressInt = byteArrayToInt(address.getAddress(), 0);
				if (addressInt == wifiIP || addressInt == reverseWifiIP) {
					return iface;
				}
			}
		}
		iface = null;

		return iface;
	}

	/**
	 * Reads four bytes big-endian from offset, so bytes 01 02 03 04 give 0x01020304. It returns -1
	 * when the array is null or shorter than offset+4.
	 */
	public static final int byteArrayToInt(byte[] arr, int offset)
	{
		if (arr == null || arr.length - offset < 4)
			return -1;

		int r0 = (arr[offset + 0] & 0xff) << 24;
		int r1 = (arr[offset + 1] & 0xff) << 16;
		int r2 = (arr[offset + 2] & 0xff) << 8;
		int r3 = arr[offset + 3] & 0xff;

		return r0 + r1 + r2 + r3;
	}

	/**
	 * Order matters: the lock is acquired and all per-run state is reset first, and packetWindow
	 * exists before the threads that use it start. The multicast thread is created here but only
	 * started by validPinInput once a PIN is accepted.
	 */
	public void start()
	{
		if (lock != null && !lock.isHeld()) {
			lock.setReferenceCounted(true);
			lock.acquire();
		}


		diagFramesWritten = 0;

		userHasEnteredValidEventPin = false;
		haveEverSeenAServerSyncPacket = false;

		isReceivingHighlight = false;
		displayTitleMode = 0;


		udpLog = new MyLog(RLConst.dataPath + "/" + "UdpDiagnosticLog.txt");
		UDPDIAG_array = new boolean[100];
		UDPDIAG_currTime = 0;
		UDPDIAG_frameCompleted = false;
		UDPDIAG_numPackets = 0;
		int i;
		for (i=0; i<100; i++)
		{
			UDPDIAG_array[i] = false;
		}

		lastSetId = 0;
		firstSet = true;
		eventDirectorySet = false;

		File file = MyUtility.getAppFileDirectory(ReplayLockerControllerActivity.myInstant);
		appDir = file.getAbsolutePath();
		appDir += "/Replay_Locker_Data/EVENTS/";
		directory = appDir;

		// getTimezoneOffset gives minutes west of UTC, and -60 turns that into seconds east; for
		// example, UTC+2 gives -120, which becomes 7200.
		timeZoneOffset = new Date().getTimezoneOffset() * -60;	//Used to change the servers GMT to local time.
		for (i=1; i<5; i++)
		{
			videoFiles[i].init();
			videoFiles[i].updateTimeOffset(timeZoneOffset);
		}
		
		deleteTemp1234();

		// start Threads
		doStopThread = false;
		receivedAServerSync = false;

		// Publishing needs highlight type 1 or more; keeping a camera-1 file past deleteTemp1234
		// needs 3 or more.
		minHighlightThreshold = 1;
		minHighlightSaveThreshold = 3;
		
		for (i=0; i<3; i++)
		{
			lastHighlightSet[i] = 0xff;
			setHighlightStatuses[i] = 0;
		}
		System.out.println("start set "+setHighlightStatuses[0]+" "+setHighlightStatuses[1]+" "+setHighlightStatuses[2]);


		Thread syncThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each sync datagram after its first four bytes is NUL-separated key:value text.
				// It picks the protocol check, sports mode, event directory, password and PIN
				// prompting, and repeats until stopped or until the protocol version differs.
				byte[] msg = new byte[RLProtocol.PACKET_BUFFER_SIZE];
				DatagramPacket dgPacket = new DatagramPacket(msg, msg.length);
				MyInfoStringList eventInfo = new MyInfoStringList();
				
				while (doStopThread == false)
				{
					// The socket is reopened whenever it is missing. A failed open waits two
					// seconds before retrying.
					if(syncSocket == null)
					{
						try {
							mySyncConnect();
							syncSocket.setSoTimeout(1000);
						} catch (Exception e) {
							if (syncSocket != null) syncSocket.close();
							syncSocket = null;
							try{Thread.sleep(2000);}catch(InterruptedException e1){}
							continue;
						}
					}
					
					
					try
					{
						// receive shrinks the packet length to the datagram size, so it is reset
						// before each call.
						dgPacket.setLength(RLProtocol.KIC_PLAYER_MAX_PACKET_SIZE);
						syncSocket.receive(dgPacket);
					}
					catch (IOException e)
					{
						// A timeout or error closes the socket, and the next pass reopens it.
						if (syncSocket != null) syncSocket.close();
						syncSocket = null;
						continue;
					}

					int bytesreceived = dgPacket.getLength();

					if (bytesreceived <= 0) continue;
					haveEverSeenAServerSyncPacket = true;
					receivedAServerSync = true;

					// While the list is shown and the live-feed view is hidden, each sync packet
					// restarts the instruction timer; otherwise any pending timer is cancelled.
					if (mlac != null && mlac.isDisplay && !mlac.DelayedLiveFeedView.isShown()) {
						LaunchInstructions();
					}
					else
						StopWaitForLaunch();

					if (bLaunching && MyUtility.isValidWifiName(mlac)) {
						bLaunching = false;
						if (ins != null) {
							ins.setResult(RLConst.FINISH_OK);
							ins.unknownStop = false;
							ins.finish();
							ins = null;
						}
					}

					byte[] arrChar = new byte[bytesreceived - 4];
					System.arraycopy(msg, 4, arrChar, 0, bytesreceived - 4);
					
					long originTimeStamp = MyUtility.byteArrayToLong(msg, 4,0);

					String eventText = new String(arrChar);

					eventInfo.clear();
					eventInfo.set(eventText.split("\0"));
					MovieListActivity.wrongversion = false;
					String versionProtocol = eventInfo.get("protocol.version");
					// A packet with a protocol.version other than the expected one ends the sync
					// thread. It shows the update dialog if the list is displayed, or otherwise
					// sets wrongversion, and then stops all threads.
					if (versionProtocol != null && !versionProtocol.equals("1.7")) {
						boolean isOk = false;
						if (mlac != null && mlac.isDisplay) {
							isOk = true;
						}
						// wrong version packet
						if (isOk) {
							mlac.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mlac);
									dlgAlert.setMessage("You must update this app (FREE) from the App Store to the current version before it can be used to receive new videos");
									dlgAlert.setTitle("Version Out Of Date");
									dlgAlert.setPositiveButton("Back", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											try {
												MovieListActivity.myInstant.setNoBackDelay();
												MovieListActivity.myInstant.backFunction();
											} catch (NullPointerException e) {
												// SKIP
											}
										}
									});
			
									dlgAlert.setCancelable(false);
									dlgAlert.create().show();
								}
							});
						} else {
							MovieListActivity.wrongversion = true;
						}
						StopWaitForLaunch();
						stopRunning();
						break;
					}
					
					String sportsmode = eventInfo.get("sports.mode");
					// A missing sports.mode counts as non-continuous. That mode discards queues 2
					// to 4, switches the list out of live-feed mode and sets a 230-frame queue
					// limit; continuous mode uses 30.
					if(sportsmode==null || !sportsmode.equals("continuous"))
					{
						for (int i = 2; i < 5; i++) {
							if (videoData_v2[i] != null) {
								videoData_v2[i].discardBuf();
							}
						}
						CONTINUOUS_SPORTS_MODE = false;
						if (mlac != null) {
							mlac.CONTINUOUS_SPORTS_MODE = false;
							mlac.unloadDelayedLiveFeedVC();
							mlac.continuemodeUIOff();
						}
						RLVideoQueue_v2.MAX_BUFFER = 230;
					}
					else
					{
						CONTINUOUS_SPORTS_MODE = true;
						if (mlac != null) {
							mlac.CONTINUOUS_SPORTS_MODE = true;
							
							mlac.setServerTimeOriginWith(originTimeStamp);
							
							if (mlac.loadDelayedLiveFeedVC()) {
								mlac.continuemodeUIOn();
							}
						}
						RLVideoQueue_v2.MAX_BUFFER = 30;
					}

					// Absent keys appear as the text "null" in the path, because format and
					// concatenation print null that way.
					String eventdate = eventInfo.get("Event.date");
					String t1 = eventInfo.get("AwayTeam.name");
					String t2 = eventInfo.get("HomeTeam.name");
					String eventteams = String.format("%s @ %s", t1, t2);
					String eventname = eventInfo.get("Event.name");
					eventteams = eventteams.trim();
					String pass = eventInfo.get("password");

					String eventDirectory = appDir + eventdate + "/" + eventteams + "/"
							+ eventname + "/";
					// A packet whose directory resolves outside appDir is skipped entirely, before
					// any state changes.
					if (!isInsideAppDir(eventDirectory)) {
						continue;
					}
					directory = eventDirectory;

					try {
						// On a new event the folders, including data/, are created and the
						// temporary files reset. When the list is still loading, forceStopReload
						// is set and oldDirectory is restored, so the next packet repeats the
						// switch.
						if (!directory.equals(oldDirectory)) {
							eventDirectorySet = false;
							String bakDir = oldDirectory;
							oldDirectory = directory;

							File dir = new File(directory);
							if (dir.exists() == false) {
								dir.mkdirs();
								File dataDir = new File(directory + "/" + "data/");
								dataDir.mkdirs();
							}
							
							deleteTemp1234();

							// Blocks until the movie list exists, because the directory update and
							// refresh go through mlac.
							while (mlac == null) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									// SKIP
								}
							}

							MovieListActivity.updateDirectory(directory);
							mlac.DisplayTitleInfo();

							if (loading) {
								forceStopReload = true;
								eventDirectorySet = true;
								oldDirectory = bakDir;
							} else {
								mlac.refreshFiles();
								forceStopReload = false;
								if (RLDelayedLiveFeed_v2.myInstant != null) {
									RLDelayedLiveFeed_v2.myInstant.eventDirectory = directory;
								}
								eventDirectorySet = true;
							}
						}
					} catch (NullPointerException e) {
						// SKIP
					}

					// password handling
					if (pass != null)
					{
						// A stored password that differs opens the PIN screen, unless the back
						// button was pressed in the last 700 ms.
						boolean havePass = checkEventPassword(directory, pass);

						if (havePass == false)
						{
							if (mlac != null) {
								if (System.currentTimeMillis() - mlac.lBtnBackDelay > 700) {
									saveDirectory = directory;
									savePassword = pass;
									mlac.launchEnterMulticastPIN();
								}
							}
						}
					}

					boolean thisIsFreeEvent = false;
					String eventCost = eventInfo.get("LiveEventCost");
					if(eventCost!=null) thisIsFreeEvent = eventCost.equals("FREE");

					// Asked on every packet until a PIN has been accepted.
					if (userHasEnteredValidEventPin == false && doStopThread == false) {
						askUserToInputEventPin(thisIsFreeEvent);
					}

				}
				try
				{
					// The socket may already be closed and nulled by stopRunning, so a
					// NullPointerException is ignored.
					syncSocket.close();
				}
				catch (NullPointerException e)
				{
				}
				if (mlac != null) {
					mlac.cleanDelayedLiveFeedVC();
				}
				if (RLConst.DEBUG)
				{
					Log.d(TAG, "Sync Thread stop");
				}
			}
		});
		syncThread.setName("[RL] Receiving Sync Info Thread");

		packetWindow = new StreamPacketWindow();
		flushed = false;
		packetWindow.initWithMaxPacketCount(MAX_VIDEO_PACKET_WINDOW);

		multicastThread = new Thread(new RLMulticastThread());
		multicastThread.setName("[RL] Receiving Multicast Thread");
		
		Thread videoThread = new Thread(new RLVideoThread());
		videoThread.setName("[RL] Handle Video Data Thread");

		syncThread.start();

		videoThread.start();
		
		startUpdateUdp();

		// run last check of highlight status in case they got missed
		lastCheckOfHighlight();
	}
	
	/**
	 * In continuous mode complete frames become live-feed elements tagged with their stream id.
	 * Otherwise they are written to that camera's file, sets are tracked by setId, and the other
	 * cameras get a chance to publish.
	 */
	private void processVideoFrame_v2(RLVideoData_v2 videoFrame)
	{
			if (videoFrame.isComplete())
			{
				if (CONTINUOUS_SPORTS_MODE && mlac != null && mlac.delayedLiveFeedVC_v2 != null) {
					if (videoFrame.isComplete())
					{
						LLvideoFrameElement_v2 vfe = new LLvideoFrameElement_v2();
						vfe.messageAsVideoPacketWithData_v2(videoFrame, timeZoneOffset);
						if (mlac != null) {
							mlac.delayedLiveFeedVC_v2.AddVideoFrameElement(vfe,
									(byte)videoFrame.streamId);
						}
					}
				} else if (CONTINUOUS_SPORTS_MODE == false) {
					// The first frame of a run names the set by the current time in milliseconds
					// and decides whether it is published from the known highlight status.
					if (firstSet)
					{
						firstSet = false;
						lastSetId = videoFrame.setId;
						setBaseName = String.valueOf(new Date().getTime());
						deleteTemp1234();
						currentSetPublished = false;
						if (getHighlightStatusOfCurrentSet() >= minHighlightThreshold)
						{
							currentSetPublished = true;
						}
					}
					// A change in the low nibble starts a new set; for example, lastSetId 0x12
					// followed by a frame with 0x13. The old files are checked for highlight and
					// finalized, then reset, and the new set gets a fresh base name.
					if ((videoFrame.setId & 0x0f) != (lastSetId & 0x0f)) // set has advanced. 
					{
						diagFramesWritten = 0;
						//finalize the last videoFiles
						lastCheckOfHighlight();
						finalizeSet();
						deleteTemp1234();
						lastSetId = videoFrame.setId;
						setBaseName = String.valueOf(new Date().getTime());
						currentSetPublished = false;
						if (getHighlightStatusOfCurrentSet() >= minHighlightThreshold) 
						{
							currentSetPublished = true;
						}
					}
					else if ((videoFrame.setId & 0xf0) != (lastSetId & 0xf0))
					{
						//finalize the last set
						finalizeSet();
						lastSetId = videoFrame.setId;
					}
			
					int vfidx = videoFrame.streamId;
					// A camera file is opened only by a frame at file position 0, so each file
					// starts at the beginning of that camera's data.
					if ((videoFiles[vfidx].isUsing() == false) && videoFrame.filepos==0)
					{
						videoFiles[vfidx].initWithCameraId((byte)vfidx, directory);
					}
					long usedBytes = videoFiles[vfidx].addVideoFrame(videoFrame);
					numberUdpBytesUsed += usedBytes;

					if (usedBytes > 0)
					{
						diagFramesWritten++;
					}
					
					// Each frame also tries to finalize the other three cameras, so a camera that
					// has finished is published without waiting for the set to end.
					for (int i=1; i<5; i++) {
						if (videoFrame.streamId != i) {
							FinalizeCamera(videoFiles[i]);
						}
					}
					
				}
			}
	}

	/**
	 * Completes the file under setBaseName. When the set is published and the file is complete but
	 * not yet published, it publishes it and writes "<base>.<camera>_.percentdata" in the data
	 * folder. The received percent is written with one decimal, such as "97.0", or with a '*'
	 * prefix and full precision above 100.
	 */
	private void FinalizeCamera(RLVideoFile vidFile) {
		if (vidFile == null) return;
		
		String finalFileName = setBaseName;
		vidFile.completeFileWithBaseFilename(setBaseName);
		if (currentSetPublished && vidFile.isComplete() && (vidFile.isPublished() == false)) {
			System.out.println("get video file");
			vidFile.publish();
			
			// write the percent data file
			int cameraId = vidFile.cameraId;
			String finalFileNamePath = vidFile.finalFilePath;
			String thumbBase = finalFileName;
			String thumbImageName = thumbBase + "." + cameraId + "_.percentdata";
			String thumbNailDirectory = directory + "data/";

			String thumbImagePath = thumbNailDirectory + thumbImageName;
			
			float pctReceived = vidFile.percentReceived;
			
			String TestPercentData;
			if (pctReceived <= 100.0f)
				TestPercentData = String.format("%.1f", pctReceived);
			else
				TestPercentData = String.format("*%f", pctReceived);

			FileOutputStream fos;
			try {
				fos = new FileOutputStream(thumbImagePath);
				fos.write(TestPercentData.getBytes());
				fos.close();
			} catch (FileNotFoundException e1) {
			} catch (IOException e1) {
			}
			
			// A camera-1 publish also removes the earlier video that deleteTemp1234 marked.
			if (cameraId == 1 && removeThisVideo != null) {
				if (mlac != null) {
					mlac.removeVideoWithPrefix(removeThisVideo);
				}
				removeThisVideo = null;
			}
			
			// Camera 1 triggers the list update on its own thread and a low-storage toast. For
			// example, 25600 free blocks of 4096 bytes are 100 MB, which is compared with
			// RLConst.WARN_LOW_MEMORY.
			if (cameraId == 1)
			{
				File f = new File(finalFileNamePath);
				Thread recvVideoOnd = new Thread(new ReceiveVideoOne(f.getName()));
				recvVideoOnd.start();
				rlact.runOnUiThread(new Runnable() {
					public void run() {
						StatFs stat = new StatFs(MyUtility.getAppFileDirectory(ReplayLockerControllerActivity.myInstant).getPath());
						long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
						long megAvailable = bytesAvailable / 1048576;

						if (megAvailable < RLConst.WARN_LOW_MEMORY)
						{
							Toast.makeText(mlac, "Available SDcard size: " + megAvailable + "MB", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			else if (mlac != null) {
				mlac.refresh4ScrIcon(finalFileNamePath);
			}
		}
	}


	/**
	 * Before resetting the four files, a published camera-1 file whose set's highlight type is
	 * below minHighlightSaveThreshold is marked for removal. For example, type 1 was enough to
	 * publish but is below 3, so that file is removed later.
	 */
	private void deleteTemp1234() {
		if (videoFiles[1].isPublished() && getHighlightStatusOfCurrentSet() < minHighlightSaveThreshold) {
			removeThisVideo = videoFiles[1].finalFilePath;
		}
		for (int i=1; i<5; i++)
		{
			videoFiles[i].init();
		}
	}

	private void finalizeSet()
	{
		for (int i=1; i<5; i++)
		{
			FinalizeCamera(videoFiles[i]);
		}
	}


	/**
	 * Stops the receiving thread and cleans up
	 */
	public void stopRunning()
	{
		if (doStopThread == true) return;

		doStopThread = true;

		if (updateUdpThread != null) {
			updateUdpThread.bStopUpdateUDP = true;
		}

		deleteTemp1234();
		if (this.removeThisVideo != null) {
			if (mlac != null) {
				mlac.removeVideoWithPrefix(removeThisVideo);
			}
			removeThisVideo = null;
		}

		if (RLConst.LOG_UDP_DATA && udpLog != null) {
			udpLog.immediateWrite("---------------------------");
		}

		if (syncSocket != null) {
			syncSocket.close();
		}
		if (videoSocket1 != null) {
			videoSocket1.close();
		}
		if (videoSocket2 != null) {
			videoSocket2.close();
		}
		if (videoSocket != null) {
			videoSocket.close();
		}

		videoSocket = null;
		videoSocket2 = null;
		videoSocket1 = null;
		syncSocket = null;
		if (lock != null && lock.isHeld()) lock.release();

		while (RLMemoryManager.isInUse()) Log.d("Spectator", "RL Memory is in used.");
		Log.d("Spectator", "[Stop running] index:" + RLMemoryManager.freeIndex);
	}

	private void setUdpBitrate(float bitrate)
	{
		oldUdpMbps = bitrate;
	}

	private void setUseUdpBitrate(float usedBitrate)
	{
		oldUsedMbps = usedBitrate;
	}

	/**
	 * isReceivingHighlight is true only when more frames were written than at the previous
	 * measurement. Because diagFramesWritten restarts at 0 for each new set, the first measurement
	 * after that reads false.
	 */
	private void setDiagFramesWritten(int fsw)//frames successfully written
	{
		if (fsw <= oldFramesWritten)
		{
			isReceivingHighlight = false;
		}
		else if (fsw > oldFramesWritten)
		{
			isReceivingHighlight = true;
		}
		
		oldFramesWritten = fsw;
	}

	/**
	 * Builds "percent%-udp/used-frames" with values in tenths and padding. For example, 95.0
	 * percent, 2.0 Mbps received, 1.5 Mbps used and 12 frames give " 95.0%- 2.0/1.5-12".
	 */
	private void updateUdpPercentOnscreen(float percentage)
	{
		int percentTenths = Math.round(percentage * 10);
		int udpTenths = Math.round(oldUdpMbps * 10);
		int usedTenths = Math.round(oldUsedMbps * 10);

		String udpText = "";
		// Percentages outside 0 to 100 are shown as "???.?".
		if (percentTenths >= 0 && percentTenths <= 1000)
		{
			if (percentTenths < 100)		udpText += "  ";
			else if (percentTenths < 1000)	udpText += " ";
			udpText += (percentTenths / 10.0f) + "%-";
		}
		else
		{
			udpText += "???.?%-";
		}

		if (udpTenths < 100) udpText += " ";	
		udpText += (udpTenths / 10.0f) + "/";
		udpText += (usedTenths / 10.0f) + "-" + oldFramesWritten;
		
		
		if (mlac != null)
		{
			if (mlac.isDisplay)
			{
				mlac.updateUdpPercentOnscreen(udpText);
			}
			else
			{
				if (showInSV)
				{
					RLMessage.send_mbpsinfo(udpText, false);
				}
				
				showInSV = !showInSV; 
			}
			
			// Switches the title only when the highlight state changes, using displayTitleMode to
			// remember which title is showing.
			if (isReceivingHighlight && displayTitleMode == 0)
			{
				//The user is now receiving a highlight		
				mlac.MySetTitle("Receiving Highlight...");
				displayTitleMode = 1;
			}
			else if (!isReceivingHighlight && displayTitleMode == 1)
			{	
				//The user is no longer receiving a highlight	
				mlac.DisplayTitleInfo();
				displayTitleMode = 0;
			}
			
		}
	}

	/**
	 * Setting updatedTime to now keeps the waiting state from showing until AVAIL_TIME has passed
	 * without data.
	 */
	private void startUpdateUdp() { 
		updatedTime = System.currentTimeMillis(); 
		updateUdpThread = new UpdateUdpThread(); 
		Thread t = new Thread(updateUdpThread); 
		t.setName("[RL] Update UDP Thread"); 
		t.start();
	}

	/**
	 * Each call cancels the pending task and schedules a new one, so the instructions appear only
	 * LAUNCH_DELAY ms after the last call; nothing is scheduled once stopped.
	 */
	public void LaunchInstructions() {
		StopWaitForLaunch();

		if (doStopThread) return;

		StartWaitForLaunch();
	}

	/**
	 * Synchronized with StopWaitForLaunch because the sync thread and the UI can both schedule and
	 * cancel the shared task.
	 */
	public synchronized void StartWaitForLaunch() {
		waitLaunchTimerTask = new WaitLaunchTimerTask();
		waitLaunchTimer.schedule(waitLaunchTimerTask, LAUNCH_DELAY);
		bTimerIsStart = true;
	}

	public synchronized void StopWaitForLaunch() {
		if (bTimerIsStart && waitLaunchTimerTask != null) {
			waitLaunchTimerTask.cancel();
			waitLaunchTimerTask = null;
			bTimerIsStart = false;
		}
	}

	private void clearStatic() {
		mlac = null;
	}

	
	/**
	 * Returns whether RLMemoryManager could supply more memory. In continuous mode with none left
	 * and the live feed not playing, it limits the feed to camera one and frees up to 30 frames
	 * from cameras 2 to 4. It logs the memory in use, (MAX_MEMORY_PACK - freeIndex) * ELEMENT_SIZE
	 * bytes shown in MB, and shows a toast at most every two seconds.
	 */
	private boolean solveOutOfMemory(boolean contMode) {
		boolean canHaveMoreMemory = RLMemoryManager.needMore();
		if (contMode) {
			if (!canHaveMoreMemory) {
				if (RLDelayedLiveFeed_v2.myInstant.isPlaying1 == false) {
					RLDelayedLiveFeed_v2.myInstant.ONLY_CAMERA_ONE = true;
					int count = 0;
					int before = -1;
					// stops early when a pass over cameras 2 to 4 finds no frame left to drop
					while (count < 30 && count != before) {
						before = count;
						for (int j=2; j<5; j++) {
							LLvideoFrameElement_v2 vfe = RLDelayedLiveFeed_v2.myInstant.GetNextVideoFrameElementData(j);
							if (vfe != null) {
								vfe.delete();
								count++;
							}
							if (count >= 30) break;
						}
					}
				}
				
				String debug = "[DEBUG] free:" + RLMemoryManager.freeIndex + "/" + RLMemoryManager.MAX_MEMORY_PACK;
				String used = String.format("%.3f", ((RLMemoryManager.MAX_MEMORY_PACK-RLMemoryManager.freeIndex)*RLMemoryManager.ELEMENT_SIZE/1048576.0f));
				Log.d("what", "Error: have no memory to work.\nUsed " + used + "MB in memory.\n" + debug);
				if (System.currentTimeMillis() - OutMemoryDisTime > 2000) {
					OutMemoryDisTime = System.currentTimeMillis();
					rlact.runOnUiThread(new Runnable() {
						public void run() {
								String debug = "[DEBUG] free:" + RLMemoryManager.freeIndex + "/" + RLMemoryManager.MAX_MEMORY_PACK;
								String used = String.format("%.3f", ((RLMemoryManager.MAX_MEMORY_PACK-RLMemoryManager.freeIndex)*RLMemoryManager.ELEMENT_SIZE/1048576.0f));
								Toast.makeText(rlact, "Error: have no memory to work.\nUsed " + used + "MB in memory.\n" + debug, Toast.LENGTH_SHORT ).show();
								Log.d("what", "Error: have no memory to work.\nUsed " + used + "MB in memory.\n" + debug);
						}
					});
				}
			}
		}
		return canHaveMoreMemory;
	}

	/**
	 * Compares canonical paths, so "base/../other" resolves outside and fails. Adding the
	 * separator keeps a sibling such as "EVENTS2" from matching by prefix, and an IOException
	 * counts as outside.
	 */
	private boolean isInsideAppDir(String path) {
		try {
			String base = new File(appDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compares with the one value stored under "pass"; the directory argument is not used, so
	 * every event shares it.
	 */
	private boolean checkEventPassword(String directory, String password) {
		SharedPreferences settings = ReplayLockerControllerActivity.myInstant.getSharedPreferences("eventpass.sav",0);
		String pass = settings.getString("pass", "");
		return pass.equals(password);
	}

	/**
	 * When the controller activity is active the PIN counts as valid at once; otherwise mlac shows
	 * the PIN screen.
	 */
	private void askUserToInputEventPin(boolean thisIsFreeEvent)
	{
		if (ReplayLockerControllerActivity.myInstant.isCurrentlyActive())
		{
			validPinInput();
		}
		else
		{
			mlac.lanchEnterEventPIN(thisIsFreeEvent);
		}
	}

	/**
	 * Starts video reception the first time a PIN is accepted; later calls find the thread alive
	 * and do nothing.
	 */
	private void validPinInput() {
		userHasEnteredValidEventPin = true;
		
		if(multicastThread.isAlive() == false) multicastThread.start();
	}

	/**
	 * Acts only while the app is in the background. Each call adds one to the running count shown
	 * in the notification, and the notification opens the video activity when its process is
	 * running, otherwise the movie list.
	 */
	public void showNotification() {
		if (mlac.appIsInBackground()) {
			nNewVideoCount++;
			NotificationManager notificationManager = (NotificationManager)mlac.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.notification_icon, "Received new video set", System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;

			Intent intent;
			if (mlac.isNamedProcessRunning("kic.android.rl.video")) {
				intent = new Intent(mlac, SeekVideoManagerActivity.class);
			} else {
				intent = new Intent(mlac, MovieListActivity.class);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent activity = PendingIntent.getActivity(mlac, 0, intent, 0);

			notification.setLatestEventInfo(mlac, "ReplayLocker", "You received " + nNewVideoCount + " new video set(s).", activity);
			notification.number = nNewVideoCount;

			notificationManager.notify(RLConst.NOTI_NEW_VIDEO, notification);
		}
	}
	
	
	/**
	 * Records a set's highlight type in the three-slot ring unless the set number is already
	 * there, pushing the oldest out. When it is the current set, not yet published, and the type
	 * reaches minHighlightThreshold, every complete camera file is published at once. For example,
	 * with lastSetId 0x13 a set-info id whose low nibble is 3 and whose type is 1 publishes the
	 * files.
	 */
	private void setSetInfo(RLProtocol.KICPlayerSetInfoPacket setInfo)
	{
		int theSet = setInfo.u8_si_setId & 0x0f;
		
		for (int i=0; i<3; i++)
		{
			if (lastHighlightSet[i] == theSet) 
			{
				return;
			}
		}

		lastHighlightSet[2] = lastHighlightSet[1];
		lastHighlightSet[1] = lastHighlightSet[0];
		setHighlightStatuses[2] = setHighlightStatuses[1];
		setHighlightStatuses[1] = setHighlightStatuses[0];
		lastHighlightSet[0] = theSet;
		setHighlightStatuses[0] = setInfo.u8_si_setType;
		System.out.println("set "+setHighlightStatuses[0]+" "+setHighlightStatuses[1]+" "+setHighlightStatuses[2]);
		if (((lastSetId & 0x0f) == theSet) && (currentSetPublished == false))
		{
			if (setInfo.u8_si_setType >= minHighlightThreshold)
			{
				// then we should publish our actual set.
				currentSetPublished = true;
				for (int i=1; i<5; i++)
				{
					if (videoFiles[i].isComplete()) 
					{
						FinalizeCamera(videoFiles[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the recorded type for the current set number, or 0 when the ring does not hold it.
	 */
	private int getHighlightStatusOfCurrentSet()
	{
		int theSet = lastSetId & 0x0f;
		for (int i=0; i<3; i++)
		{			
			if (lastHighlightSet[i] == theSet)
			{
				System.out.println("Found it:"+setHighlightStatuses[i]);
				return setHighlightStatuses[i];
			}
		}
		System.out.println("Not Found it:0");
		return 0;
	}
	
	private void lastCheckOfHighlight()
	{
		int highlightMode = getHighlightStatusOfCurrentSet();
		if (highlightMode == 0)
		{
			// Reuses the shared setInfo packet and marks the current set as type 3, so a set with
			// no reported status is published and kept.
			RLProtocol.KICPlayerSetInfoPacket pkt = setInfo;
			pkt.u8_si_setId = (short)lastSetId;
			pkt.u8_si_setType = 3;
			setSetInfo(pkt);
		}
	}

	
	/**
	 * Stores n+1, so n = 0 sets a publishing threshold of 1.
	 */
	public void setMinHighlightThresholdDelegate(short n) {
		minHighlightThreshold = (short)(n+1);
	}

}
