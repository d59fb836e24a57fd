/*
 * Constants and packet layouts for the camera and player wire formats, all big-endian. Camera
 * packets start with a 4-byte word holding an 8-bit type and a 24-bit length. Player packets start
 * with a KICPlayerHeader of an 8-bit type and a 24-bit index. The nested classes either parse
 * received byte arrays (init, fill, fill_infoonly) or build outgoing bytes (export, toBytes). As
 * members of an interface they are implicitly public and static, so they can be created without an
 * enclosing instance.
 */
package kic.android.rl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import utility.MyUtility;

public interface RLProtocol 
{
	/**
	 * Multicast address
	 */
	public static final String MULTICAST_ADDR = "224.0.0.1";
	
	/**
	 * Server port
	 */
	public static final int SERVER_PORT = 50010;
	
	/**
	 * Listen port
	 */
	public static final int LISTEN_PORT = 50001;
	
	/**
	 * Protocol version
	 */
	public static final String KIC_PLAYER_PROTOCOL_VERSION = "1.7";
	
	/**
	 * <b>RESET</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_RESET = 0x00;
	
	/**
	 * <b>OLD VIDEO</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_OLDVIDEO = 0x01;
	
	/**
	 * <b>QOSCONFIG</b> packet: configuration of QoS parameters.
	 */
	public static final int KIC_PLAYER_PTYPE_QOSCONFIG = 0x02;
	
	/**
	 * <b>QOSREPORT</b> packet: QoS report.
	 */
	public static final int KIC_PLAYER_PTYPE_QOSRREPORT = 0x03;
	
	/**
	 * <b>PLAYER VIDEO</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_VIDEO = 0x04;
	
	/**
	 * <b>OLD VIDEOREF</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_OLDVIDEOREF = 0x05;
	
	/**
	 * <b>SET INFO</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_SETINFO = 0x06;
	
	/**
	 * <b>QOS POLL</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_QOSPOLL = 0x80;
	
	/**
	 * Reflection commands
	 */
	public static final int KIC_PLAYER_REFLECTION_CMD_REQUEST = 0x00;
	public static final int KIC_PLAYER_REFLECTION_CMD_ENABLE = 0x01;
	public static final int KIC_PLAYER_REFLECTION_CMD_DISABLE = 0x02;
	/**
	 * <b>VIDEOREF</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_VIDEOREF = 0x82;
	
	/**
	 * <b>REFLECT-CMD</b> packet.
	 */
	public static final int KIC_PLAYER_PTYPE_REFLECTCMD = 0x81;
	
	/**
	 * Video packet PTYPE field value.
	 */
	public static final byte KIC_CAMERA_PTYPE_VIDEO = 0x01;
	
	/**
	 * Start recording packet PTYPE field value.
	 */
	public static final byte KIC_CAMERA_PTYPE_STARTRECORD = 0x02;
	
	/**
	 * Stop recording packet PTYPE field value.
	 */
	public static final byte KIC_CAMERA_PTYPE_STOPRECORD = 0x03;
	
	/**
	 * Dimensions of standard images
	 */
	public static final int STANDARD_WIDTH = 480;
	public static final int STANDARD_HEIGHT = 320;
	
	/**
	 * Packet buffer size
	 */
	public static final int PACKET_BUFFER_SIZE = 2000;
	
	/**
	 * Socket buffer size
	 */
	public static final int SOCKET_BUFFER_SIZE = 1750000;
	
	public static final int MAX_VIDEOBUFFER_UDP_PACKETS = 200;
	
	public static final int TRANSMIT_HEADER_SIZE = 12;
	
	/**
	 * QoS algorithm types
	 */
	public static final int KIC_QOSALG_PERIODIC = 0;
	public static final int KIC_QOSALG_USEIP    = 1;
	public static final int KIC_QOSALG_RANDOM   = 2;
	public static final int KIC_QOSALG_SERVER   = 3;
	public static final int KIC_QOSALG_POLL     = 4;
	
