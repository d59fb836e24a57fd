/*
 * Builds and reads the names of a recording set: a main file with sibling files ending .2, .3 and
 * .4, thumbnails under a thumbs/ folder and cached values under data/, all inside the static
 * directory. Every method is static and uses the directory, date format and bitmap options that
 * init sets, so init must run before the path builders give the intended names. Thumbnail and data
 * names embed the source file's modification time, so a changed source gets a new cache name. File
 * headers are read with DataInputStream, and the static arrays data and tmpBytes are scratch
 * buffers reused by every call.
 */
package utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kic.android.rl.RLProtocol;

public class MySort 
{
    public static final String THUMB_EXT = "rlp";
    
    /**
     * Decode options used by getThumbImage_path; callers may replace them through init.
     */
    public static BitmapFactory.Options opt = new BitmapFactory.Options();
    public static SimpleDateFormat simDateFormat = new SimpleDateFormat();
    /**
     * Joined to file names by plain concatenation, so it needs a trailing separator for names such
     * as directory + "thumbs/" to fall inside it.
     */
    public static String directory = "";
    
    /**
     * Receives each thumbnail payload; a payload longer than this array makes the read throw
     * IndexOutOfBoundsException, which getThumbImage_path catches, and then it returns null.
     */
    private static byte[] data = new byte[150000];
    /**
     * Holds the four raw timestamp bytes that getPlayTime reads before converting them.
     */
    private static byte[] tmpBytes = new byte[4];
    
    public static void init(BitmapFactory.Options opt, SimpleDateFormat simDateFormat, String directory)
    {
        MySort.opt = opt;
        MySort.simDateFormat = simDateFormat;
        MySort.directory = directory;
    }
    
    public static void init(String eventsPath)
    {
        // kk gives hours 1 to 24, and GMT keeps generated names the same whatever the device's
        // time zone.
        SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyy-MM-dd kk_mm_ss Z");
        simDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        BitmapFactory.Options optSort = new BitmapFactory.Options();
        // Decoded bitmaps are half width and half height, and RGB_565 stores two bytes per pixel
        // with no alpha.
        optSort.inPurgeable = true;
        optSort.inInputShareable = true;
        optSort.inSampleSize = 2;
        optSort.inPreferredConfig = Bitmap.Config.RGB_565;

        init(optSort, simDateFormat, eventsPath);

    }


    public static Bitmap getThumbImage(String filename)
    {
        String path = directory + filename;
        return getThumbImage_path(path);
    }

    /**
     * Returns null when the file is missing, empty or unreadable, or when its payload does not fit
     * in the data array.
     */
    public static Bitmap getThumbImage_path(String path)
    {
        File f = new File(path);
        Bitmap bitmap = null;
        if(f != null && f.exists())
        {
            try (FileInputStream fis = new FileInputStream(path);
                DataInputStream dis = new DataInputStream(fis))
            {
                RLProtocol.KICCameraHeader tpkt = new RLProtocol.KICCameraHeader();
                
                if(dis.available() != 0)
                {
                    tpkt.p_type_length = dis.readInt();
                    // Only the low 24 bits hold the length, and 8 is subtracted to get the payload
                    // size; for example, 0x01000408 keeps 0x000408, which is 1032, leaving 1032 -
                    // 8 = 1024 bytes.
                    tpkt.p_type_length = (tpkt.p_type_length & 0x00FFFFFF) - 8;
                    
                    // skip the remaining two header words
                    dis.readInt();
                    dis.readInt();
                    
                    // Reads into the shared array, so the result must be decoded before any other
                    // call reuses it.
                    dis.read(data, 0, tpkt.p_type_length);
                    
                    // Decode with sample size 2, then restore the shared sample size
                    int sample = opt.inSampleSize;
                    // The shared options may carry another sample size from init, so it is forced
                    // to 2 for this decode and then put back.
                    opt.inSampleSize = 2;
                    bitmap = MyUtility.loadBitmapFromByteArray(data, 0, tpkt.p_type_length, opt);
                    opt.inSampleSize = sample;
                }
                
            } catch (FileNotFoundException e) {
                
                e.printStackTrace();
            } catch (IOException e) {
                
                e.printStackTrace();
                
            } catch (IndexOutOfBoundsException e) {
            }
            
        }
        
        return bitmap;
    }

    public static boolean isFileExistsAtPath(String pathname)
    {
        File f = new File(pathname);
        
        return f.exists();
    }

