/*
 * Talks to a JSON web API through static methods and shared static state. The methods fetch JSON
 * objects and arrays with retries, log in to get an authentication id, post notifications, reset
 * passwords, log out and buy events. Each fetch picks one of three stored header pairs (sample,
 * user or purchase) to send, and records its HTTP outcome in nErrorCode, which the retry loops
 * read back. A login or a load*Header call has to set a header before authenticated calls can send
 * one. Headers, the sample switch and a device id are kept in the "config.sav" preferences, and
 * every URL passes through apiUrl before use.
 */
package webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kic.android.rl.RLConst;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Every member is static, so every caller in the process shares the headers, error code and cancel
 * flag.
 */
public class FCWAPIClient {
	/**
	 * Holds the last HTTP status seen by getPath_RLJSONObject or getPath_RLJSONArray, or -1 when
	 * that call threw. Because it is static, it reflects whichever call wrote it last.
	 */
	public static int nErrorCode;
	/**
	 * Each _try method sets this to false when it starts. Setting it to true while a _try loop
	 * runs stops further attempts and cuts the 500 ms pause between attempts short.
	 */
	public static boolean cancelAllOperations = false;
	/**
	 * When true, fetches, post and GetAuthenticationState send defaultHeader; otherwise they send
	 * userHeader. Neither case falls back to the other header.
	 */
	public static boolean isForceSample  = false;
	/**
	 * Stays -1 until a configuration response supplies MinWebVersion. loginWithUser compares it
	 * against MY_WEB_VER.
	 */
	public static int nWebVersion = -1;
	public static final int MY_WEB_VER = 4;
	/**
	 * Each pair holds a header name from the server configuration ("HeaderAuthId") and the
	 * AuthenticationId returned by login. NORMAL_LOGIN fills defaultHeader, PURCHAR_LOGIN fills
	 * purcharHeader, and sectionType 2 fills userHeader.
	 */
	private static Pair<String, String> defaultHeader = null;
	private static Pair<String,String> userHeader = null;
	private static Pair<String, String> purcharHeader = null;
	
	/**
	 * Values for loginWithUser's sectionType. The value 2 has no constant and selects userHeader.
	 */
	public static final int NORMAL_LOGIN  = 0;
	public static final int PURCHAR_LOGIN = 1;
	
	// Server return errors
	public static String sLoginError = "";
    
    /**
     * All endpoint constants are built from this base. apiUrl may swap its scheme and host at
     * request time while keeping the path.
     */
    private static final String kFCWAPIBaseUrlString = "https://www.video-api.example/api/";
  
  /**
   * Callers append "/" plus an id or a query string to these constants, for example
   * EventWatched/42 in the notify methods.
   */
  public static final String kEndPointAuthorize = kFCWAPIBaseUrlString + "Authorize";
  public static final String kEndPointEvents = kFCWAPIBaseUrlString + "Events";
  public static final String kEndPointSampleEvents = kFCWAPIBaseUrlString + "SampleEvents";
  public static final String kEndPointMyLocker = kFCWAPIBaseUrlString + "MyLocker";
  public static final String kEndPointEventFiles = kFCWAPIBaseUrlString + "EventFiles";
  public static final String kEndPointConfiguration = kFCWAPIBaseUrlString + "ReplayLockerConfiguration";
  public static final String kEndPointEventWatched = kFCWAPIBaseUrlString + "EventWatched";
  public static final String kEndPointEventFileWatched = kFCWAPIBaseUrlString + "EventFileWatched";
  public static final String kEndPointEventFileShared = kFCWAPIBaseUrlString + "EventFileShared";
  public static final String kEndPointEventFileDownloaded = kFCWAPIBaseUrlString + "EventFileDownloaded";
  public static final String kEndPointEventSetDownload = kFCWAPIBaseUrlString + "EventSetDownload";
  public static final String kEndPointEventFileSavePicture = kFCWAPIBaseUrlString + "EventFileSavePicture";
  public static final String kEndPointEventFileSaveVideo = kFCWAPIBaseUrlString + "EventFileSaveVideo";
  
  public static final String kEndPointEvent = kFCWAPIBaseUrlString + "Event";
  public static final String kEndPointLookups = kFCWAPIBaseUrlString + "Lookups";
  public static final String kEndPointSeasonLookups = kFCWAPIBaseUrlString + "SeasonLookups";
  public static final String kEndPointActivityLookups = kFCWAPIBaseUrlString + "ActivityLookups";
  public static final String kEndPointLevelLookups = kFCWAPIBaseUrlString + "LevelLookups";
  public static final String kEndPointGenderLookups = kFCWAPIBaseUrlString + "GenderLookups";
  public static final String kEndPointOrganizations = kFCWAPIBaseUrlString + "Organizations";
  public static final String kEndPointVenues = kFCWAPIBaseUrlString + "Venues";
  public static final String kEndPointTeams = kFCWAPIBaseUrlString + "Teams";
  public static final String kEndPointStates = kFCWAPIBaseUrlString + "States";  
  public static final String kEndPointEventCreditCardPurchase = kFCWAPIBaseUrlString + "EventCreditCardPurchase";
  public static final String kEndPointEventPasswordValidation = kFCWAPIBaseUrlString + "EventPasswordValidation";
  public static final String kEndPointLocations = kFCWAPIBaseUrlString + "Locations";
  public static final String kEndPointLogout = kFCWAPIBaseUrlString + "Logout";
  