	/**
	 * 4-byte type/length word + 4-byte timestamp + 4-byte GMT offset, matching both
	 * KICCameraVideoFrame.toBytes and RLMessage.writeToFile.
	 */
	public static final int KIC_CAMERA_VIDEO_HEADER_SIZE = 12;
	
	public static final int KIC_CAMERA_HEADER_SIZE = 4;
	
	public static final int KIC_CAMERA_SYNCOP_MESSAGE_SIZE = 13;
	
	/**
	 * The constructor keeps the low 8 bits of type and the low 24 bits of length, so type 1 with
	 * length 100 gives 0x01000064. Lengths above 0xFFFFFF lose their high bits.
	 */
	public class KICCameraHeader {
	    public int p_type_length;
	    public KICCameraHeader() {
	    	p_type_length = 0;
	    }
	    public KICCameraHeader(int type, int length) {
	    	p_type_length = (type & 0xFF)<<24 | (length & 0x00FFFFFF);
	    }
	}
	
	public class KICCameraVideoFrame {
	    KICCameraHeader header;
	    int v_timestamp;
	    int v_tzSecondsFromGMT;
	    byte[] v_data;
	    
	    /**
	     * ByteBuffer defaults to big-endian, so the output is the three 4-byte header ints
	     * followed by v_data. header and v_data must be set before calling.
	     */
	    public byte[] toBytes() {       
			byte[] result=null;
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream( );
	    	try{
	    		byte[] bytes = ByteBuffer.allocate(4).putInt(header.p_type_length).array();
	    		
	    		baos.write(bytes); 
	    		
	    		bytes = ByteBuffer.allocate(4).putInt(v_timestamp).array();
	    		baos.write(bytes); 
	    		
	    		bytes = ByteBuffer.allocate(4).putInt(v_tzSecondsFromGMT).array();
	    		baos.write(bytes); 
	    		
	    		baos.write(v_data); 
	    		
	    		result = baos.toByteArray();
	    		
	    	} catch ( IOException e ) {

	    	}
			
	    	return result;
	    }
	}
	
	/**
	 * <b>KICPlayerHeader</b> a structure for the player packet header.
	 */
	public static final int KIC_PLAYER_HEADER_SIZE = 4;
	public class KICPlayerHeader 
	{
	    public byte p_type;
	    public int p_index;
	    
	    public KICPlayerHeader(int type_index) 
	    {
	        setUp(type_index);
	    }
	    
	    public KICPlayerHeader(byte[] data)
	    {
	    	if(data != null) init(data);
	    }
	    
	    public KICPlayerHeader()
	    {	
	    	
	    }
	    
	    /**
	     * Needs at least 4 bytes. Bytes 01..03 form an unsigned 24-bit index, so 04 00 01 02 gives
	     * type 4 and index 258.
	     */
	    public void init(byte[] data)
	    {
	    	p_type =  data[0];
	    	p_index =  (((data[1]&0xFF)<<16)+((data[2]&0xFF)<<8)+(data[3]&0xFF));
	    }
	    
	    /**
	     * Set up header
	     * @param type_index - int
	     */
	    public void setUp(int type_index){
	        // The cast keeps a signed byte, so a top byte of 0x82 is stored as -126; the index is
	        // the low 24 bits of the word.
	        p_type = (byte) (type_index>>24);
	        p_index = (0x00FFFFFF&type_index);
	    }
	}
	
	public static final int KIC_PLAYER_REFLECTION_COMMAND_PACKET_SIZE = 8;
	
	/**
	 * Reflection command packet.
	 */
	public class KICPlayerReflectionCommandPacket 
	{
	    int u16_rr_reflectionPort;
	    byte u8_rr_cmd;
	    short u8_rr_minPercentage;
	    KICPlayerHeader header;
	    
	    public KICPlayerReflectionCommandPacket()
	    {
	      header = new KICPlayerHeader();
	    }
	    
