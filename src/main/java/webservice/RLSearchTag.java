/*
 * Models the records a search web service returns: lookups, locations, venues, teams, events and
 * event video files. Each model fills itself through initWithCoder, which reads named fields from
 * an RLJSONObject and uses a default when a field is absent. Nested models are filled from the
 * same object as their parent, so one flat record fills several objects at once. Dates arrive as
 * text and are parsed into Date fields. RLEvent also makes a display string for its expiration
 * date, and RLEventFile can rebuild its start-time text.
 */
package webservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RLSearchTag {
	/**
	 * Ordinal suffixes indexed directly by day of month. The table holds 32 entries, so indices 0
	 * through 31 cover every day returned by Date.getDate.
	 */
	static String[] suffixes = { "th", "st", "nd", "rd"	,"th", "th", "th", "th", "th", "th" // 0-9
			, "th", "th", "th", "th", "th", "th", "th", "th", "th", "th" // 10-19
			, "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" // 20-29
			, "th", "st" };
	
	public static final String DEFAULT_JSON_STRING = "";
	
	/**
	 * Shared static formatters that updateStartTime uses for 12-hour time with an AM/PM marker and
	 * for 24-hour time; they are created once for all instances.
	 */
	private static SimpleDateFormat myFormator = new SimpleDateFormat("hh:mm:ss a");
	private static SimpleDateFormat my24Formator = new SimpleDateFormat("kk:mm:ss");
	
	/**
	 * Base lookup entry; each field keeps its initial value when the JSON lacks the key.
	 */
	public static class RLLookup implements Cloneable {
		public String objectId = "";
		public String typeId = "";
		public String desc = "";
		public boolean isOther = false;
		public String createdBy = "";
		
		public void initWithCoder(RLJSONObject jsonLookup) {
			objectId = jsonLookup.getString("LookupId", "");
			typeId = jsonLookup.getString("LookupTypeId", "");
			desc = jsonLookup.getString("LookupDescription", "");
			isOther = jsonLookup.getBoolean("IsOther", false);
			createdBy = jsonLookup.getString("CreatedBy", "");
		}
	}
	
	/**
	 * This override does not call super, so the inherited lookup fields keep their defaults; the
	 * same holds for RLOrganization, RLLocation, RLVenue and RLTeam.
	 */
	public static class RLState extends RLLookup {
		public String stateId = "";
		public String stateAbbr = "";
		public String stateName = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonState) {
			stateId = jsonState.getString("StateId", "");
			stateAbbr = jsonState.getString("StateAbbr", "");
			stateName = jsonState.getString("StateName", "");
		}
	}
	
	public static class RLOrganization extends RLLookup {
		public String organizationId = "";
		public String organizationName = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonOrg) {
			organizationId = jsonOrg.getString("OrganizationId", "");
			organizationName = jsonOrg.getString("OrganizationName", "");
		}
	}
	
	/**
	 * Declares its own createdBy, which hides the inherited one; initWithCoder sets only this
	 * class's field. The nested state is read from the same JSON object.
	 */
	public static class RLLocation extends RLLookup {
		public String locationId = "";
		public String cityName = "";
		public String createdBy = "";
		public RLState state = new RLState();
		
		@Override
		public void initWithCoder(RLJSONObject jsonLocation) {
			locationId = jsonLocation.getString("LocationId", "");
			cityName = jsonLocation.getString("CityName", "");
			createdBy = jsonLocation.getString("CreatedBy", "");
			
			state.initWithCoder(jsonLocation);
		}
	}
	
	public static class RLVenue extends RLLookup {
		public String venueId = "";
		public String venueCode = "";
		public String venueDescription = "";
		public RLLocation location = new RLLocation();
		
		@Override
		public void initWithCoder(RLJSONObject jsonVenue) {
			venueId = jsonVenue.getString("VenueId", "");
			venueCode = jsonVenue.getString("VenueCode", "");
			venueDescription = jsonVenue.getString("VenueDescription", "");
			
			location.initWithCoder(jsonVenue);
		}
	}
	
	/**
	 * Unlike the id-based models, the season, gender, level and activity models call super, so the
	 * inherited lookup fields are filled as well.
	 */
	public static class RLSeason extends RLLookup {
		public String seasonDescription = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonSeason) {
			super.initWithCoder(jsonSeason);
			seasonDescription = jsonSeason.getString("SeasonDescription", "");
		}
	}
	
	public static class RLGender extends RLLookup {
		public String genderDescription = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonGender) {
			super.initWithCoder(jsonGender);
			genderDescription = jsonGender.getString("GenderDescription", "");
		}
	}
	
	public static class RLLevel extends RLLookup {
		public String levelDescription = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonLevel) {
			super.initWithCoder(jsonLevel);
			levelDescription = jsonLevel.getString("LevelDescription", "");
		}
	}
	
	public static class RLActivity extends RLLookup {
		public String activityDescription = "";
		
		@Override
		public void initWithCoder(RLJSONObject jsonActivity) {
			super.initWithCoder(jsonActivity);
			activityDescription = jsonActivity.getString("ActivityDescription", "");
		}
	}
	
	/**
	 * A team record carries its activity, season, gender, level and location inline, so each
	 * nested model reads its own keys from the team's object.
	 */
	public static class RLTeam extends RLLookup {
		public String teamId = "";
		public String teamCode = "";
		public String teamName = "";
		public String createdBy = "";
		public RLActivity activity = new RLActivity();
		public RLSeason season = new RLSeason();
		public RLGender gender = new RLGender();
		public RLLevel level = new RLLevel();
		public RLLocation location = new RLLocation();
		
		@Override
		public void initWithCoder(RLJSONObject jsonTeam) {
			teamId = jsonTeam.getString("TeamId", "");
			teamCode = jsonTeam.getString("TeamCode", "");
			teamName = jsonTeam.getString("TeamName", "");
			createdBy = jsonTeam.getString("CreatedBy", "");
			
			activity.initWithCoder(jsonTeam);
			season.initWithCoder(jsonTeam);
			gender.initWithCoder(jsonTeam);
			level.initWithCoder(jsonTeam);
			location.initWithCoder(jsonTeam);
		}
	}
	
	public static class RLEvent implements Cloneable {
		public int eventId;
		public String eventCode;
		public String eventDescription;
		public String createdBy;
		public Date endDate;
		public Date startDate;
		public String thumbnail;
		public String teamsDescription;
		public boolean isComplete;
		public boolean bPurchasedEvent;
		public float fPurchasePrice;
		public boolean bFreeEvent;
		public boolean showOnlyHighlights;
		public boolean bPasswordRequired;
		public boolean isSample;
		public int numberOfSets;
		private Date expirationDate;
		public long totalVideoSize;
		public String sExpirationDate;
		
		public RLVenue venue;
		public RLSeason season;
		public RLGender gender;
		public RLLevel level;
		public RLActivity activity;
		public RLState state;
		public RLLocation location;
		public ArrayList<RLTeam> teams;
		public boolean markForSale;
		
		public RLEvent() {
			venue = new RLVenue();
			season = new RLSeason();
			gender = new RLGender();
			level = new RLLevel();
			activity = new RLActivity();
			state = new RLState();
			location = new RLLocation();
			teams = new ArrayList<RLTeam>();
			markForSale = false;
		}
		
		public void initWithCoder(RLJSONObject jsonEvent) {
			// Missing numeric fields fall back to defaults: -1 for the event id and 0 for the
			// others. The boolean flags default to false.
			eventId = jsonEvent.getInt("EventId", -1);
			eventCode = jsonEvent.getString("EventCode", "");
			eventDescription = jsonEvent.getString("EventDescription", "");
			createdBy = jsonEvent.getString("CreatedBy", "");
			thumbnail = jsonEvent.getString("Thumbnail", "");
			teamsDescription = jsonEvent.getString("TeamsDescription", "");
			totalVideoSize = jsonEvent.getLong("TotalVideoSizeInBytes", 0);
			isComplete = jsonEvent.getBoolean("IsComplete", false);
			
			bPurchasedEvent = jsonEvent.getBoolean("PurchasedEvent", false);
			fPurchasePrice = (float) jsonEvent.getDouble("PurchasePrice", 0);
			bFreeEvent = jsonEvent.getBoolean("FreeEvent", false);
			showOnlyHighlights = jsonEvent.getBoolean("ShowOnlyHighLights", false);
			bPasswordRequired = jsonEvent.getBoolean("PasswordRequired", false);
			isSample = jsonEvent.getBoolean("IsSample", false);
			numberOfSets = jsonEvent.getInt("NumberOfSets", 0);
			
			// Null array elements are skipped rather than added as empty teams, so teams can be
			// shorter than the JSON array.
			RLJSONArray jsontmpTeam = jsonEvent.getRLJSONArray("Team");
			if (jsontmpTeam != null) {
				int n = jsontmpTeam.length();
				for (int i = 0; i < n; ++i) {
					RLJSONObject jsonTeam = jsontmpTeam.getRLJSONObject(i);
					if (jsonTeam != null) {
						RLTeam t = new RLTeam();
						t.initWithCoder(jsonTeam);
						teams.add(t);
					}
				}
			}
			
			// These nested models read from the event object itself, not from a sub-object, so the
			// event JSON carries their keys at top level.
			venue.initWithCoder(jsonEvent);
			season.initWithCoder(jsonEvent);
			gender.initWithCoder(jsonEvent);
			level.initWithCoder(jsonEvent);
			activity.initWithCoder(jsonEvent);
			state.initWithCoder(jsonEvent);
			location.initWithCoder(jsonEvent);
			
			String dte;
			// Each parse failure, including a missing key that yields the default string, is
			// swallowed and leaves the date field as it was; for a new event that is null.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dte = jsonEvent.getString("StartDateTime", "");
			try {
				startDate = format.parse(dte);
			} catch (ParseException e1) {
			}
			dte = jsonEvent.getString("EndDateTime", "");
			try {
				endDate = format.parse(dte);
			} catch (ParseException e1) {
			}
			
			dte = jsonEvent.getString("ExpirationDateTime", "(null)");
			try {
				expirationDate = format.parse(dte);
			} catch (ParseException e1) {
			}
			// Display form such as "March 3rd, 2014"
			if (expirationDate != null) {
				SimpleDateFormat disFormat = new SimpleDateFormat("MMMM ");
				// Date.getDate gives the day of month 1 to 31 and getYear counts from 1900. For
				// day 22, suffixes[22] gives "nd".
				int date = expirationDate.getDate();
				int year = expirationDate.getYear() + 1900;
				sExpirationDate = disFormat.format(expirationDate) + date + suffixes[date] + ", " + year;
			}
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException{
			return super.clone();
		}
	}
	
	public static class RLEventFile {
		public int eventFileId;
		public String fileLink;
		public String thumbnail;
		public Date startDate;
		public Date endDate;
		public int lengthInSeconds;
		public int videoSizeInBytes;
		public float size;
		public int sequenceNumber;
		public boolean isHighLight;
		public int eventSetId;
		public int cameraId;
		public String localUrl = "";
		public boolean ratedGood;
		public String sStartTime;
		public long startTime;
		
		public void initWithCoder(RLJSONObject jsonEventFile) {
			// Defaults differ from RLEvent's: a missing length counts as 1 second, and missing
			// highlight or rating flags count as true.
			lengthInSeconds = jsonEventFile.getInt("LengthInSeconds", 1);
			videoSizeInBytes = jsonEventFile.getInt("VideoSizeInBytes", 0);
			sequenceNumber = jsonEventFile.getInt("SequenceNumber", 0);
			fileLink = jsonEventFile.getString("FileLink", "");
			thumbnail = jsonEventFile.getString("Thumbnail", "");
			isHighLight = jsonEventFile.getBoolean("IsHighlight", true);
			ratedGood = jsonEventFile.getBoolean("RatedGood", true);
			eventFileId = jsonEventFile.getInt("EventFileId", 0);
			eventSetId = jsonEventFile.getInt("EventSetId", 0);
			
			String dte;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dte = jsonEventFile.getString("StartDateTime", "");
			try {
				startDate = format.parse(dte);
			} catch (ParseException e1) {
			}
			
			dte = jsonEventFile.getString("EndDateTime", "");
			try {
				endDate = format.parse(dte);
			} catch (ParseException e1) {
			}
			
			cameraId = jsonEventFile.getInt("CameraId", 0);
			// Raw start text is kept, and startTime becomes epoch milliseconds parsed with an
			// English locale; on failure startTime stays unchanged.
			sStartTime = jsonEventFile.getString("StartDateTime", "");
			try {
				SimpleDateFormat startTmpFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
				Date tmpDate = startTmpFormat.parse(sStartTime);
				startTime = tmpDate.getTime();
			} catch (ParseException e) {
			}
			
			// Converts bytes to megabytes; for example 5242880 bytes gives 5.0.
			size = videoSizeInBytes / 1024.0f / 1024.0f;
		}
		
		/**
		 * Replaces the raw start text with a time of day only, taken from startDate, so startDate
		 * must have parsed first. For 13:05:09 this gives "01:05:09 PM" or "13:05:09".
		 */
		public void updateStartTime(boolean is24HFormat){
			if(!is24HFormat){
				sStartTime = myFormator.format(startDate);
			}else {
				sStartTime = my24Formator.format(startDate);
			}
		}
	}
}
