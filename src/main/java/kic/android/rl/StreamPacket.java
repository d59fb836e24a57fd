/*
 * Receives one datagram into a reusable 1476-byte buffer and reads the header's index and type;
 * instances chain through next.
 */
package kic.android.rl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class StreamPacket {
	public StreamPacket next;

	private RLProtocol.KICPlayerHeader header;
	public byte[] packet;

	private DatagramPacket dgPacket;
	private int receivePktLength=0;
	
	public int packetIdx;
	public int packetLength;
	public byte packetType;

	public InetAddress receivedAdd;
	
	public StreamPacket(){
		header = new RLProtocol.KICPlayerHeader();
		packet = new byte[1476];
		dgPacket = new DatagramPacket(this.packet, this.packet.length);
		receivePktLength = 0;
	}

	public void readFromStream(MulticastSocket socket)throws Exception{
		// receive shrinks the packet length to the last datagram's size, so the length is restored
		// before each call.
		if(receivePktLength<1476)
		dgPacket.setLength(1476);
		socket.receive(this.dgPacket);
		receivedAdd = this.dgPacket.getAddress();
		packetLength = dgPacket.getLength();
		header.init(packet);
		packetIdx = header.p_index;
		packetType = header.p_type;
		if(packetType==RLProtocol.KIC_PLAYER_PTYPE_SETINFO){
			System.out.println("Receive SetInfo packet");
		}
	}
	
	StreamPacket insertAfter(StreamPacket pkt){
		next = pkt.next;
		pkt.next = this;
		return this;
	}

	/**
	 * Unwraps the 24-bit index: with origin 16777000, index 10 becomes 16777226.
	 */
	int packetIdxWithOrigin(int originIdx){
		int retval = packetIdx;
		if(packetIdx<originIdx){
			retval += (1<<24);
		}

		return retval;
	}
}