	    /**
	     * header.init consumes the first four bytes, and the later reads reach up to byte 7, so
	     * packet must hold at least KIC_PLAYER_REFLECTION_COMMAND_PACKET_SIZE bytes.
	     */
	    public void fill(byte[] packet)
	    {
	    	header.init(packet);
	    	u16_rr_reflectionPort = MyUtility.byteArrayToInt(packet, 2, 4);
	    	u8_rr_minPercentage = (short) MyUtility.byteArrayToInt(packet, 1, 6);
	    	u8_rr_cmd = (byte) MyUtility.byteArrayToInt(packet, 1, 7);

	    	
	    }
	    
	}
	public static final int KIC_PLAYER_REFLECTION_DIGEST_HEADER_SIZE = 8;
	
	public class KICPlayerReflectionDigestPacket 
	{
	  int u16_rd_bitrate;
	  short u8_rd_percentageReceived;
	  short u8_padding1;
	  long u32_rd_indexes;
	  KICPlayerHeader header;
	  
	  public KICPlayerReflectionDigestPacket()
	  {
		  header = new KICPlayerHeader();
	  }
	  
	  
	  /**
	   * Writes 8 bytes: the type, the 24-bit index, the 16-bit bitrate high byte first, then the
	   * percentage and padding bytes. packet_v must hold at least 8 bytes.
	   */
	  public void export(byte[] packet_v)
	  {
		  int i = 0;
		  packet_v[i++] = header.p_type;
		  packet_v[i++] = (byte) ((header.p_index>>16)&0xFF);
		  packet_v[i++] = (byte) ((header.p_index>>8)&0xFF);
		  packet_v[i++] = (byte) (header.p_index&0xFF);
		  packet_v[i++] = (byte) ((u16_rd_bitrate >> 8)&0xFF);
		  packet_v[i++] = (byte) (u16_rd_bitrate&0xFF);
		  packet_v[i++] = (byte) (u8_rd_percentageReceived&0xFF);
		  packet_v[i++] = (byte)(u8_padding1&0xFF);
	  }
	 
	}
	
	public static final int KIC_PLAYER_SET_INFO_PACKET_SIZE = 14;
	
	public class KICPlayerSetInfoPacket 
	{
	    public long u32_si_timestamp;
	    public long u32_si_duration;
	    public short u8_si_setId;
	    public short u8_si_setType;
	    public KICPlayerHeader header = new KICPlayerHeader();
	    
	    /**
	     * An array too short for the reads shows up as an IndexOutOfBoundsException and yields
	     * false. Fields read before the failure keep their new values.
	     */
	    public boolean fill(byte[] data)
	    {
	    	boolean result = true;
	    	try{
		    	header.init(data);
		    	u32_si_timestamp = MyUtility.byteArrayToLong(data, 4, 4);
		    	u32_si_duration = MyUtility.byteArrayToLong(data, 4, 8);
		    	u8_si_setId = (short) MyUtility.byteArrayToInt(data, 1, 12);
		    	u8_si_setType = (short) MyUtility.byteArrayToInt(data, 1, 13);
	    	}catch(IndexOutOfBoundsException e)
	    	{
	    		result = false;
	    	}
	    	return result;
	    }
	}
	
	public static final int KIC_PLAYER_VIDEO_HEADER_SIZE = 16;
	public static final int KIC_PLAYER_MAX_PACKET_SIZE = 1466;
	/**
	 * 1466 - 16 = 1450 bytes, which is the capacity of each KICPlayerVideoPacket.v_payload.
	 */
	public static final int UDP_VIDEO_PAYLOAD_BYTES = KIC_PLAYER_MAX_PACKET_SIZE - KIC_PLAYER_VIDEO_HEADER_SIZE;
	
