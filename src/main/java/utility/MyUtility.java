/*
 * Helpers for a media app: big-endian byte decoding, recursive file cleanup and folder sizing,
 * bitmap decoding that applies an EXIF orientation flip, bitmap compositing, a low-memory toast,
 * Wi-Fi name checks, a touch listener that highlights a view, image download tasks, and a socket
 * message receiver. Several helpers keep static state between calls: one BitmapFactory.Options and
 * a decode counter used by dataToBitmapWithMagic, two pixel buffers reused by bitmapEqual, and a
 * once-only flag for the memory warning. deleteEmptyFolder and checkEmptyFolder work as a pair,
 * and both ignore folders named thumbs and data. ParseEXIF feeds the orientation value to both
 * bitmap loaders.
 */
package utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import kic.android.replaylocker.R;
import kic.android.rl.RLConst;
import kic.android.rl.RLMessage;

import webservice.RLSampleTableView;

public class MyUtility {

    /**
     * Casts each byte straight to char, so bytes 0x80 and above sign-extend to 0xFF80–0xFFFF.
     * Returns the source index just past the last byte read, so calls can be chained over one
     * buffer.
     */
    public static int cpyByteArrToCharArr(byte[] byteArray, int i, char[] charArray, int j, int size){
        for (int k = 0; k < size; k++, i++, j++)
            charArray[j] = (char) byteArray[i];
        return i;
    }

    public static int byteArrayToInt(byte[] b) {
        return byteArrayToInt(b, 4, 0);
    }

