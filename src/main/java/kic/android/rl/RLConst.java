/*
 * Holds app-wide constants and shared static state: result and request codes, file and folder
 * names, handler message codes, animation types, screen metrics and API login fields. The mutable
 * statics are shared by every caller with no locking. serverIPAddress reads the server address
 * from the settings folder on first use. LoadLoginInfo copies saved credentials from shared
 * preferences into apiUserID and apiPassword through setLogin.
 */
package kic.android.rl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import utility.MyUtility;

public class RLConst
{
   	public static final int FINISH_FROM_INS						= 4150;
   	public final static int FINISH_AND_GOTO_MYLOCKER			= 5712;
   	
   	public static final int FINISH_FROM_CHILD = 0;
   	public static final int FINISH_FROM_ML = 5131;
   	public static final int MULTICAST_PIN_RETURN = 123456;
   	public static final int NOTI_APP_RUNNING = 7584698;
   	public static final int LOGIN_OK_RETURN = 95446;
   	public static final int LOGIN_FAIL_RETURN = 95449;
   	public static final int LOGIN_FAIL_CANCEL = 5512;
   	public static final int ENTER_FREE_PIN = 5723;
   	public static final int ENTER_PURCHAR_PIN = 3275;
   	
   	public static final int FINISH_ONLINE_EVENT_SKIP = 2013;
   	public static final int FINISH_OK = 104;
   	public static final int FINISH_BY_FIN_DOWNLOAD = 1720;
	//PATH
	public static final String IP_ADDRESS_DEFAULT = "192.168.16.5";
	public static final String LOG_FILE = "UdpDiagnosticLog.txt";
	public static final String DIRECT_FOLDER = "EVENTS_DIRECTORY";
	/**
	 * Built once, when the class loads, from MyUtility.getExternalDirectory(), so later changes to
	 * that directory are not seen. It ends with a slash so file names can be appended directly, as
	 * serverIPAddress does with IPA.txt.
	 */
	public static final String SETTING_FOLDER = MyUtility.getExternalDirectory().toString() + "/ReplayLocker/Settings/";
	public static final String THUMB_NAME = "thumbs";
	/**
	 * A folder name plus a trailing slash, ready to prefix a file name; INFODATA follows the same
	 * pattern.
	 */
	public static final String THUMB = THUMB_NAME + "/";
	public static final String LISTVIDEO_LOCK =  "listvideo.loc";
	public static final String INFODATA_NAME = "data";
	public static final String INFODATA = INFODATA_NAME + "/";
	public static final String RECENT_TEAM_HIS = "recentteam.his";
	public static final String MY_TEAM = "myteam.data";
	public static final String LIST_SEARCH_TAG = "searchtag.sav";
	public static final String VIDEO_CACHE = "VIDEO_CACHE";
	
	public static final String DATASTORE_NAME = ".DS_Store";
	
	public static final String DATA_FOLDER = "Replay_Locker_Data";
	public static final String EVENTS_DIR = "EVENTS";
	public static final String SP_MOVIELIST = "movielist.shr";
	public static final String SP_DATA = "savedata.sav";
	public static final String SP_CONFIG = "config.sav";
	// -----------Conversion------------------v
	public static final String SP_CONVERTOR = "convertor.shr";
	public static final String OFFLINEMODE = "OFFLINE_MODE";
	public static final String SAMPLE_EVENT = "SAMPLE_EVENT";
	// -----------Conversion------------------^
	
	public static final String EXT_1 = ".1";
	/**
	 * Each EXT_ constant has an _NODOT twin holding the same suffix without the leading dot, so
	 * the two must be changed together.
	 */
	public static final String EXT_2 = ".2";
	public static final String EXT_3 = ".3";
	public static final String EXT_4 = ".4";
	public static final String EXT_FAVE = ".fave";
	public static final String EXT_NEW = ".new";
	public static final String EXT_1_NODOT = "1";
	public static final String EXT_2_NODOT = "2";
	public static final String EXT_3_NODOT = "3";
	public static final String EXT_4_NODOT = "4";
	public static final String EXT_FAVE_NODOT = "fave";
	public static final String EXT_NEW_NODOT = "new";
	//IP address
	public static String targetIPAddr = null;
	/**
	 * Lazily cached. The first call starts from the default, then replaces it with the text of
	 * IPA.txt in the settings folder, trimmed, if that file exists. Later calls return the cached
	 * value until targetIPAddr is set back to null.
	 */
	public static String serverIPAddress()
	{
		if(targetIPAddr == null)
		{
			targetIPAddr = IP_ADDRESS_DEFAULT;
			String name = SETTING_FOLDER + "IPA.txt";
			File f = new File(name);
			if(f.exists())
			{
				FileInputStream ff = null;
				try {
					ff = new FileInputStream(f);
					StringBuffer strf = new StringBuffer("");
					byte[] buffer = new byte[1024];
					int read;
					// read returns -1 only at end of file; each pass appends just the bytes read,
					// so a short last read adds no stale buffer bytes.
					while((read = ff.read(buffer)) != -1)
					{
						// Bytes are decoded with the platform default charset, one buffer at a
						// time.
						strf.append(new String(buffer, 0, read));
					}
					ff.close();
					// Surrounding whitespace, such as a trailing newline, is dropped. If a read
					// fails, the default is kept.
					targetIPAddr = strf.toString().trim();
				} catch (IOException e) {
				}
			}
		}
		return targetIPAddr;
	}
	
	//INTENT ISSUE
	public static final String PLAYFROMPOPUP = "POPUP_PLAY";
	