    /**
     * Checks for the .4 sibling inside directory, whatever extension filename has.
     */
    public static boolean dotSfileExists(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotName = baseName + ".4";
        String path = directory + dotName;
        return isFileExistsAtPath(path);
    }

    public static boolean dot3fileExists(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotName = baseName + ".3";
        String path = directory + dotName;
        return isFileExistsAtPath(path);
    }

    public static boolean dot2fileExists(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotName = baseName + ".2";
        String path = directory + dotName;
        return isFileExistsAtPath(path);
    }

    public static String dot1name(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".1";
        return dotSName;
    }

    public static String dot2name(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".2";
        return dotSName;
    }

    public static String dot3name(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".3";
        return dotSName;
    }

    public static String dotSname(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".4";
        return dotSName;
    }

    public static String dotNname(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".new";
        return dotSName;
    }

    public static String dotTname(String filename)
    {
        String baseName = deleteFileExtension(filename);
        String dotSName = baseName + ".TMP";
        return dotSName;
    }

    /**
     * Adds the offset to the timestamp, wraps the sum into a single day and formats it on a
     * 12-hour clock with seconds; for example, 3661 + 0 gives 1:01:01 AM.
     */
    public static String playTimeToString(long vidtimestamp, int secondsFromGMT)
    {
        String mm = "0";
        String ss = "0";
        String tail = "";

        long vts = vidtimestamp + secondsFromGMT;

        // For a negative sum, the extra day added below lifts it into range; for example, -60
        // gives outTime 0, so vts becomes 86340, which is 23 hours, 59 minutes and 0 seconds,
        // printed as 11:59:00 PM.
        int outTime = (int)Math.abs(vts / (86400));  // how many days

        if (vts < 0)
            vts = vts + (60 * 60 * 24 * (outTime+1));
        else
            vts = vts - (60 * 60 * 24 * outTime);

        int hhi = (int)(vts / (60 * 60));
        long l  =  vts - (  (60 * 60) * hhi);
        int mmi = (int)(l/ (60));
        int ssi = (int)(l - (60 * mmi));

        if(hhi > 12)
        {
            hhi = hhi - 12;
            tail = " PM";
        }
        else if(hhi == 12)
        {
            tail = " PM";
        }
        else if(hhi == 0)
        {
            hhi = hhi + 12;
            tail = " AM";
        }
        else
        {
            tail = " AM";
        }
        if(mmi < 10)
        {
            mm = "0"+ (mmi);
        }
        else
        {
            mm=""+ (mmi);
        }
        if(ssi < 10)
        {
            ss = "0" + (ssi);
        }
        else
        {
            ss = ""+ (ssi);
        }
        return hhi + ":" + mm + ":" + ss + tail;
    }

    /**
     * Returns "00:00:00" when the file is missing, empty or fails to read.
     */
    public static String getPlayTime(String filename)
    {
        String playTime = "00:00:00";
        if(isFileExistsAtPath(directory + filename))
        {
            try (FileInputStream fis = new FileInputStream(directory+filename);
                DataInputStream dis = new DataInputStream(fis))
            {
                RLProtocol.KICCameraHeader myPKTH = new RLProtocol.KICCameraHeader();

                if(dis.available() != 0)
                {
                    // pkt identifier (typlen) and pkt size
                    myPKTH.p_type_length = dis.readInt();

                    // vidtimestamp
                    dis.read(tmpBytes, 0, 4);
                    // The four bytes after the first header word are converted by
                    // MyUtility.byteArrayToLong and divided by 1000 before formatting.
                    long vidtimestamp = MyUtility.byteArrayToLong(tmpBytes, 4, 0) / 1000;

                    // The next header word is the offset passed to playTimeToString as
                    // secondsFromGMT.
                    int secondsFromGMT = dis.readInt();

                    playTime = playTimeToString(vidtimestamp, secondsFromGMT);
                }

            } catch (FileNotFoundException e) {
                
            } catch (IOException e) {
                
            }
        }
        return playTime;
    }

    /**
     * File.length gives 0 for a missing file, so absent siblings add nothing; a 1,048,576-byte
     * main file with a 524,288-byte .2 file gives 1.5.
     */
    public static float sizeOfSetInMB(String filename)
    {
        File f = new File(directory + filename);
        String basename = deleteFileExtension(filename);
        float MB = f.length() / (1024F * 1024);

        String dotname = basename + ".2";
        File f1 = new File(directory + dotname);
        MB = (float)(MB + f1.length() / (1024.0 * 1024));

        dotname = basename + ".3";
        File f2 = new File(directory + dotname);
        MB = (float)(MB + f2.length() / (1024.0 * 1024));

        dotname = basename + ".4";
        File f3 = new File(directory + dotname);
        MB = (float)(MB + f3.length() / (1024.0 * 1024));

        return MB;
    }

