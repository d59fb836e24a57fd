/*
 * Writes one camera's video frames to a temporary file and later moves that file to its final
 * name. initWithCameraId opens temp<id>.dat beside the given directory. addVideoFrame appends
 * frames serialized through RLMessage and tracks the furthest expected end.
 * completeFileWithBaseFilename closes the file and works out the final path and percentReceived,
 * and publish then renames it. closeUdpFile deletes the temporary file unless it was published.
 */
package kic.android.rl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RLVideoFile {
	private FileOutputStream udpFile;
	private long lastTimeStamp;
	private String tempFileNamePath;
	private String baseDir;
	private long largestFilePosition;
	
	public byte cameraId;
	public float percentReceived;
	
	public String finalFilePath;
	private boolean _isPublished;
	
	private RLMessage rlm;
	
	private int offsetFromGMT = 0;
	private boolean bUsing;
	
	public RLVideoFile(){
		rlm = new RLMessage();
		init();
	}
	public void init(){
		udpFile = null;
		lastTimeStamp = 0;
		tempFileNamePath="";
		baseDir="";
		largestFilePosition=0;
		
		cameraId=0;
		percentReceived = 0;
		
		finalFilePath = null;
		_isPublished = false;
		
		bUsing = false;
	}
	
	public void updateTimeOffset(int offset){
		offsetFromGMT = offset;
	}
	
	public void initWithCameraId(byte cId,String dir){
		init();
		
		cameraId = cId;
		baseDir = dir;
		File localDir = new File(dir);
		tempFileNamePath = localDir.getParent()+String.format("/temp%d.dat",cameraId);
		File tempFile = new File(tempFileNamePath);
		tempFile.delete();
		tempFile.getParentFile().mkdirs();
		try {
			udpFile = new FileOutputStream(tempFileNamePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bUsing = true;
	}
	public long addVideoFrame(RLVideoData_v2 vData){
		long retval = 0;
		if(udpFile!=null){
			// A frame with the same timestamp as the one before is skipped; the zero check lets
			// the first frame through even when its timestamp is 0.
			if(largestFilePosition==0 || vData.timestamp!=lastTimeStamp){
				if(vData.estimatedFrameEnd()>largestFilePosition){
					largestFilePosition = vData.estimatedFrameEnd();
				}
				
				rlm.messageAsVideoPacketWithData_v2(vData,offsetFromGMT);
				retval = rlm.writeToFile(udpFile);
				rlm.delete();
				lastTimeStamp = vData.timestamp;
			}
		}
		
		return retval;
	}
	
	public boolean completeFileWithBaseFilename(String baseFilename){
		boolean retval = false;
		if(udpFile!=null){
			// Stays false until an added frame had a positive estimated end.
			if(largestFilePosition!=0){
				if(cameraId==1){
					// baseDir is joined without a separator; for base name clip, camera 1 gives
					// clip.new and camera 2 gives clip.2.
					finalFilePath = baseDir + String.format("%s.new", baseFilename);
				}else{
					finalFilePath = baseDir + String.format("%s.%d", baseFilename,cameraId);
				}
				
				try {
					udpFile.close();
				} catch (IOException e) {
				}
				udpFile = null;
				File tempFile = new File(tempFileNamePath);
				long filesize = tempFile.length();
				
				// Compares the bytes written with the furthest expected end: 900 bytes against
				// 1000 gives 90.0.
				percentReceived = (float)(100*(double)filesize/(double)largestFilePosition);
				
				retval = true;
			}
		}
		
		return retval;
	}
	
	public void publish(){
		if(_isPublished==false){
			File tempFile = new File(tempFileNamePath);
			tempFile.renameTo(new File(finalFilePath));
			_isPublished = true;
		}
	}
	
	public boolean isPublished(){return _isPublished;}
	public boolean isComplete(){
		return finalFilePath!=null;
	}
	
	public void closeUdpFile(){
		if(udpFile!=null){
			try {
				udpFile.close();
			} catch (IOException e) {
			}
			udpFile = null;
		}
		
		if(_isPublished==false){
			File tempFile = new File(tempFileNamePath);
			tempFile.delete();
		}
	}
	
	public boolean isUsing(){
		return bUsing;
	}
}