    //Locations
    public static final String kModelKeyLocationId = "LocationId";
    
    //Cities
    public static final String kModelKeyCityName = "CityName";
    
    //StateProvinces
    public static final String kModelKeyStateId = "StateId";
    public static final String kModelKeyStateAbbr = "StateAbbr";
    public static final String kModelKeyStateName = "StateName";
    
    //Event
    public static final String kModelKeyEventId = "EventId";
    /**
     * These keys name fields of the server's JSON objects, read by code that parses the fetched
     * RLJSONObject and RLJSONArray results.
     */
    public static final String kModelKeyOrganizationId = "OrganizationId";
    public static final String kModelKeyVenueId = "VenueId";
    public static final String kModelKeyTeams = "Teams";
    public static final String kModelKeyTeamsDescription = "TeamsDescription";
    public static final String kModelKeyStartDateTime = "StartDateTime";
    public static final String kModelKeyEndDateTime = "EndDateTime";
    public static final String kModelKeyExpirationDate = "ExpirationDateTime";
    public static final String kModelKeyExpirationDateDisplay = "ExpirationDateTimeDisplay";
    public static final String kModelKeyPasswordRequired = "PasswordRequired";
    public static final String kModelKeyEventPassword = "EventPassword";
    public static final String kModelKeyFreeEvent = "FreeEvent";    
    public static final String kModelKeyEventDescription = "EventDescription";
    public static final String kModelKeyShowOnlyHighLights = "ShowOnlyHighLights";
    public static final String kModelKeyEventCode = "EventCode";
    public static final String kModelKeyThumbnail = "Thumbnail";
    public static final String kModelKeyForgetPassword = "ForgetPassword";
    
    //EventFile
    public static final String kModelKeyEventFileId = "EventFileId";
    public static final String kModelKeyActivityId = "ActivityId";
    public static final String kModelKeyEventSetId = "EventSetId";
    public static final String kModelKeyCameraId = "CameraId";
    public static final String kModelKeySequenceNumber = "SequenceNumber";
    public static final String kModelKeyTotalVideoSizeInBytes = "TotalVideoSizeInBytes";
    public static final String kModelKeyVideoSizeInBytes = "VideoSizeInBytes";
    public static final String kModelKeyIsHighlight = "IsHighlight";
    public static final String kModelKeyIsSample = "IsSample";
    public static final String kModelKeyIsComplete = "IsComplete";
    public static final String kModelKeyPurchasedEvent = "PurchasedEvent";
    public static final String kModelKeyRatedGood = "RatedGood";
    public static final String kModelKeyFileLink = "FileLink";
    public static final String kModelKeyLengthInSeconds = "LengthInSeconds";
    public static final String kModelKeyPurchasePrice = "PurchasePrice";
    
    //MyLocker
    public static final String kModelKeyCreatedBy = "CreatedBy";
    
    //Lookup
    public static final String kModelKeyLookupId = "LookupId";
    public static final String kModelKeyLookupTypeId = "LookupTypeId";
    public static final String kModelKeyLookupDescription = "LookupDescription";
    public static final String kModelKeyIsOther = "IsOther";
    
    //Organization
    public static final String kModelKeyOrganizationName= "OrganizationName";
    public static final String kModelKeyTeamName = "TeamName";
    public static final String kModelKeyVenueCode = "VenueCode"; 
    
    //Activity
    public static final String kModelKeyActivityDescription = "ActivityDescription";
    
    //Gender
    public static final String kModelKeyGenderId = "GenderId";
    public static final String kModelKeyGenderDescription = "GenderDescription";
    
    //Season
    public static final String kModelKeySeasonId = "SeasonId";
    public static final String kModelKeySeasonDescription = "SeasonDescription";
    
    //Level
    public static final String kModelKeyLevelDescription = "LevelDescription";
    public static final String kModelKeyLevelId = "LevelId";
    
    //Team
    public static final String kModelKeyTeamId = "TeamId";
    public static final String kModelKeyTeamCode = "TeamCode";
    
    //Venue
    public static final String kModelKeyVenueDescription = "VenueDescription";
	
