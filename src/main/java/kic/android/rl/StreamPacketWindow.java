package kic.android.rl;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import utility.MyUtility;

// small sliding window of stream packets
public class StreamPacketWindow {

	public static boolean DO_RECORD_UDPSTATS_REORDERING = false;
	public static boolean DO_RECORD_UDPSTATS_DUPLICATE = false;
	public static boolean DO_RECORD_UDPSTATS_MISSING = false;
	public static boolean DO_RECORD_UDPSTATS_RECEIVED = false;
	
	//reflection
	public boolean bDebugReflector = false;
	public static int MAX_DIGEST_SIZE = 50;
	public static float DIGEST_TIMEOUT = 0.075f;
	public static float EMPTY_DIGEST_TIMEOUT = 0.3f;
	
	
	private static final int REDUNDANCE_PACNUM = 512;
	
	// linked packets, sorted by packetIdx, smallest links at the head
	public StreamPacket head;
	
	// keep track of the most recent insertion
	public StreamPacket lastInserted;	
	
	// free list of unused packets, not sorted
	private StreamPacket freeList;
	
	// don't send frames out of order.  This doesn't apply after the stream is flushed
	public int nextIdx;

	private int packetCount;
	private int maxPacketCount;

	public FileOutputStream _udpstatsfile;

	
	public StreamPacket tail;
    public DatagramSocket rawSocket;
	private int reflectionSocketStatus = -1;
    public boolean isReflecting() {
		return reflectionSocketStatus != -1;
    }
	
	public DatagramSocket reflectionSocket;
    private DatagramPacket reflectionDGPacket;
    private RLProtocol.KICPlayerReflectionCommandPacket pkt = new RLProtocol.KICPlayerReflectionCommandPacket();
    private RLProtocol.KICPlayerReflectionDigestPacket dpkt = new RLProtocol.KICPlayerReflectionDigestPacket();
    public long lastDigestSent;
    int minhavg = 0;
    long minhtime = 0;

    
	public StreamPacketWindow()
	{
		
	}
	public void initWithMaxPacketCount(int _maxPacketCount)
	{
		packetCount = 0;
		nextIdx = -1;		
		maxPacketCount = _maxPacketCount;
		
		// The pool holds 512 nodes beyond maxPacketCount, so receiving can continue after the
		// overflow check below starts skipping ahead.
		int realMaxPacketCount = _maxPacketCount + REDUNDANCE_PACNUM;

		freeList = new StreamPacket();
		StreamPacket tmp = freeList;
		int i = 1;
		// Starts at 1 because the node created above is the first of realMaxPacketCount.
		while (i < realMaxPacketCount)
		{
			tmp = new StreamPacket().insertAfter(tmp);
			i ++;
		}
		
		File f = MyUtility.getExternalDirectory();
		String dirs = f.getAbsolutePath();
		dirs = dirs+"/Replay_Locker_Data/udpstats.log";
		
		
		File logFile = new File(dirs);
		logFile.delete();
		
		// cache file
		try
		{
			_udpstatsfile = new FileOutputStream(dirs);
		}
		catch (FileNotFoundException e)
		{
		}
		
		//reflection init
        try {
        	reflectionSocket = new DatagramSocket();
        } catch (SocketException e) {
        }
        
        
        
        reflectionDGPacket = new DatagramPacket(new byte[RLProtocol.PACKET_BUFFER_SIZE], 0);
        try {
        	reflectionDGPacket.setLength(RLProtocol.KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE);
            reflectionDGPacket.setAddress(InetAddress.getByName(RLConst.serverIPAddress()));
        } catch (UnknownHostException e) {
           
        }
        


        
        
        dpkt.header.p_type = (byte)0x82;
        dpkt.header.p_index = 0;
        dpkt.export(reflectionDGPacket.getData());
        
        lastDigestSent = System.currentTimeMillis();
        reflectionSocketStatus = -1;

	}
		
	
	
