package utility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class MyLog 
{
	private String path = "";
	private BufferedWriter writer = null;
	
	private final int BUF_SIZE = 30;
	private String buf = "";
	private int bufCount = 0;
	
	public MyLog(String logFile)
	{
		setPath(logFile);
	}
	
	public void setPath(String p)
	{
		path = p;
	}
	
	// return success if the function don't run into any errors.	
	public boolean startLog()
	{
		boolean success = true;
		stopLog();	// a writer still open from write is closed first, so its lines reach the file
		
		try 
		{					// true indicates append, don't overwrite
			writer = new BufferedWriter(new FileWriter(path, true));
			
		} catch (IOException e) {
			
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public void stopLog ()
	{
		if (writer != null)
		{
			try
			{
				writer.close();
				
			} catch (IOException e) {

				e.printStackTrace();
			}
			writer = null;
		}
	}
	
	/**
	 * Opens the file on first use and leaves it open, so lines reach disk only when stopLog or the
	 * next startLog closes it or the BufferedWriter fills.
	 */
	public void write(String s)
	{
		if (writer != null || startLog())
		{
			try 
			{
				writer.append(s);
				writer.newLine();
				
			} catch (IOException e) {

				e.printStackTrace();
			}	
		}
	}
	
	public void immediateWrite(String s)
	{
		// Lines still waiting in the packWrite batch go first, so none is lost when logging stops
		s = buf + s;
		buf = "";
		bufCount = 0;
		startLog();
		write(s);
		stopLog();
	}
	
	public void packWrite(String s)
	{
		// Lines are buffered and flushed to the file once the buffer is full
		if (bufCount == BUF_SIZE)
		{
			buf += s + "\n";
			if (startLog())
			{
				try {
					writer.append(buf);
					
				} catch (IOException e) {}
				
				stopLog();
			}
			bufCount = 0;
			buf = "";
		} else {
			
			buf += s + "\n";
			bufCount ++;
		}
	}
}