	/**
	 * Set only when a password reset response contains the error text and splits into at least
	 * eight pieces. Otherwise it keeps its previous value.
	 */
	public static String forgetPassError;
	
	/**
	 * TRY_TIMES caps the attempts made by both _try methods. WAITING_TIME is the connect and read
	 * timeout, in milliseconds, for the HttpURLConnection fetches.
	 */
	public static final int SLEEP_TRY_TIMES       = 500;
	public static final int SLEEP_TRY_TIMES_GET   = 500;
	public static final int TRY_TIMES_GET         = 3;
	public static final int TRY_TIMES             = 3;
	public static final int WAITING_TIME          = 10000;
	
	/**
	 * Calls getPath_RLJSONObject up to TRY_TIMES times and stops at the first non-null result. Any
	 * exception in that call leaves nErrorCode at -1, which is outside 200..299, so a null result
	 * leads to another attempt. Example: two timeouts followed by a good response take three
	 * attempts with about 500 ms between them.
	 */
	public static RLJSONObject getPath_RLJSONObject_try(String path){
		int tryTime = TRY_TIMES;
		RLJSONObject succ = null;
		// Clearing the flag here means a cancel set before this call does not stop it.
		cancelAllOperations  = false;
		// A post-decrement from 3 passes the test for the values 3, 2 and 1, giving three
		// attempts.
		while (tryTime-->0 && !cancelAllOperations) {
			
			succ = getPath_RLJSONObject(path);
			
			// Retry only on failures that are neither 2xx nor 401
			if (succ == null 
					&& (nErrorCode > 299 
						|| nErrorCode < HttpURLConnection.HTTP_OK) 
					&& nErrorCode != HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				try {
					int i = 0;
					// Five 100 ms sleeps rather than one 500 ms sleep, so a cancel ends the pause
					// within about 100 ms.
					while (i<5 && !cancelAllOperations) {
						Thread.sleep(100);
						i++;
					}					
				} catch (InterruptedException e) {}
			} else
				break;
		}
		// Null when every attempt failed or a cancel stopped the loop.
		return succ;
	}
	
	/**
	 * Presets nErrorCode to 200, then stores the real status, then sets it to -1 if anything
	 * throws. For error statuses such as 404, HttpURLConnection's getInputStream throws, so the
	 * caller sees -1 rather than the server status.
	 */
	public static RLJSONObject getPath_RLJSONObject(String path){
		RLJSONObject jsonO = null;
		nErrorCode = HttpURLConnection.HTTP_OK;
		try{
			URL url = new URL(apiUrl(path));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(WAITING_TIME);
			connection.setReadTimeout(WAITING_TIME);

			// If the chosen header is null, the request goes out with no authentication header at
			// all.
			if (isForceSample)
			{
				if (defaultHeader != null)
					connection.setRequestProperty(defaultHeader.first, defaultHeader.second);
			} else
			{
				if (userHeader != null)
					connection.setRequestProperty(userHeader.first, userHeader.second);
			}

			connection.connect();
			// The status is recorded before the body is read, so it survives only if reading and
			// parsing succeed.
			nErrorCode = connection.getResponseCode();
			InputStream instream = connection.getInputStream();
			
			String sresult = convertStreamToString(instream);
			jsonO = new RLJSONObject(sresult);
			instream.close();
		} catch(Exception e)
		{
			e.printStackTrace();
			nErrorCode = -1;
		}
		return jsonO;
	}
	
	/**
	 * Same retry rules as getPath_RLJSONObject_try, applied to array responses. parameter is
	 * appended raw to path, so any values inside it must already be URL-safe.
	 */
	public static RLJSONArray getPath_RLJSONArray_try(String path, String parameter){
		int tryTime = TRY_TIMES;
		RLJSONArray succ = null;
		cancelAllOperations = false;
		
		while (tryTime-->0 && !cancelAllOperations) {
			succ = getPath_RLJSONArray(path, parameter);
			
			// Retry only on failures that are neither 2xx nor 401
			if (succ == null 
					&& (nErrorCode > 299 
							|| nErrorCode < HttpURLConnection.HTTP_OK) 
					&& nErrorCode != HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				try {
					int i =0;
					while (i<5 && !cancelAllOperations) {		
						Thread.sleep(100);
						i++;
					}
				} catch (InterruptedException e) {}
			}
			else
				break;
		}
		return succ;
	}
	