    /**
     *
     * @param num --- Number of bytes to convert from.
     */
    public static int byteArrayToInt(byte[] b, int num, int offset)
    {
        int value = 0;
        for (int i = (4-num), j = 0; i < 4; i++, j++) {
            int shift = (3 - i) * 8;
            value += (b[j + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    public static long byteArrayToLong(byte[] b) {
        return byteArrayToLong(b, 8, 0);
    }

    /**
     *
     * @param num --- Number of bytes to convert from.
     */
    public static long byteArrayToLong(byte[] b, int num, int offset)
    {
        long value = 0;
        for (int i = (8-num), j = 0; i < 8; i++, j++) {
            int shift = (7 - i) * 8;
            value += (b[j + offset] & 0x00000000000000FFL) << shift;
        }
        return value;
    }

    /**
     * Reverses the array in place by swapping from both ends toward the middle. A null or
     * one-element array is left as it is.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            byte b = array[j];
            array[j] = array[i];
            array[i] = b;
        }
    }

    /**
     * Used as inSampleSize for every decode in dataToBitmapWithMagic. A value of 2 gives half
     * width and half height.
     */
    public static int quality = 1;
    private static BitmapFactory.Options opt = new BitmapFactory.Options();
    private static final int MAGIC_NUMBER = 30;
    /**
     * Runs through 0..MAGIC_NUMBER-1 across calls and is shared by every caller.
     */
    private static int magicCount = 0;

    public static void restartMagicCount(){
        magicCount = 0;
    }

    /**
     * Decodes with the shared options. The first call after restartMagicCount, and every 30th call
     * after that, has inPurgeable off, and the 29 calls between have it on. Because opt is static,
     * changing quality affects the next decode.
     */
    public static Bitmap dataToBitmapWithMagic(byte[] data, int length){
        if (magicCount == 0)
            opt.inPurgeable = false;
        else
            opt.inPurgeable = true;
        opt.inSampleSize = quality;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length, opt);
        magicCount = (magicCount+1) % MAGIC_NUMBER;
        return bmp;
    }

    /**
     *
     * @return --- true when file (and folder if necessary) is deleted successfully.
     *             false otherwise
     */
    public static boolean deleteFile(String path){
        File f=new File(path);
        return deleteFile(f);
    }

    /**
     *
     * @return --- true when file (and folder if necessary) is deleted successfully.
     *             false otherwise
     */
    public static boolean deleteFile(File f)
    {
        boolean result = true;
        if(!(f == null) && f.exists()){
            File[] lf = f.listFiles();
            if(lf == null || lf.length == 0)
                result = f.delete();
            else
            {
                for(int i = 0; i<lf.length; i++)
                    result &= deleteFile(lf[i]);
                result &= f.delete();
            }
        }
        return result;
    }

    /**
     * Folders named thumbs or data are never entered. A subfolder that still holds video files is
     * recursed into, and one without them is deleted whole unless it carries one of those two
     * names. Last, f itself is deleted with everything in it, thumbs and data included, when no
     * video file is left under it.
     */
    public static void deleteEmptyFolder(File f){
        if(f.getName().equals("thumbs") || f.getName().equals("data"))
            return;
        if (f!=null&&f.exists())
        {
            File[] lf=f.listFiles();
            for (int i=0;i<lf.length;i++)
            {
                if (lf[i].isDirectory())
                    if (!checkEmptyFolder(lf[i]))
                        deleteEmptyFolder(lf[i]);
                    else {
                        if(lf[i].getName().equals("thumbs") || lf[i].getName().equals("data"))
                            continue;
                        deleteFile(lf[i]);
                    }
            }
            if (checkEmptyFolder(f))
                deleteFile(f);
        }
    }

    /**
     * Sizes the buffer from available() and reads once, then decodes through the EXIF-aware
     * loader. Returns null when the file can't be opened or read.
     */
    public static Bitmap loadBitmapFromFile(String path, BitmapFactory.Options opt){
        try(FileInputStream fis = new FileInputStream(path)){
            byte[] ImageData = new byte[fis.available()];
            fis.read(ImageData);
            return loadBitmapFromByteArray(ImageData, 0, ImageData.length, opt);
        }
        catch(FileNotFoundException e){
            return null;
        }
        catch(IOException exc){
            return null;
        }
    }

    /**
     *
     * @param data     --- Image data to decode
     */
    public static Bitmap loadBitmapFromByteArray(byte[] data, int offset, int length, BitmapFactory.Options opt){
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeByteArray(data, offset, length, opt);
            int mirror = ParseEXIF(data, length);
            if (bmp != null && mirror!=1) {
                Matrix m = new Matrix();
                //4: mirror by X
                if (mirror==4)
                    m.setScale(1, -1);
                else if (mirror==2)
                    m.setScale(-1, 1);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap may not keep the requested config, so the result is copied back to
                // ARGB_8888 when the caller asked for it.
                if(opt.inPreferredConfig == Bitmap.Config.ARGB_8888)
                    bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            }
        } catch (OutOfMemoryError e) {
        }
        return bmp;
    }

    /**
     * Only the first 50 bytes are read for EXIF, so orientation is found only when the tag lies
     * inside them.
     */
    public static Bitmap getBitmapWithExif(String thumbPath, BitmapFactory.Options thumbOpt){
        byte[] bytes = new byte[50];
        Bitmap bmp = null;
        try {
            FileInputStream fis = new FileInputStream(new File(thumbPath));
            fis.read(bytes);
            fis.close();
            int mirror = ParseEXIF(bytes, bytes.length);
            // When a flip is needed, the image is decoded at half size again to save memory. The
            // matching halve below restores the caller's inSampleSize, because for a positive n,
            // n*2/2 == n.
            if (mirror!=1 && thumbOpt != null)
                thumbOpt.inSampleSize *= 2;
            bmp = BitmapFactory.decodeFile(thumbPath , thumbOpt);
            if (bmp != null && mirror!=1) {
                Matrix m = new Matrix();
                //4: mirror by X
                if (mirror==4)
                    m.setScale(1, -1);
                else if (mirror==2)
                    m.setScale(-1, 1);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            if (mirror!=1)
                thumbOpt.inSampleSize /= 2;
        } catch (OutOfMemoryError e) {
        }
        catch (Exception e) {
        }
        return bmp;
    }

    /**
     * align true reads little-endian ("II"), and false reads big-endian ("MM").
     */
    private static int readInt32(byte[] buf, int offs, boolean align){
        if(!align)
            return (buf[offs] & 0xff)<<24 | (buf[offs+1] & 0xff)<<16 | (buf[offs+2] & 0xff)<<8 | (buf[offs+3] & 0xff);
        else
            return (buf[offs+3] & 0xff)<<24 | (buf[offs+2] & 0xff)<<16 | (buf[offs+1] & 0xff)<<8 | (buf[offs] & 0xff);
    }

    private static int readInt16(byte[] buf, int offs, boolean align){
        if(!align) return (buf[offs] & 0xff)<<8 | (buf[offs+1] & 0xff);
        else return (buf[offs+1] & 0xff)<<8 | (buf[offs] & 0xff);
    }

    private static final int PARSE_EXIF_ERROR_CORRUPT = -2;
    private static final int PARSE_EXIF_ERROR_UNKNOWN_BYTEALIGN = -1;
    private static final int PARSE_EXIF_ERROR_NO_EXIF = 0;

    /**
     * Returns the orientation value from the first IFD, or 0 (no EXIF), -1 (unknown byte order) or
     * -2 (corrupt). Each offset is bounds-checked against the smaller of len and buf.length before
     * it is read.
     */
    public static int ParseEXIF(byte[] buf, int len){
        boolean isIntel = false;
        if(buf == null) return PARSE_EXIF_ERROR_NO_EXIF;
        int limit = Math.min(len, buf.length);
        int offs = 0;
        /* Just find 0xffe1 */
        while(offs<limit-1 && !(buf[offs]==(byte)0xff && buf[offs+1]==(byte)0xe1)) offs++;
        /* If reach last but 1 components in JPEGfound*/
        if(offs >= limit-1) return PARSE_EXIF_ERROR_NO_EXIF;

        // Skips the two marker bytes and the two length bytes to reach the identifier.
        offs+=4;
        if(offs + 3 > limit) return PARSE_EXIF_ERROR_NO_EXIF;
        /* Check if it says "Exif" */
        if(!(buf[offs]=='E' && buf[offs+1]=='x' && buf[offs+2]=='i'))
            return PARSE_EXIF_ERROR_NO_EXIF;
        // Steps over the identifier and its two padding bytes to the TIFF header, whose first two
        // bytes give the byte order.
        offs+=6;
        if(offs + 8 > limit) return PARSE_EXIF_ERROR_CORRUPT;
        /* Just check the alignment and skip the marke bytes. */
        if(buf[offs]=='I'&&buf[offs+1]=='I')
            isIntel = true;
        else if(buf[offs]=='M'&&buf[offs+1]=='M')
            isIntel = false;
        else return PARSE_EXIF_ERROR_UNKNOWN_BYTEALIGN;
        // Skips the byte-order mark and the two-byte magic to reach the 32-bit IFD offset. That
        // offset counts from the TIFF header start.
        offs += 4;
        /* Go to offs where start the 0th IFD  */
        int x = readInt32(buf, offs,isIntel);
        // offs now sits 4 bytes past the header start, so subtracting 4 gives header start + x.
        // Example: header at 12, offs = 16, x = 8 → offs = 20 = 12 + 8. The long cast keeps a huge
        // x from wrapping past the limit check.
        if(x >= 0 && ((long) offs + x) < limit) offs = offs + x - 4;
        else return PARSE_EXIF_ERROR_CORRUPT;
        if(offs < 0 || offs + 2 > limit) return PARSE_EXIF_ERROR_CORRUPT;
        /* Read # of entries of 0th IFD  */
        int nentries = readInt16(buf, offs, isIntel);
        offs += 2;
        /* Search for the interested tag */
        for(int j=0; j<nentries; j++){
            // Each IFD entry is 12 bytes: tag(2), type(2), count(4), value(4). A short value sits
            // in the first two bytes of the value field at +8, and 10 bytes must be in range to
            // read it.
            if(offs + 10 > limit) return PARSE_EXIF_ERROR_CORRUPT;
            /* Tag indicates orientation.  */
            if(readInt16(buf, offs, isIntel) == 274){
                /* Orientation is 8th component of the tag.  */
                return readInt16(buf, offs + 8, isIntel);
            }
            offs += 12;
        }
        return PARSE_EXIF_ERROR_NO_EXIF;
    }

    /**
     * Returns megabytes. Each subfolder's MB result is multiplied back to bytes before it is
     * added, so the division happens once per level. For example, a folder holding one file of
     * 1048576 bytes returns 1.0. Unlistable or missing folders count as 0.
     */
    public static float folderSize(File dir) {
        float retval = 0;
        String[] listdir = dir.list();
        if(listdir != null){
            String path = dir.getPath()+"/";
            for (int i = 0; i < listdir.length; i++) {
                File f = new File(path+listdir[i]);
                if (f.isDirectory()) {
                    retval += folderSize(f) * 1024 * 1024;
                } else if (f.isFile() && !f.getName().equals(".DS_Store")) {
                    retval += f.length();
                }
            }
            return (float) (retval/(1024*1024.0));
        }
        return 0;
    }

    /**
     *
     * @return
     * 'true' if the folder holds no video file
     * outside its thumbs and data folders
     */
    public static boolean checkEmptyFolder(File file) {
        boolean isEmpty=true;
        File[] listFile = file.listFiles();
        if (listFile != null)
            for (int i = 0; i < listFile.length; i++) {
                File f = listFile[i];
                if (f.isDirectory()){
                    if(f.getName().equals("thumbs")
                            || f.getName().equals("data"))
                        continue;
                    isEmpty=checkEmptyFolder(f);
                }
                else if (f.isFile() && isVideoFile(f.getName()))
                    isEmpty=false;
                if (!isEmpty)
                    break;
            }
        else{return true;}
        return isEmpty;
    }

    /**
     *
     * @param act --- Activity
     * @param type --- Type of animation:
     *                 0 -- fade
     *                 1 -- slide from right to left
     *                 2 -- slide from left to right
     *                -1 -- not animation
     */
    public static void screenTransition(Activity act, int type)
    {
        switch (type)
        {
            case RLConst.ST_FADE:
                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case RLConst.ST_SLIDE_LEFT:
                act.overridePendingTransition(R.anim.animation_in_from_right, R.anim.animation_out_to_left);
                break;
            case RLConst.ST_SLIDE_RIGHT:
                act.overridePendingTransition(R.anim.animation_in_from_left, R.anim.animation_out_to_right);
                break;
            case RLConst.ST_SLIDE_UP_2:
                act.overridePendingTransition(R.anim.animation_in_from_bottom, R.anim.animation_standing);
                break;
            case RLConst.ST_SLIDE_DOWN_2:
                act.overridePendingTransition(R.anim.animation_standing, R.anim.animation_out_to_bottom);
                break;
            case RLConst.ST_FLIP:
                act.overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
                break;
            case RLConst.ST_FLIP_SPECIAL:
                act.overridePendingTransition(R.anim.grow_from_middle_spec, R.anim.shrink_to_middle_spec);
                break;
            case RLConst.ST_NOTHING:
                act.overridePendingTransition(R.anim.animation_in_from_nothing, R.anim.animation_in_from_nothing);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null is never equal to a non-null.
     */
    public static boolean equal(Object o1, Object o2) {
        return (o1 == null)? o2 == null : o1.equals(o2);
    }

    /**
     * Counts the sidecar files in separate decimal digits: .1 adds 1, .new adds 10 and .fave adds
     * 100. When exactly one exists, or none, nothing happens. Otherwise the highest-ranked one is
     * kept: 111 or 101 deletes .1 and .new, 110 deletes only .new after the no-op on .1, and 11
     * deletes .1.
     */
    public static void removeRedundantVideo(String path){
        File fp = new File(path);
        if(fp.exists() && fp.isFile()){
            String s = MySort.deleteFileExtension(path);
            File f1 = new File(s+".1");
            int stats = 0;   //possible value: 0 (NO MESSAGES), 1 (ONLY LATEST),
            //                 10 (ONLY NEW MESSAGES), 100 (FAVORITES)
            if(f1.exists()) stats++;
            File fnew = new File(s+".new");
            if(fnew.exists()) stats += 10;
            File ffave = new File(s+".fave");
            if(ffave.exists()) stats += 100;
            if(!(stats==1 || stats == 10 || stats == 100)){
                if(stats > 100) { f1.delete(); fnew.delete(); }
                else if(stats > 10) f1.delete();
            }
        }
    }

    /**
     * Filled on the first isVideoFile call, then reused.
     */
    static ArrayList<String> videoExt = new ArrayList<String>();
    /**
     * Matches the extension as MySort.getFileExtension returns it against the six entries, by
     * exact string match.
     */
    private static boolean isVideoFile(String fileName){
        String ext = MySort.getFileExtension(fileName);
        if(videoExt.size() == 0){
            videoExt.add("new"); videoExt.add("fave"); videoExt.add("1");
            videoExt.add("2"); videoExt.add("3"); videoExt.add("4");
        }
        return videoExt.contains(ext);
    }

    // Reused pixel buffers for comparing bitmaps
    static private ByteBuffer buffer1 = ByteBuffer.allocate(76800);
    /**
     * Both buffers keep their contents between calls, and clear() only resets position.
     */
    static private ByteBuffer buffer2 = ByteBuffer.allocate(76800);

    /**
     * copyPixelsToBuffer writes from position 0 after clear(). The whole backing arrays are then
     * compared, so bitmaps count as equal when every one of the 76800 bytes matches.
     */
    public static boolean bitmapEqual(Bitmap bitmap1, Bitmap bitmap2) {
        buffer1.clear();
        buffer2.clear();

        bitmap1.copyPixelsToBuffer(buffer1);
        bitmap2.copyPixelsToBuffer(buffer2);

        return Arrays.equals(buffer1.array(), buffer2.array());
    }

    /**
     * Once set, the warning toast is not shown again until some caller resets this public flag.
     */
    static public boolean showMess = false;
    static private Activity tmpAct;
    /**
     * @param act --- Current activity
     * @return
     * 'false' if out of ram
     */
    public static boolean displayOutOfRam(final Activity act)
    {
        boolean okWithNoCrash = true;
        Runtime rt = Runtime.getRuntime();
        long availMemory = rt.maxMemory() - (rt.totalMemory()-rt.freeMemory());
        // Kept in a static so the Runnable reads the activity passed in on the last call.
        tmpAct = act;

        if(availMemory < 6291456L)
        {
            if(!showMess)
            {
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String mess = "Memory is low.\nYou should delete some video sets.\n\nNote: Some new video sets won't be displayed.";
                        Toast.makeText(tmpAct, mess, Toast.LENGTH_LONG).show();

                    }

                });
                showMess = true;
            }
            okWithNoCrash = false;
        }

        return okWithNoCrash;
    }

    /**
     * Lowers the size in steps of 1 until the text fits on one line without ellipsizing, stopping
     * at the minimum. The loop compares by reference, relying on ellipsize handing back the same
     * object when nothing is cut. Example: start 20, min 18 tries 19, then 18; if 18 still doesn't
     * fit, 17 < 18 breaks and 18 stays set.
     */
    public static void shrinkTextToFit(float availableWidth, TextView textView, float startingTextSize, final float minimumTextSize)
    {
        CharSequence text = textView.getText();

        float textSize = startingTextSize;
        textView.setTextSize(startingTextSize);

        while(text != TextUtils.ellipsize(text, textView.getPaint(), availableWidth, TextUtils.TruncateAt.END))
        {
            textSize -= 1.0f;
            if(textSize < minimumTextSize) break;
            textView.setTextSize(textSize);
        }
    }

    /**
     * The SSID comes wrapped in quotes, so they are turned into spaces and trimmed: "\"Net\""
     * becomes "Net". A null SSID gives "".
     */
    public static String getWifiName(Activity act){
        String name = "";
        WifiManager wifiMgr = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        name = wifiInfo.getSSID();
        if(name == null) name = "";
        name = name.replace("\"", " ").trim();

        return name;
    }

    public static boolean isValidWifiName(Activity act){
        if(act == null) return false;
        else return isValidWifiName(MyUtility.getWifiName(act));
    }

    /**
     * True only when the name starts with the 12-character literal. A longer name still matches on
     * its prefix, while a shorter one never does. A null name throws.
     */
    public static boolean isValidWifiName(String wifiName){
        String coreName = wifiName;
        if(wifiName.length() > 12)
            coreName = wifiName.substring(0, 12);
        return coreName.equals("ReplayLocker");
    }

    /**
     * Composes onto a new ARGB_8888 canvas of w×h. b is rescaled only when either side is more
     * than 10 px off; for 640×480, a 635×478 source is drawn as is, while a 600×480 source is
     * scaled. wa is drawn at (w-130, h-40), for example (510, 440).
     */
    public static Bitmap makeBitmap(int w, int h, Bitmap b, Bitmap wa)
    {
        Bitmap WMImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(WMImage);

        if(Math.abs(b.getWidth()-w) > 10 || Math.abs(b.getHeight()-h) > 10)
            b = Bitmap.createScaledBitmap(b, w, h, false);

        comboImage.drawBitmap(b, 0, 0, null);
        if(wa != null)
            comboImage.drawBitmap(wa, w-130, h-40, null);

        return WMImage;
    }

    /**
     * Four-tile grid with w/2×h/2 tiles, each rescaled under the same 10-px rule. The right and
     * bottom tiles start one pixel past the midpoint; for 640×480 the tile origins are (0,0),
     * (321,0), (0,241) and (321,241).
     */
    public static Bitmap makeBitmap(int w, int h, Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4, Bitmap wa)
    {
        Bitmap WMImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(WMImage);

        if(Math.abs(b1.getWidth()-w/2) > 10 || Math.abs(b1.getHeight()-h/2) > 10)
            b1 = Bitmap.createScaledBitmap(b1, w/2, h/2, false);
        if(Math.abs(b2.getWidth()-w/2) > 10 || Math.abs(b2.getHeight()-h/2) > 10)
            b2 = Bitmap.createScaledBitmap(b2, w/2, h/2, false);
        if(Math.abs(b3.getWidth()-w/2) > 10 || Math.abs(b3.getHeight()-h/2) > 10)
            b3 = Bitmap.createScaledBitmap(b3, w/2, h/2, false);
        if(Math.abs(b4.getWidth()-w/2) > 10 || Math.abs(b4.getHeight()-h/2) > 10)
            b4 = Bitmap.createScaledBitmap(b4, w/2, h/2, false);

        comboImage.drawBitmap(b1, 0, 0, null);
        comboImage.drawBitmap(b2, w/2+1, 0, null);
        comboImage.drawBitmap(b3, 0, h/2+1, null);
        comboImage.drawBitmap(b4, w/2+1, h/2+1, null);
        if(wa != null)
            comboImage.drawBitmap(wa, w-130, h-40, null);

        return WMImage;
    }

    static public File getAppFileDirectory(Activity act)
    {
        return act.getFilesDir();
    }

    static public File getExternalDirectory(){
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Tracks one press per view. It highlights on down, drops back to normal once the finger moves
     * more than REDUNDANT px outside the view, and calls myAction on release only if still
     * highlighted. It returns true, so every touch event is consumed.
     */
    public static abstract class MyOnTouchListener implements android.view.View.OnTouchListener
    {
        private final int REDUNDANT = 20;

        /**
         * A resource id of -1 or less means the view's look is left unchanged.
         */
        public int normal;
        public int hightlighted;

        private boolean highlightedStat;

        public MyOnTouchListener(int n, int h)
        {
            highlightedStat = false;
            normal = n;
            hightlighted = h;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    setHighlighted(v);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    if((x + REDUNDANT < 0) || (x - REDUNDANT > v.getWidth()) ||
                            (y + REDUNDANT < 0) || (y - REDUNDANT > v.getHeight())){
                        setNormal(v);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The normal look is not restored here after myAction runs, so resetting it
                    // falls to the subclass.
                    if(highlightedStat)
                        myAction(v, event);
                    else
                        setNormal(v);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    setNormal(v);
            }

            return true;
        }

        /**
         * An ImageButton gets its image swapped, and any other view gets its background swapped.
         */
        protected void setHighlighted(View v) {
            if(hightlighted > -1)
            {
                if (v instanceof ImageButton)
                {
                    ImageButton ib = (ImageButton) (v);
                    ib.setImageResource(hightlighted);
                }
                else
                {
                    v.setBackgroundResource(hightlighted);
                }
            }
            highlightedStat = true;
        }

        protected void setNormal(View v){
            if(normal > -1)
            {
                if (v instanceof ImageButton)
                {
                    ImageButton ib = (ImageButton) (v);
                    ib.setImageResource(normal);
                }
                else
                {
                    v.setBackgroundResource(normal);
                }
            }
            highlightedStat = false;
        }

        protected abstract void myAction(View v, MotionEvent event);
    }

    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage)
        {
            this.bmImage = bmImage;
        }

        /**
         * Uses only the first URL. Any failure, including a bad URL or unreadable data, returns
         * null.
         */
        protected Bitmap doInBackground(String... urls)
        {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream())
            {
                mIcon11 = BitmapFactory.decodeStream(in);
            }
            catch (Exception e) {}
            return mIcon11;
        }

        /**
         * A null result leaves the view's current image in place.
         */
        protected void onPostExecute(Bitmap result)
        {
            if(result != null)
                bmImage.setImageBitmap(result);
        }
    }