    /**
     * Uses the int cached in data/ when that file holds more than two bytes; otherwise it asks
     * VideoManager and writes that value to the cache file for later calls.
     */
    public static int getPlayLengthInMiliSeconds(String filename)
    {
        String datafilePath = dataPathForPlayLengthData(filename);
        File f = new File(datafilePath);
        int retval = 0;
        // A missing cache file has length 0, so it also goes to the VideoManager branch.
        if(f != null && f.length() > 2)
        {
            try
            {
                FileInputStream fis = new FileInputStream(f);
                DataInputStream dis = new DataInputStream(fis);

                retval = dis.readInt();

                dis.close();
                fis.close();
                
            } catch (FileNotFoundException e) {
                
            } catch (IOException e) {
                
            }
        }
        else
        {
            // No cached length yet: read it from the video and cache it
            VideoManager vm = new VideoManager();
            
            try {
            	
                // When the video does not open, nothing is cached and 0 is returned, so the next
                // call tries the video again.
                if (vm.openVideoFile(directory + filename)) {
                    
                    retval = vm.lengthTime;

                    try {
                        FileOutputStream fos = new FileOutputStream(f);
                        DataOutputStream dos = new DataOutputStream(fos);

                        dos.writeInt(retval);

                        dos.close();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        
                    } catch (IOException e) {
                        
                    }

                }
                
            } catch (IndexOutOfBoundsException e) {
            }       
        }
        
        return retval;
    }

    /* Constructs name of Main thumb.
     * Has information of time and date change
     */
    public static String thumbPathForMain(String filename)
    {
        String path = directory + filename;
        File f = new File(path);
        Date date = new Date(f.lastModified());
        
        // Cuts the milliseconds so the name depends on whole seconds only; for example, 12345 ms
        // becomes 12000 ms.
        long tmpT = date.getTime() / 1000L;
        tmpT *= 1000L;
        date.setTime(tmpT);
        
        // we are using the dot1 name for this one.
        String thumbBase = deleteFileExtension(filename);
        // The source extension is replaced by .1, so "clip.fave" gives "clip.1_<time>.rlp".
        String thumbImageName = thumbBase + String.format(".1_%s.%s", simDateFormat.format(date), THUMB_EXT);
        return (directory) + "thumbs/" + thumbImageName ;
    }

    public static String thumbPathForDot2(String filename)
    {
        return thumbPathForDotS(filename);
    }

    public static String thumbPathForDot3(String filename)
    {
        return thumbPathForDotS(filename);
    }

    /**
     * Unlike thumbPathForMain, keeps the whole file name, extension included, and does not round
     * the modification time.
     */
    public static String thumbPathForDotS(String filename)
    {
        String path = directory + filename;
        File f = new File(path);

        Date date = new Date(f.lastModified());

        String thumbImageName = filename + String.format("_%s.%s", simDateFormat.format(date), THUMB_EXT);
        return (directory) + "thumbs/" + thumbImageName ;
    }

    public static String thumbPathForAll(String filename)
    {
        String path = directory + filename;
        File f = new File(path);

        Date date = new Date(f.lastModified());

        // Replaces every occurrence of ".fave", not just the extension.
        String s = filename.replace(".fave", ".1");
        String thumbImageName = s + String.format("_%s.%s", simDateFormat.format(date), THUMB_EXT);
        return (directory) + "thumbs/" + thumbImageName ;

    }

    public static String thumbPathForNoExist(String filename)
    {
        String path = directory + filename;
        File f = new File(path);

        Date date = new Date(f.lastModified());

        String s = filename.replace(".fave", ".1");
        String thumbImageName = s + String.format("_%s.%s", simDateFormat.format(date), THUMB_EXT);
        return (directory) + "thumbs/" + thumbImageName ;

    }


    public static String dataPathForPlayLengthData(String filename)
    {
        File f = new File(directory + filename);
        Date date = new Date(f.lastModified());

        String baseName = deleteFileExtension(filename);
        // The name includes the source's modification time, so a modified video misses the old
        // cache and is measured again.
        String dataFileName = baseName + String.format(".1_%s.playlengthdata", simDateFormat.format(date));
        String thumbNailDirectory = directory + "data/";
        return thumbNailDirectory + dataFileName ;
    }