	/**
	 * Behaves like getPath_RLJSONObject for arrays, except that it does not print the exception.
	 */
	private static RLJSONArray getPath_RLJSONArray(String path, String parameter){
		RLJSONArray jsonA = null;
		nErrorCode = HttpURLConnection.HTTP_OK;
		try{
		    
			// The query string is joined to the path before apiUrl runs, so a host rewrite leaves
			// the query untouched.
			URL url = new URL(apiUrl(path + parameter));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(WAITING_TIME);
			connection.setReadTimeout(WAITING_TIME);

			if (isForceSample)
			{
				if (defaultHeader != null)
					connection.setRequestProperty(defaultHeader.first, defaultHeader.second);
			} else
			{
			
				if (userHeader != null)
					connection.setRequestProperty(userHeader.first, userHeader.second);
	    	}
			connection.connect();		
			nErrorCode = connection.getResponseCode();
			InputStream instream = connection.getInputStream();
			String sresult = convertStreamToString(instream);

			jsonA = new RLJSONArray(sresult);
			instream.close();
		} catch(Exception e)
		{
			nErrorCode = -1;
		}
		return jsonA;
	}
	
	public static boolean isDefaultHeader(){
		return defaultHeader != null;
	}
	
	public static void clearDefaultHeader(){
		defaultHeader = null;
	}
	
	/**
	 * Reads "ForceSample" from "config.sav" and defaults to false. It has to run before fetches
	 * for a saved choice to affect them.
	 */
	public static void loadForceSample(Activity act){
		SharedPreferences savFS = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		isForceSample = savFS.getBoolean("ForceSample", false);
	}
	
	/**
	 * commit writes synchronously on the calling thread.
	 */
	public static void saveForceSample(Activity act){
		SharedPreferences savFS = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		savFS.edit().putBoolean("ForceSample", isForceSample).commit();
	}
	
	private static void setDefaultHeader(String key, String value){
		defaultHeader = new Pair<String,String>(key, value);
	}
	
	public static boolean isUserHeader(){
		return userHeader != null;
	}
	
	public static void clearUserHeader(){
		userHeader = null;
	}
	
	private static void setUserHeader(String key, String value){
		userHeader = new Pair<String,String>(key, value);
	}
	
	/**
	 * Restores userHeader only when both the name and the id were saved. RLConst.apiGuest is set
	 * from "Quest" in either case, defaulting to true.
	 */
	public static void loadUserHeader(Activity act){
		SharedPreferences savScreen = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		String key      = savScreen.getString("AuthorKey", null);
		String author   = savScreen.getString("Authorized", null);
		RLConst.apiGuest = savScreen.getBoolean("Quest", true);
		
		if (key != null && author != null)
			userHeader = new Pair<String, String>(key, author);
	}
	
	/**
	 * When userHeader is null, the null values are passed to putString, which on Android removes
	 * those keys. The next loadUserHeader then leaves the header unset. Each value is committed
	 * separately.
	 */
	public static void saveUserHeader(Activity act, boolean isQuest){
		SharedPreferences savScreen = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		String key           = null;
		String author        = null;
		if (userHeader != null)
		{
			key              = userHeader.first;
			author           = userHeader.second;
		}
		RLConst.apiGuest = isQuest;
		
		savScreen.edit().putString("AuthorKey", key).commit();
		savScreen.edit().putString("Authorized", author).commit();
		
		savScreen.edit().putBoolean("Quest", isQuest).commit();
	}
	
	/**
	 * Restores the sample header saved by saveDefaultHeader, again only when both parts exist.
	 */
	public static void loadDefaultHeader(Activity act){
		SharedPreferences savScreen = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		String key      = savScreen.getString("SampleAuthorKey", null);
		String author   = savScreen.getString("SampleAuthorized", null);
		
		if (key != null && author != null)
			defaultHeader = new Pair<String, String>(key, author);
	}
	
	/**
	 * Persists defaultHeader under the Sample* keys. A null header removes the stored keys in the
	 * same way as saveUserHeader.
	 */
	public static void saveDefaultHeader(Activity act){
		SharedPreferences savScreen = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		String key           = null;
		String author        = null;
		
		if (defaultHeader != null)
		{
			key              = defaultHeader.first;
			author           = defaultHeader.second;
		}
		savScreen.edit().putString("SampleAuthorKey", key).commit();
		savScreen.edit().putString("SampleAuthorized", author).commit();
	}
	
	/**
	 * Set only by a PURCHAR_LOGIN login, and used for a single purchase request in purcharEvent.
	 */
	private static void setPurcharHeader(String key, String value){
		purcharHeader = new Pair<String,String>(key, value);
	}
	
	private static void clearPurcharHeader(){
		purcharHeader = null;
	}
	
	/**
	 * Uses NORMAL_LOGIN, so a successful login fills defaultHeader, not userHeader.
	 */
	public static int loginWithUser(String user, String pass, String uuid){
		return loginWithUser(user, pass, uuid, NORMAL_LOGIN);
	}
	