    /**
     * Streams the first URL to localUrl, creating the parent folders as needed, and always returns
     * null. onPostExecute only reloads the table thumbnail when the task was built with a table.
     */
    public static class DownloadAndSaveImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView bmImage;
        String localUrl;
        RLSampleTableView rlTable;
        public boolean isDone;

        public DownloadAndSaveImageTask(ImageView bmImage, String localUrl)
        {
            this.bmImage = bmImage;
            this.localUrl = localUrl;
            this.isDone = false;
        }

        public DownloadAndSaveImageTask(RLSampleTableView table, String localUrl){
            this.rlTable = table;
            this.localUrl = localUrl;
            this.isDone = false;
        }

        protected Bitmap doInBackground(String... urls)
        {
            InputStream input = null;
            OutputStream output = null;
            byte data[] = new byte[150000];
            try
            {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                File f = new File(localUrl).getParentFile();
                if(!f.exists())
                    f.mkdirs();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(localUrl);

                // Copies in chunks of up to 150000 bytes until read returns -1.
                while (true)
                {
                    int count = input.read(data);
                    if  (count==-1)
                        break ;
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
            }
            catch (Exception e) {
                try{
                    output.close();
                }catch(Exception ex){}
                try{
                    input.close();
                }catch(Exception ex){}
            }

            this.isDone = true;
            return null;
        }

        protected void onPostExecute(Bitmap result)
        {
            if(rlTable != null){
                rlTable.reloadCurrentThumb();
            }
        }
    }