	public class KICPlayerVideoPacket 
	{
	    public long v_timestamp;
	    public long v_filepos;
	    public byte v_frame_index;
	    public byte v_frame_total;
	    public int v_streamId;
	    public int v_setId;
	    public byte[] v_payload = new byte[UDP_VIDEO_PAYLOAD_BYTES];
	    public KICPlayerHeader header = new KICPlayerHeader();
	    
	    /**
	     * Read cursor shared by the my* helpers; each fill variant resets it to 0, so packets
	     * parse independently.
	     */
	    private int index = 0;
	    
	    /**
	     * Four-byte scratch: it first receives the file-position bytes, then byte 3 is overwritten
	     * for the stream and set ids. The & 0xFF keeps only the low 8 bits of each result.
	     */
	    private byte[] tmpStSeID = new byte[4];
		/**
		 * Parses 4 header + 4 timestamp + 4 filepos + 4 single bytes = 16 header bytes, then
		 * copies total_length-16 payload bytes. Packets of other types leave every field but
		 * header untouched. A total_length above 1466 or below 16 makes the copy throw, which is
		 * printed and swallowed.
		 */
		public void fill(byte[] data, int total_length)		
		{
			index = 0;
			try
			{		
				header.setUp(myReadInt(data));
				if(header.p_type == KIC_PLAYER_PTYPE_VIDEO)
				{
					v_timestamp = myReadLong_4(data);
					myReadBytes(data,tmpStSeID,4);
					v_filepos = MyUtility.byteArrayToLong(tmpStSeID, 4, 0);
					v_frame_index = myReadByte(data);
					v_frame_total = myReadByte(data);
					tmpStSeID[3] = myReadByte(data);
		
					v_streamId = (MyUtility.byteArrayToInt(tmpStSeID)& 0xFF);
					tmpStSeID[3] = myReadByte(data);
		
					v_setId = (MyUtility.byteArrayToInt(tmpStSeID)&0xFF);
					
					System.arraycopy(data, index, v_payload, 0, total_length - KIC_PLAYER_VIDEO_HEADER_SIZE);
				}
			}catch(IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}	
		

		/**
		 * Same header parse as fill without copying the payload, for callers that need only the
		 * metadata.
		 */
		public void fill_infoonly(byte[] data, int total_length)		
		{
			index = 0;
			try
			{		
				header.setUp(myReadInt(data));
				if(header.p_type == KIC_PLAYER_PTYPE_VIDEO)
				{
					v_timestamp = myReadInt(data);
					
					v_filepos = myReadInt(data);
					v_frame_index = myReadByte(data);
					v_frame_total = myReadByte(data);
					tmpStSeID[3] = myReadByte(data);
		
					v_streamId = (MyUtility.byteArrayToInt(tmpStSeID)& 0xFF);
					tmpStSeID[3] = myReadByte(data);
		
					v_setId = (MyUtility.byteArrayToInt(tmpStSeID)&0xFF);
				}
			}catch(IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}	
		
		private long myReadLong_4(byte[] data)
		{
			// The shifts and sum run in int before the cast, so a first byte of 0x80 or more
			// yields a negative long.
			long retval =  (long)(((data[index]&0xFF)<<24) + ((data[index+1]&0xFF)<<16)+((data[index+2]&0xFF)<<8)+(data[index+3]&0xFF));
			index = index+4;
			return retval;
		}
		
		private int myReadInt(byte[] data)
		{
			// Big-endian: 04 00 00 07 gives 0x04000007, which setUp splits into type 4 and index
			// 7.
			int retval =  (((data[index]&0xFF)<<24) + ((data[index+1]&0xFF)<<16)+((data[index+2]&0xFF)<<8)+(data[index+3]&0xFF));
			index = index+4;
			return retval;
		}
		
		private byte myReadByte(byte[] data)
		{
			byte retval = data[index];
			index++;
			return retval;
		}
		
		private void myReadBytes(byte[] data, byte [] des, int length)
		{
			System.arraycopy(data, index, des, 0, length);
			index = index + length;
		}
	}
	
}