	/**
	 * Getting Authorized information with userName and Password
	 * 
	 * @param user
	 *            : userName
	 * @param pass
	 *            : Password
	 * @param uuid
	 *            : device id, may be null
	 * @param sectionType
	 *            : which header receives the authentication id
	 * @return result
	 * 
	 * This method will connect to Server to get Authorized information with
	 * userName and Password.
	 * 
	 *  0: configuration could not be read, or the request failed
	 * -1: server requires a newer web version
	 *  1: Pass
	 *  2: Login failed
	 *  3: device is not authorized and the device limit is reached
	 */
	public static int loginWithUser(String user, String pass, String uuid, int sectionType) {

		// result stays 0 when the configuration cannot be fetched or read, and the authorize
		// request is then never sent.
		int result  = 0;
		RLJSONObject jsonO = null;
		try{

			// Get ReplayLocker Configuration to know the Min Web Version
			jsonO = getPath_RLJSONObject_try(kEndPointConfiguration);
			
			if (jsonO == null)
				return 0;
			nWebVersion = jsonO.getInt("MinWebVersion");
			// Example: MinWebVersion 5 is greater than 4, so result becomes -1 and the authorize
			// step is skipped.
			if (nWebVersion > MY_WEB_VER)
			{
				result = -1;
			}
		}
		catch(Exception e)
		{
			return result;
		}
		try{
	    	if (result != -1)
	    	{
	    		URL url = new URL(apiUrl(kEndPointAuthorize));
		    	URLConnection connection = url.openConnection();
		    	// A single attempt with 4000 ms timeouts, with no retry loop, unlike the
		    	// configuration fetch.
		    	connection.setConnectTimeout(4000);
		    	connection.setReadTimeout(4000);

		    	connection.setRequestProperty(jsonO.getString("HeaderUserName"), user);
		    	connection.setRequestProperty(jsonO.getString("HeaderPassword"), pass);
		    	// A null uuid, as happens when purcharEvent runs before getUUIDStr, simply leaves
		    	// this header out.
		    	if (uuid != null)
		    		connection.setRequestProperty(jsonO.getString("HeaderUuid"), uuid);
		    	
		    	connection.setRequestProperty(jsonO.getString("HeaderDeviceName"), RLConst.apiDevice);
		    	connection.setRequestProperty(jsonO.getString("HeaderOperatingSystem"), "2");

		    	connection.connect();

		    	InputStream instream = connection.getInputStream();
		    	String sresult = convertStreamToString(instream);    	
		    	
		    	RLJSONObject json = new RLJSONObject(sresult);
		    	sresult = json.getString("AuthenticationId");
		    	String sError = json.getString("ErrorMessages", "");
		    	
		    	// A non-empty AuthenticationId counts as success, whatever ErrorMessages says. A
		    	// sectionType other than 0, 1 or 2 still returns 1 but stores no header.
		    	if (!sresult.equals("") )
		    	{
		    		switch(sectionType)
		    		{
		    		case NORMAL_LOGIN:
		    			setDefaultHeader(jsonO.getString("HeaderAuthId"), json.getString("AuthenticationId"));
		    			break;
		    		case PURCHAR_LOGIN:
		    			setPurcharHeader(jsonO.getString("HeaderAuthId"), json.getString("AuthenticationId"));
		    			break;
		    		case 2:
		    			setUserHeader(jsonO.getString("HeaderAuthId"), json.getString("AuthenticationId"));
		    			break;
		    	}
		    		
		    		result = 1;
		    	}
		    	else if (sError.equals("[\"This device is not authorized, and the maximum number of devices have been authorized\"]"))
		    	{
		    		result = 3;
		    	}
		    	else 
		    		result = 2;
		    	
		    	// Server return errors
				if (sError.length() > 3){
					sLoginError = sError.substring(2, sError.length()-2);
					if (sLoginError.equals("Invalid password"))
						sLoginError = "Please try again or visit www.video-account.example to reset your password.";
					else
					{
						if (sLoginError.contains("There is already a device authorized for this user."))
							sLoginError = "This account is being used by another device. Please log out of that device or visit www.video-account.example/My Devices.";
					}
				}
		    	instream.close();
	    	}
		}
		catch(Exception e)
		{
			// result keeps whatever value it had when the exception occurred, usually 0.
			e.printStackTrace();
		}	
		return result;
	}
	