	//Asynct ISSUE
	public static final int MSG_START_RELOAD = 100;
	/**
	 * Codes delivered to the same Handler must all differ, or its dispatch on the what value
	 * cannot tell them apart.
	 */
	public static final int MSG_END_RELOAD = 101;
	public static final int MSG_START_ALERT = 102;
	public static final int MSG_END_ALERT = 103;
	public static final int MSG_UPDATE_UDP_PERCENT = 104;
	public static final int MSG_SHOW_UDP_PERCENT = 105;
	public static final int MSG_HIDE_UDP_PERCENT = 106;
	public static final int MSG_REFRESH_DEL = 107;
	public static final int MSG_SHOW_WAITING = 109;
	public static final int MSG_DISPLAY_TITLE = 111;
	public static final int MSG_LAUNCH_INSTRUCTIONS = 113;
	public static final int MSG_ENABLE_BUTTON = 115;
	public static final int MSG_UPDATE_4SCR_ICON = 117;
	public static final int MSG_ADD_NEW_ROW = 119;
	public static final int MSG_DISPLAY_A_SCREEN = 121;
	public static final int MSG_DISPLAY_TIMER = 123;
	
	//ANIMATION TYPE
	public static final int ST_FADE = 0;
	/**
	 * Animation type codes; ST_NOTHING uses -1 so it cannot clash with the non-negative types.
	 */
	public static final int ST_SLIDE_LEFT = 1;
	public static final int ST_SLIDE_RIGHT = 2;
	public static final int ST_SLIDE_UP_2 = 3;
	public static final int ST_SLIDE_DOWN_2 = 4;
	public static final int ST_FLIP = 5;
	public static final int ST_FLIP_SPECIAL = 6;
	public static final int ST_NOTHING = -1;
	//DELETE ICON AREA 
	public static int DELETE_ICON_AREA = 70;
	/**
	 * Empty until assigned; nothing in this class sets it.
	 */
	public static String dataPath = "";
	public static final String AP_NEW_VIDEO = "__new_video";
	public static final int AL_TIME_TO_STOP = 4000;
	
	public static final int MSG_START_ALERT_AUTOPLAY = 20000;
	public static final int MSG_NEWREPLAY_0S = 20000;
	public static final int MSG_NEWREPLAY_1S = 20001;
	public static final int MSG_HIDE_NEWREPLAY = 20010;
	public static final String AP_NOTHING = "___________";
	/**
	 * These AP_ strings act as marker values compared by content; AP_NEXT_VIDEO_AUTOPLAY differs
	 * from AP_NEXT_VIDEO only in its first character.
	 */
	public static final String AP_NEXT_VIDEO = "_next_video";
	public static final String AP_NEXT_VIDEO_AUTOPLAY = "anext_video";
	public static final String AP_PREV_VIDEO = "_prev_video";
	public static final int NOTI_NEW_VIDEO = 44725;
	public static final String MSCOMM_CHANGE_THUMB = "thumb_change.com";
	public static final String MSCOMM_RECORD =  "recordstatus.com";
	public static final String MOVIELIST_SEEKVIDEO_COMM = "ml_sv.com";
	
	//MOVIE
	public static int eventId = -1;
	
	//DEFINE STANDARD SCREEN WIDTH - HEIGHT FOR SCALING
	public static final int STANDARD_WIDTH = 480;
	public static final int STANDARD_HEIGHT = 320;
	/**
	 * These screen metrics start at 0 and nothing in this class sets them, so code reading them
	 * before setup gets 0, and integer division by them throws ArithmeticException.
	 */
	public static int appWidth;
	public static int appHeight;
	public static int deviceScreenWidth;
	public static int deviceScreenHeight;
	public static float screenDensity;
	public static int thumbsWidth;
	public static int thumbsHeight;
	public static int thumbsWidth_tabletOff;
	public static int thumbsHeight_tabletOff;
	//VALUE FOR FILE DOWNLOAD
	public static int LOW_MEMORY = 100;
	public static int WARN_LOW_MEMORY = 512;
	
	// LOG UDP DATA
	public static boolean LOG_UDP_DATA = false;
	/**
	 * Static flags, so changing one at runtime affects every reader at once.
	 */
	public static boolean DEBUG = false;
	public static boolean isTablet = false;
	 
	 /* For API access */
	public static String DEFAULT_API_USERID = "client_user";
	public static String DEFAULT_API_PASSWORD = "YOUR_API_PASSWORD";
	/**
	 * Starts true; nothing in this class changes it, setLogin included.
	 */
	public static boolean apiGuest =  true;

	/**
	 * Empty until setLogin or LoadLoginInfo runs.
	 */
	public static String apiUserID = "";
	public static String apiPassword = "";
	/**
	 * Evaluated once at class load from android.os.Build: the manufacturer and model joined by a
	 * single space.
	 */
	public static final String apiDevice = Build.MANUFACTURER + " " + Build.MODEL;
	
	public static void setLogin(String user, String pass)
	{
		// Replaces both credentials together with no checks, so whatever values are passed in are
		// stored as given.
		apiUserID = user;
		apiPassword = pass;
	}
	
	public static void LoadLoginInfo(Activity p)
	{
		// Reads from the private preferences file named by SP_CONFIG. Absent keys yield empty
		// strings, so a device with no saved login ends up with both credentials empty.
		SharedPreferences cfgShr = p.getSharedPreferences(RLConst.SP_CONFIG, Activity.MODE_PRIVATE);
		String user = cfgShr.getString("apiUserID", "");
		String pass = cfgShr.getString("apiPass", "");
		RLConst.setLogin(user, pass);
	}
	
	/**
	 * Starts at 0; nothing in this class fills it in.
	 */
	public static long maxMemory = 0;
	
	/**
	 * Starts at 1 and is public and mutable, so any caller can change it for all others.
	 */
	public static int globalSampleSize = 1;
}