	// blocking
	// get the next packet off the network
	// return the packet length, 0 if nothing usable was read, -1 if there was no free buffer
	synchronized public int receiveFrom(MulticastSocket soc)
	{
		int ret = -1;
		
		
		// if there isn't enough space for the packet, clear out some and get a new buffer
		// no place to put this packet- this will pause until the other threads get all caught up
		if (freeList == null)
		{
			if (_udpstatsfile != null)
      if (DO_RECORD_UDPSTATS_MISSING)
			{
				if (head.packetIdx != nextIdx)
				{
					String trs = String.format("lost %d packets starting at index %d\n", head.packetIdxWithOrigin(nextIdx)-nextIdx, nextIdx);
					try
					{
						_udpstatsfile.write(trs.getBytes());
					}
					catch (IOException e)
					{
					}
				}
			}
			nextIdx = head.packetIdx;
		}		
		else
		{
			StreamPacket clientpkt = freeList;
			freeList = clientpkt.next;
			clientpkt.next = null;
			packetCount ++;
			
			try
			{
				clientpkt.readFromStream(soc);
				
				ret = clientpkt.packetLength;
				byte[] tmpByteArr = new byte[4];
				tmpByteArr[3] = clientpkt.packetType;
				tmpByteArr[2] = 0;
				tmpByteArr[1] = 0;
				tmpByteArr[0] = 0;
				
				int type = MyUtility.byteArrayToInt(tmpByteArr);
				//Process server reflection commands
				//----------------------------------------------------------------------------------------------------
				if(0 != (type & 0x80))
				{
					switch(type)
					{
					case RLProtocol.KIC_PLAYER_PTYPE_REFLECTCMD:	//KIC_PLYR_CMD_REFLECTION
						pkt.fill(clientpkt.packet);
						switch(pkt.u8_rr_cmd)
						{
						case RLProtocol.KIC_PLAYER_REFLECTION_CMD_REQUEST: //Send me network digest							
							// A digest is only answered when no reflection is running and the
							// receive percentage meets the requested minimum.
							if(!isReflecting() && u8_percentReceived >= pkt.u8_rr_minPercentage)
							{
								dpkt.u8_rd_percentageReceived = u8_percentReceived;
								dpkt.u16_rd_bitrate = u16_bitrate;
								
								dpkt.export(reflectionDGPacket.getData());
								
								reflectionDGPacket.setPort(pkt.u16_rr_reflectionPort);
								// Length 8 sends the digest header with no indexes.
								reflectionDGPacket.setLength(RLProtocol.KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE);
								reflectionSocket.send(reflectionDGPacket);
								Log.d("reflector",String.format("[RequestSend] Index:%d Bitrate:%d Percent:%d Padding:%d",
										dpkt.u32_rd_indexes,
										dpkt.u16_rd_bitrate,
										dpkt.u8_rd_percentageReceived,
										dpkt.u8_padding1));
							}
							break;
						case RLProtocol.KIC_PLAYER_REFLECTION_CMD_ENABLE: //Start Receiving
							rawSocket = soc;
							reflectionDGPacket.setPort(pkt.u16_rr_reflectionPort);
							// The port doubles as the reflecting flag; -1 means off.
							reflectionSocketStatus = pkt.u16_rr_reflectionPort;
							if(bDebugReflector)
								Log.d("reflector","Enabling reflection");
							break;
						case RLProtocol.KIC_PLAYER_REFLECTION_CMD_DISABLE: //Stop Receiving
							disableReflector();
							break;
						default:
							break;
						}
						break;
					}
					freePacket(clientpkt);
					ret = 0;
				}
				//----------------------------------------------------------------------------------------------------
				
				else
				{
					//Send reflection to ports!
					if(isReflecting())
					{
						// Reflection is tied to the socket that started it; a data packet from any
						// other socket stops it.
						if(soc.equals(rawSocket))
						{
							addReflectionIndex(clientpkt.packetIdx);
						}
						else
						{
							disableReflector();
						}
					}
					
					if (_udpstatsfile != null)
	      if (DO_RECORD_UDPSTATS_RECEIVED)
					{
						// cache the index
						String trs = String.format("0,%d\n", clientpkt.packetIdx);
						try
						{
							_udpstatsfile.write(trs.getBytes());
						}
						catch (IOException e)
						{
						}
					}
		
					
					// first packet- place without boundary condition checking
					if (nextIdx == -1)
					{
						head = tail = lastInserted = clientpkt;
						nextIdx = clientpkt.packetIdx;
					}
					else
					{				
						// clamp to valid range
						int pktidx = clientpkt.packetIdxWithOrigin(nextIdx);
						boolean b_shouldadd = true;
		
						if (pktidx-nextIdx <= 16773120)
						{
							
							// todo- check if there was a loop before insertion at the top- the generic sort below isn't enough
									
							// insert it into place
							if (head != null)
							{
								// reuse existing tail optimization
								if (pktidx > tail.packetIdxWithOrigin(nextIdx))
								{
									tail = clientpkt.insertAfter(tail);
								}
								else // insertion- worst case O(n)
								{
									if (pktidx < head.packetIdxWithOrigin(nextIdx))
									{
										clientpkt.next = head;
										head = clientpkt;
									}
									else
									{
										StreamPacket lastPkt = null;
										// Scanning resumes from the last insertion when it is not
										// past the new index, which shortens runs of reordered
										// packets.
										if (lastInserted.packetIdxWithOrigin(nextIdx) <= pktidx)
										{
											lastPkt = lastInserted;
										}
										else
										{
											lastPkt = head;
										}
										
										while (lastPkt.next != null)
										{
											// insert here
											if (lastPkt.next.packetIdxWithOrigin(nextIdx) > pktidx)
											{
												break;
											}
											lastPkt = lastPkt.next;
										}
										// dupe detect
										if (clientpkt.packetIdx == lastPkt.packetIdx) 
										{
											if (_udpstatsfile != null)
	      if (DO_RECORD_UDPSTATS_DUPLICATE)
											{
												// cache the index
												String trs = String.format("Duplicate Packet Index %d\n", clientpkt.packetIdx);
												try
												{
													_udpstatsfile.write(trs.getBytes());
												}
												catch (IOException e)
												{
												}											
											}
											
											b_shouldadd = false;
											// lastInserted must point at a node still in the list,
											// because clientpkt goes back to the free list.
											lastInserted = lastPkt;
											freePacket(clientpkt);
										}
										else
										{
											clientpkt.insertAfter(lastPkt);
											lastInserted = clientpkt;
										}
									}
									
									if ( (b_shouldadd)
											&&
								(_udpstatsfile != null)
											&&
								DO_RECORD_UDPSTATS_REORDERING
								)
									{
					
										// if an old packet was received via reordering, report any changes
										int idxdiff = tail.packetIdxWithOrigin(nextIdx)-pktidx;
										
										String trs = String.format("packet %d arrived out of order (%d packets behind latest packet idx %d)\n", clientpkt.packetIdx, idxdiff, tail.packetIdx);
										try
										{
											_udpstatsfile.write(trs.getBytes());
										}
										catch (IOException e)
										{
										}
									}
								}
							}								
							else // empty case
							{
								head = tail = lastInserted = clientpkt;
							}							
						}		
						else
						{
							if (_udpstatsfile != null)
	      if (DO_RECORD_UDPSTATS_REORDERING)
							{
									int idxdiff = 0;
				
									if (nextIdx < clientpkt.packetIdx)
										idxdiff = nextIdx+16777216-clientpkt.packetIdx;
									else
										idxdiff = nextIdx-clientpkt.packetIdx;
									
									String trs = String.format("packet %d arrived too late to be used (%d packets behind start of window)\n", clientpkt.packetIdx, idxdiff);
									try
									{
										_udpstatsfile.write(trs.getBytes());
									}
									catch (IOException e)
									{
									}
								}
								
							freePacket(clientpkt);
						}
										

						// force to view mode if we just overflowed
						if (packetCount >= maxPacketCount)
						{
							if (_udpstatsfile != null)
	      if (DO_RECORD_UDPSTATS_MISSING)
							{
								if (nextIdx != head.packetIdx)
								{
									String trs = String.format("lost %d packets starting at index %d\n", head.packetIdxWithOrigin(nextIdx)-nextIdx, nextIdx);
									try
									{
										_udpstatsfile.write(trs.getBytes());
									}
									catch (IOException e)
									{
									}
								}
							}

							// skip ahead to the head packet
							nextIdx = head.packetIdx;
						}
					}		
				}				
			}
			catch (SocketTimeoutException e)
			{				
				if (clientpkt != null)
				{
					freePacket(clientpkt);
				}				
				ret = 0;
			}
			catch (Exception e)
			{
				
				if (clientpkt != null)
				{
					freePacket(clientpkt);
				}				
				ret = 0;
			}
		}
		return ret;
	}
	
	
	public synchronized int nextPacket(byte[] retdata)
	{
		int retlen = -1;
		// check if the next packet is in the list
		// if it is, or if viewing frozen stream, return the next packet
		if (head != null && (flushed == true || head.packetIdx == nextIdx))
		{
			StreamPacket pkt = head;
			// Indexes are 24-bit, so 0xFFFFFF is followed by 0.
			nextIdx = (pkt.packetIdx+1)&0xFFFFFF;
		
			// remove from list
			head = pkt.next;
			// No pointer may keep referring to a freed node; when the list empties, both become
			// null along with head.
			if (MyUtility.equal(lastInserted, pkt))
			{
				lastInserted = head;
			}
			if (MyUtility.equal(tail, pkt))
			{
				tail = head;
			}

			retlen = pkt.packetLength;
			
			System.arraycopy(pkt.packet, 0, retdata, 0, pkt.packetLength);
			freePacket(pkt);
		}
		else if (flushed == true)
		{
			flushed = false;
			nextIdx = -1;
		}
	
		return retlen;
	}
	