	/**
	 * Request the user's password be reset
	 * 
	 * @param sEmail
	 *            : Email of user requesting new password
	 * @return retval
	 * 
	 * This method will connect to Server to request a password reset for an
	 * account. It returns 0 unless one of the errors below occurs.
	 * 
	 * -1: I/O error while talking to the Server
	 * -2: HTTP protocol error
	 * -3: invalid request url
	 * -31: Server reported an error, its message is kept in forgetPassError
	 * -100: Other Error
	 */
	public static int requestNewPassword(String sEmail) {
	    // Returns 0 unless an error is detected. The HTTP status is never checked, so only the
	    // error text in the body marks a failure.
	    int retval = 0;
	    
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established
	    int timeoutConnection = 3000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 3000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    HttpClient httpClient = new DefaultHttpClient(httpParameters);
	    String url = kFCWAPIBaseUrlString + "ForgetPassword?email=";
	    try {
	    	// The email is URL-encoded as UTF-8, so a space becomes + before apiUrl rewrites the
	    	// host.
	    	HttpGet httpGet = new HttpGet(apiUrl(url + URLEncoder.encode(sEmail, "UTF-8")));
	        HttpResponse response = httpClient.execute(httpGet);
	        Log.d("APIClient", response.toString());
			
			HttpEntity entity = response.getEntity();
			if (entity != null){
		    	InputStream instream = entity.getContent();
		    	String sresult = convertStreamToString(instream);
		    	 // The error is found by substring, and the message is taken as the eighth
		    	 // quote-separated piece. For a body shaped like {"Message":"An error has
		    	 // occurred.","ExceptionMessage":"X"}, ss[7] is X. A shorter body leaves
		    	 // forgetPassError unchanged but still returns -31.
		    	 if (sresult.contains("An error has occurred."))
		    	 {		    		 
		    		//Extracted exception message
		    		String[] ss = sresult.split("\"");
		    		try {
		    			forgetPassError = ss[7];
		    		} catch (IndexOutOfBoundsException e) {}
		    		retval = -31;
		    	}
		    	if (!sresult.equals(""))
		    		Log.d("APIClient", sresult);
		    	instream.close();
			}
	    }
        catch (IllegalArgumentException iaex) {
                retval = -3;
        }
	    catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	retval = -2;
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	retval = -1;
	    }
        catch(Exception e){
            e.printStackTrace();
            retval = -100;
        }
	    return retval;
	}
	
	/**
	 * Sends the logout GET with userHeader when it is set, and does not clear the stored header.
	 * It returns 1 when the body is exactly one line "true" and 2 for any other body. It returns 4
	 * on an unknown host (caught before the more general IOException), 3 on other I/O errors, and
	 * -1 when there is no entity or a protocol error occurs.
	 */
	public static int logoutWithUser(String user) {
		int retval = -1;
    	HttpGet httpget = new HttpGet(apiUrl(kEndPointLogout));
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 4000);
    	HttpClient httpclient = new DefaultHttpClient(httpParameters);
        try {  
			if (userHeader != null)
				httpget.setHeader(userHeader.first, userHeader.second);					
    		HttpResponse response = httpclient.execute(httpget); 
    		HttpEntity entity = response.getEntity();       

    		if (entity != null) {        
    			InputStream instream = entity.getContent();
            
                // convertStreamToString ends every line with "\n", so a plain true body arrives as
                // "true\n".
                if (convertStreamToString(instream).equals("true\n")) {
                	retval = 1;
                } else{
                	retval = 2;
				}
                instream.close();        
            }
        } catch (ClientProtocolException e) {                
        } catch (UnknownHostException e) {                
        	retval = 4;
        } catch (IOException e) {                
        	retval = 3;
        	e.printStackTrace();            
        }
		
		return retval;
	}
	
	/**
	 * Send notification command to server
	 * 
	 * @param path
	 *            : full url of the notification endpoint
	 * @return retval
	 * 
	 * 1 if the server answered "true", 2 for any other answer,
	 * 3 on I/O error, 4 on unknown host, -1 if there was no answer.
	 * 
	 */
	public static int post(String path) {
		int retval = -1;
    	HttpPost httppost = new HttpPost(apiUrl(path));
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 3000);
    	HttpClient httpclient = new DefaultHttpClient(httpParameters);        
    	try {  
			if (isForceSample)
			{
				if (defaultHeader != null)
					httppost.setHeader(defaultHeader.first, defaultHeader.second);
			} else
			{
				if (userHeader != null)
					httppost.setHeader(userHeader.first, userHeader.second);
	    	}
    		HttpResponse response = httpclient.execute(httppost); 
    		HttpEntity entity = response.getEntity();       

    		if (entity != null) {        
    			InputStream instream = entity.getContent();
            
                if (convertStreamToString(instream).equals("true\n")) {
                	retval = 1;
                } else{
                	retval = 2;
				}
                instream.close();        
            }
        } catch (ClientProtocolException e) {                
        } catch (UnknownHostException e) {                
                retval = 4;
        } catch (IOException e) {                
                retval = 3;
                e.printStackTrace();            
        }
    	
    	return retval;   
	}
	
	/**
	 * API.txt in the settings folder (e.g. "http://127.0.0.1:8093") replaces the scheme and host of an API URL;
	 * without it the URL stays as written.
	 */
	private static String apiUrl(String url) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(RLConst.SETTING_FOLDER + "API.txt"));
			String base = r.readLine().trim();
			r.close();
			return url.replaceFirst("^https?://[^/]+", base);
		} catch (Exception e) {
			return url;
		}
	}
	
	/**
	 * Decodes with the platform default charset and appends "\n" after every line, including the
	 * last. It closes the stream itself. On a read error it returns whatever text was gathered so
	 * far.
	 */
	private static String convertStreamToString(InputStream is) {         
        BufferedReader reader = new BufferedReader(                        
                        new InputStreamReader(is));         
        StringBuilder sb = new StringBuilder();         
        String line = null;         
        try {                 
                while ((line = reader.readLine()) != null) {                        
                        sb.append(line + "\n");                 
                }         
        } catch (IOException e) {                 
                e.printStackTrace();         
        } finally {                 
                try {                         
                        is.close();                 
                } catch (IOException e) {                         
                        e.printStackTrace();                 
                }         
        }
        
        return sb.toString(); 
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first. The & 0x0F masks undo sign
	 * extension. Example: byte 0xAF (-81) gives (b >>> 4) & 0x0F = 10, written as 'a', then b &
	 * 0x0F = 15, written as 'f'.
	 */
	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
	    for (byte b : data) { 
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        // The do-while runs exactly twice per byte: two_halfs is 0, then 1, and the test 1 < 1
	        // ends the loop.
	        do { 
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	            halfbyte = b & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	} 
	
	/**
	 * Hashes the UTF-8 bytes of text. The 20-byte SHA-1 digest becomes a 40-character lowercase
	 * hex string.
	 */
	public static String SHA1(String text) 
	    throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
	    MessageDigest md;
	    md = MessageDigest.getInstance("SHA-1");
	    md.update(text.getBytes("UTF-8"));
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
	} 
	
	/**
	 * Filled only by getUUIDStr. purcharEvent reads this field directly, so it sends null unless
	 * getUUIDStr was called earlier.
	 */
	private static String DEVICE_UUID = null;
	/**
	 * The first call per process reads "uuid" from "config.sav", or creates and stores a random
	 * UUID, so the same id is kept across restarts. Later calls return the cached value without
	 * touching preferences.
	 */
	public static String getUUIDStr(Activity act){
	    if (DEVICE_UUID == null)
	    {	    
    		SharedPreferences getUUID = act.getSharedPreferences("config.sav", Context.MODE_PRIVATE);
	    	String uuid               = getUUID.getString("uuid", null);
	    	if (uuid == null)
	    	{
	    		UUID genUUID = UUID.randomUUID();
	    		uuid         = genUUID.toString();
	    		getUUID.edit().putString("uuid", uuid).commit();
	    	}
	    	DEVICE_UUID  = uuid;
	    }
	    return DEVICE_UUID;
	}
	
	/**
	 * Hashes the password with SHA1, logs in with PURCHAR_LOGIN, then posts the event id with the
	 * purchase header. It returns "OK", the server's error text, "Wrong user or password." for any
	 * login result but 1 (including -1, 0 and 3), or "Unknown Error !!!".
	 */
	public static String purcharEvent(String id, String pass, int eventId){
		String retMessage = null;
		
		String s;
		int loginResult;
		try {
			s = SHA1(pass);
		} catch (NoSuchAlgorithmException e1) {
			retMessage = e1.getMessage();
			return retMessage;
		} catch (UnsupportedEncodingException e1) {
			retMessage = e1.getMessage();
			return retMessage;
		}
		
		loginResult = loginWithUser(id, s, DEVICE_UUID, PURCHAR_LOGIN);
		if (loginResult != 1){
			retMessage = "Wrong user or password.";
		} else {
			// This client sets no timeout parameters, unlike the other HttpClient calls here.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(apiUrl(kEndPointEventCreditCardPurchase));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("EventId", eventId + ""));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				if (purcharHeader != null)
					httppost.setHeader(purcharHeader.first, purcharHeader.second);
				// Clearing before execute means each purchase login's id is sent with exactly one
				// request.
				clearPurcharHeader();
				HttpResponse response = httpclient.execute(httppost); 
				HttpEntity entity = response.getEntity();       
				if (entity != null) {        
					InputStream instream = entity.getContent();
					String sresult = convertStreamToString(instream);
					RLJSONObject json = new RLJSONObject(sresult);
					boolean purcharResult = json.getBoolean("Success", false);
					if (purcharResult)
						retMessage = "OK";
					else
					{
						retMessage = json.getString("ErrorMessages", "");
						// Strips the [" and "] wrapping of a one-message array. Example: [] has
						// length 2, fails the > 4 test, gives null, and ends as "Unknown Error
						// !!!".
						retMessage = retMessage.length() > 4 ? retMessage.substring(2, retMessage.length()-2) : null;
					}
					instream.close();        
				}
			} catch (ClientProtocolException e) {                
			} catch (IOException e) {                
			} catch (JSONException e){
				e.printStackTrace();
			}
			if (retMessage==null)
				retMessage = "Unknown Error !!!";
		}
		return retMessage;
	}
	
	/**
	 * Refreshes nWebVersion with the same retrying fetch. On failure the old value stays and
	 * nothing is reported.
	 */
	public static void getWebVersion() {
		RLJSONObject jsonO = null;
		try{
			jsonO = getPath_RLJSONObject_try(kEndPointConfiguration);
			
			if (jsonO != null)
				nWebVersion = jsonO.getInt("MinWebVersion");
		} catch (Exception e) {}
	}
	
	/**
	 * Probes the SeasonLookups endpoint with the current header and returns only the HTTP status,
	 * such as 200 or 401, without reading the body. It returns -1 if the connection fails.
	 */
	public static int GetAuthenticationState() {
	    int state = -1;
		try {
			URL url = new URL(apiUrl(kEndPointSeasonLookups));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(WAITING_TIME);
			connection.setReadTimeout(WAITING_TIME);

			if (isForceSample)
			{
				if (defaultHeader != null)
					connection.setRequestProperty(defaultHeader.first, defaultHeader.second);
			} else
			{
				if (userHeader != null)
					connection.setRequestProperty(userHeader.first, userHeader.second);
	    	}
			connection.connect();
			state = connection.getResponseCode();
		}catch(Exception e)	{
        }
		return state;
    }

	/**
	 *  This method will connect to Server to Notify the Server when the event watched
	 */
	public static void notifyServerAnEventWatched(int eventId) {
		new Thread(new NotifyThread(kEndPointEventWatched+"/"+eventId)).start();
	}
	
	/**
	 *  This method will connect to Server to Notify the Server when user shared the event file
	 */
	public static void notifyServerAnEventFileShared(int eventFileId) {
		new Thread(new NotifyThread(kEndPointEventFileShared+"/"+eventFileId)).start();
	}
	
	/**
	 *  This method will connect to Server to Notify the Server when is event file watched
	 */
	public static void notifyServerAnEventFileWatched(int eventFileId){		
		new Thread(new NotifyThread(kEndPointEventFileWatched+"/"+eventFileId)).start();
	}
	
	/**
	 *  This method will connect to Server to Notify the Server when is event set downloaded
	 */
	public static void notifyServerAnEventSetDownload(int setId){
		new Thread(new NotifyThread(kEndPointEventSetDownload+"/"+setId)).start();		
	}
	
	/**
	 *  This method will connect to Server to Notify the Server when the event file is saved to picture
	 */
	public static void notifyServerAnEventFileSavePicture(int eventFileId) {
		new Thread(new NotifyThread(kEndPointEventFileSavePicture+"/"+eventFileId)).start();
	}
	
	/**
	 *  This method will connect to Server to Notify the Server when the event file is saved to video
	 */
	public static void notifyServerAnEventFileSaveVideo(int eventFileId) {
		new Thread(new NotifyThread(kEndPointEventFileSaveVideo+"/"+eventFileId)).start();
	}
	
	/**
	 * Carries one complete notification URL into post on a background thread.
	 */
	private static class NotifyThread implements Runnable {
		String notifyUrl;
		
		public NotifyThread(String url){
			notifyUrl = url;
		}
		
		@Override
		public void run() {
			post(notifyUrl);
		}		
	};
	
	/**
	 * The PIN is appended to the query without encoding. It returns false when the fetch fails or
	 * "Validated" is missing. A one-message ErrorMessages is stripped into sLoginError in the same
	 * way as in login.
	 */
	public static boolean SendEventPIN(int eventId, String pin){
		String request =  FCWAPIClient.kEndPointEventPasswordValidation +
        		"?EventId=" + eventId + "&Password=" + pin;
					
		RLJSONObject json = FCWAPIClient.getPath_RLJSONObject_try(request);
		if (json == null)
			return false;
		
		String errorMes = json.getString("ErrorMessages", "");
		if (errorMes.length() > 3)
			sLoginError = errorMes.substring(2, errorMes.length()-2);
		boolean responseValue = json.getBoolean("Validated", false);
		return responseValue;
	}
	
	/**
	 * Booleans are written as true or false. EventPassword is appended unencoded, and only when it
	 * is not null. Example: event 7 with no highlight filter gives
	 * ?EventId=7&IsHighlight=false&RatedGood=false.
	 */
	public static RLJSONArray getEventFile(int eventId, boolean hightlighted, boolean ratedgood, String eventPassword) {
		String param = "?EventId=" + eventId;
		param += "&IsHighlight=" + hightlighted;
		param += "&RatedGood=" + ratedgood;
		if(eventPassword != null) {
			param += "&EventPassword=" + eventPassword;
		}
	
		return getPath_RLJSONArray_try(kEndPointEventFiles, param);
	}

}