    /**
     * Runs a background thread that accepts a single connection on MOVIELIST_PORT and hands each
     * newline-separated piece of text to handleMess. stopReceiveMess must finish before a new
     * receiver starts, because both use the same port.
     */
    public abstract static class ReceiveMessFromSeekVideo{
        //INSTRUCTION:
        //use 'override' to declare handleMess
        volatile InputStream is = null;
        volatile boolean runningReceiver = false;

        public void startReceiveMess() {
            // Stops any earlier receiver and waits for it to exit before the flag is reset for the
            // new thread.
            stopReceiveMess();
            bStopReceiveMess = false;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    Socket s = null;
                    is = null;
                    runningReceiver = true;
                    try{
                        receiver = new ServerSocket(RLMessage.MOVIELIST_PORT);
                        s = receiver.accept();
                        is = s.getInputStream();

                        byte[] data = new byte[128];
                        int length=0;
                        while(true){
                            if(bStopReceiveMess){
                                break;
                            }
                            // Reads at most 128 bytes at a time, and each piece between newlines
                            // is handled separately. Text that isn't a number is passed with mess
                            // = 0 and the raw string, so handleMess can still look at it.
                            if((length=is.read(data))>0){
                                String[] ssplit = (new String(data, 0, length)).split("\n");
                                for(int i=0; i<ssplit.length; i++){
                                    String tmpS = ssplit[i];
                                    int mess = 0;
                                    try{
                                        mess = Integer.parseInt(tmpS);
                                    }
                                    catch(NumberFormatException ex){}

                                    handleMess(mess, tmpS);
                                }
                            }
                            Thread.sleep(10);
                        }
                    }
                    catch(Exception e){
                        Log.d("comm","terrible error");
                    }
                    finally{
                        try{is.close();}catch(Exception ex){}
                        try{s.close();}catch(Exception ex){}
                        try{receiver.close();}catch(Exception ex){}
                    }

                    // Cleared only after every socket is closed, which is what stopReceiveMess
                    // waits for.
                    runningReceiver = false;
                }
            });
            t.setName("[RL] Sever Comm MOVIELIST_PORT:" + RLMessage.MOVIELIST_PORT);
            t.start();
        }

        protected abstract void handleMess(int mess, String strMess);

        volatile ServerSocket receiver;
        public volatile boolean bStopReceiveMess;

        /**
         * Closing the stream and server socket makes a blocked read or accept throw, so the thread
         * can leave its loop. The caller then blocks, polling every 50 ms, until the thread
         * reports it has finished.
         */
        public void stopReceiveMess(){
            bStopReceiveMess = true;
            try{is.close();}catch(Exception ex){} finally{ is = null; }
            try{receiver.close();}catch(Exception ex){} finally{ receiver = null; }
            while(runningReceiver)
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
       }
    }
}