	/**
	 * Every free undoes one packetCount increment from receiveFrom.
	 */
	private void freePacket(StreamPacket pkt)
	{
		// return the packet to the free list
		if (freeList != null)
		{
			pkt.insertAfter(freeList);
		}
		else
		{
			pkt.next = null;
			freeList = pkt;
		}
		packetCount--;
	}
	
	public boolean flushed;
	public void clearBuf()
	{
		// drain the buffered packets, then reset the window
		flushed = true;
	}	
	
	/**
	 * Counts the nodes reachable from hd; 0 for null.
	 */
	public int checkSize(StreamPacket hd)
	{
		StreamPacket tmp = hd;
		int retval = 0;
		while(tmp != null)
		{
			tmp = tmp.next;
			retval++;
		}
		return retval;
	}
	
	private void sendReflectionPacket()
	{
		dpkt.u8_rd_percentageReceived = u8_percentReceived;
		dpkt.u16_rd_bitrate = u16_bitrate;
		dpkt.export(reflectionDGPacket.getData());
		try
		{
			Log.d("reflector",String.format("[PackSend] Index:%d Bitrate:%d Percent:%d Padding:%d",
					dpkt.u32_rd_indexes,
					dpkt.u16_rd_bitrate,
					dpkt.u8_rd_percentageReceived,
					dpkt.u8_padding1));

			reflectionSocket.send(reflectionDGPacket);
		}
		catch (IOException e)
		{
		}
		lastDigestSent = System.currentTimeMillis();
		// Drops the appended indexes even when the send failed.
		reflectionDGPacket.setLength(RLProtocol.KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE);
	}
	