    public static String dataPathForCommentData(String filename)
    {
        File f = new File(directory + filename);
        Date date = new Date(f.lastModified());

        String baseName = deleteFileExtension(filename);
        String dataFileName = baseName + String.format(".1_%s.commentdata", simDateFormat.format(date));
        String thumbNailDirectory = directory + "data/";
        return thumbNailDirectory + dataFileName ;
    }

    public static String thumbPathForPercentData(String filename, int subname)
    {
        String baseName = deleteFileExtension(filename);
        // No time stamp is used here; for example, "clip.1" with subname 3 gives directory +
        // "data/clip.3_.percentdata".
        String dataFileName = baseName + String.format(".%d_.percentdata", subname);
        String thumbNailDirectory = directory + "data/";
        String dataFilePath = thumbNailDirectory + dataFileName ;
        return dataFilePath;
    }

    public static boolean thumbExistsForMain(String pathname)
    {
        return isFileExistsAtPath(thumbPathForMain(pathname));
    }

    public static boolean thumbExistsForDot2(String pathname)
    {
        return isFileExistsAtPath(thumbPathForDot2(pathname));
    }

    public static boolean thumbExistsForDot3(String pathname)
    {
        return isFileExistsAtPath(thumbPathForDot3(pathname));
    }

    public static boolean thumbExistsForDotS(String pathname)
    {
        return isFileExistsAtPath(thumbPathForDotS(pathname));
    }

    public static String stringByDeletingLastPathComponent(String path)
    {
        // "a/b/c" gives "a/b"; a path with no '/' gives "".
        if(path == null || path.equals("") || path.indexOf('/') == -1)
            return "";

        return path.substring(0, path.lastIndexOf('/'));
    }

    public static String stringByGetLastPathComponent(String path)
    {
        // Returns null or a name with no '/' unchanged; "a/b/c" gives "c".
        if(path == null || path.equals("") || path.indexOf('/') == -1)
            return path;

        return path.substring(path.lastIndexOf('/')+1);
    }

    public static String deleteFileExtension(String filename)
    {
        String parent = stringByDeletingLastPathComponent(filename);
        String name = stringByGetLastPathComponent(filename);

        // Only the last component is searched for a dot, so "dir.x/file" comes back unchanged.
        if(name == null || name.equals("") || name.indexOf('.') == -1)
            return filename;

        if(filename.contains("/"))
        {
            // Only the last extension is removed: "dir/a.b.c" gives "dir/a.b".
            return parent + "/" + name.substring(0,name.lastIndexOf('.'));
        }
        else
        {
            return name.substring(0,name.lastIndexOf('.'));
        }
    }

    public static String getFileExtension(String filename)
    {
        if(filename == null)
            return "";

        String name = stringByGetLastPathComponent(filename);

        if(name.equals("") || name.indexOf('.') == -1)
            return "";

        // "dir/a.tar.gz" gives "gz", and "a." gives "".
        return name.substring(name.lastIndexOf('.')+1, name.length());
    }

    public static String getDiagnosticPercentUDPReceived(String filename, int subname)
    {
        String retval = "";
        String path = thumbPathForPercentData(filename, subname);


        try (FileInputStream fis = new FileInputStream(path))
        {
            if(fis.available() > 0)
            {
                // Reads as many bytes as the stream reports available, decodes them with the
                // platform's default charset, and removes NUL characters.
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                retval = new String(bytes);
                retval = retval.replace("\000", "");
            }

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }

        return retval;
    }


    /**
     * Unlike the other set helpers, checks the given path as is, without prefixing directory, and
     * counts the main file plus the .2, .3 and .4 siblings, giving 0 to 4.
     */
    public static int numberOfVideoFilesInSet(String filenamepath)
    {
        int retval = 0;


        if(isFileExistsAtPath(filenamepath))
        {
            retval++;
        }

        String baseName = deleteFileExtension(filenamepath);

        String nextName = baseName + ".2";
        if(isFileExistsAtPath(nextName))
        {
            retval++;
        }
        if(isFileExistsAtPath(baseName + ".3"))
        {
            retval++;
        }
        if(isFileExistsAtPath(baseName + ".4"))
        {
            retval++;
        }

        return retval;


    }

}