	public void receiveTimedOut()
	{
		if(isReflecting())
		{
			long ld = System.currentTimeMillis()-lastDigestSent;
			// An empty digest goes out only after the longer timeout; one carrying indexes goes
			// out after the shorter one. The timeouts are in seconds, ld in milliseconds.
			if(ld > EMPTY_DIGEST_TIMEOUT*1000 ||
				(reflectionDGPacket.getLength() > RLProtocol.KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE &&
						ld > DIGEST_TIMEOUT*1000))
				sendReflectionPacket();
		}
	}
	
    public void disableReflector()
    {
    	reflectionSocketStatus = -1;
    	reflectionDGPacket.setLength(RLProtocol.KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE);
    	if(bDebugReflector)
			Log.d("reflector","Disabling reflection");
    }
    public void addReflectionIndex(int index)
    {    
    	// Each index adds 4 bytes after the 8-byte header.
    	int offset = reflectionDGPacket.getLength();
    	reflectionDGPacket.setLength(offset+((Integer.SIZE)/8));
    	
    	// append the index big-endian after the digest header
    	byte data[] = reflectionDGPacket.getData();
    	int i = 0;
    	data[offset+(i++)] = (byte)((index >> 24) & 0xFF);
    	data[offset+(i++)] = (byte)((index >> 16) & 0xFF);
    	data[offset+(i++)] = (byte)((index >> 8) & 0xFF);
    	data[offset+(i++)] = (byte)(index & 0xFF);
    	
    	// With MAX_DIGEST_SIZE 50, the 11th index brings the length to 8+44 = 52 and triggers a
    	// send.
    	if(reflectionDGPacket.getLength() >= MAX_DIGEST_SIZE)
    		sendReflectionPacket();
    }
    
    public short u8_percentReceived;
    public int u16_bitrate;

}
