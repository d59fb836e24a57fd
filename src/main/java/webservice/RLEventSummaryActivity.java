/*
 * Shows a read-only summary of one event. It reads the event JSON held by
 * RLTeamListActivity.myInstant and puts the event description in the title view. The body is a
 * multi-line text of season, gender, level, activity, location, venue and team names. Missing keys
 * fall back to placeholder text through RLJSONObject's default-taking getters, and a null event
 * shows fixed error text instead.
 */
package webservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kic.android.replaylocker.R;
import kic.android.replaylocker.RLBaseActivity;
import kic.android.rl.RLConst;

public class RLEventSummaryActivity extends RLBaseActivity {

    private RLJSONObject jsonEventData = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_event_summary_view);
        
        TextView title = (TextView) findViewById(R.id.titleData);
        TextView body  = (TextView) findViewById(R.id.bodyData);
       
        /**
         * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
         * Android 3.0 introduces setTextIsSelectable(boolean).
         * This lets the user copy text from the TextView. 
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            body.setTextIsSelectable(true);
        
        
        // Populate the views
        jsonEventData = RLTeamListActivity.myInstant.jsonTeamData;
        // Nothing is read from the JSON on this path; both views get fixed text.
        if (jsonEventData==null) {
            title.setText("No data");
            body.setText("Something wrong.\n Please try again.");
        }
        else {
            title.setText(jsonEventData.getString("EventDescription", "-Error-"));
            // Each field goes on its own line as "Label: value". A key that is absent or not
            // readable gives "(null)", and a missing EventDescription gives "-Error-" in the
            // title.
            StringBuffer sb = new StringBuffer();
            sb.append("Season: "); 
                sb.append(jsonEventData.getString("SeasonDescription", "(null)")); 
            sb.append("\nGender: "); 
                sb.append(jsonEventData.getString("GenderDescription", "(null)")); 
            sb.append("\nLevel: "); 
                sb.append(jsonEventData.getString("LevelDescription", "(null)")); 
            sb.append("\nActivity: "); 
                sb.append(jsonEventData.getString("ActivityDescription", "(null)")); 
            sb.append("\nLocation: "); 
                // Location joins two keys with ", ", so if both are missing it reads "(null),
                // (null)".
                sb.append(jsonEventData.getString("unknown loc1", "(null)")); 
                sb.append(", "); 
                sb.append(jsonEventData.getString("unknown loc2", "(null)")); 
            sb.append("\nVenue: "); 
                sb.append(jsonEventData.getString("unknown venue", "(null)")); 
    
            sb.append("\nTeams: "); 
                RLJSONArray jsonTeams = jsonEventData.getRLJSONArray("Teams");
                // A null or empty Teams array leaves "Teams: " with nothing after it.
                if (jsonTeams!=null && jsonTeams.length()>0) {
                    // The first name is written alone and each later one is prefixed by ", ". So
                    // teams A, B, C give "A, B, C" with no trailing separator.
                    sb.append(jsonTeams.getRLJSONObject(0).getString("TeamName", "(null)")); 
                    for (int i=1; i<jsonTeams.length(); ++i) {
                        RLJSONObject jsonTeam = jsonTeams.getRLJSONObject(i);
                        sb.append(", ");
                        sb.append(jsonTeam.getString("TeamName", "(null)")); 
                    }
                }
            body.setText(sb.toString());
        }
    }
    
    /**
     * Button handler that delegates to backFunction, so it gets the same exit transition.
     */
    public	void	onBack				(View v) {
    	backFunction();
    }
    
    @Override
    public void		backFunction() {
    	super.backFunction();
        // The exit transition is set to ST_SLIDE_RIGHT once the base back handling has run.
        offType = RLConst.ST_SLIDE_RIGHT;
    }

    private boolean crash = false;
    public void onSelect(View v) {
        if (crash) {
            jsonEventData = null;
            jsonEventData.has("crash");
        }
        AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(this);
        dlgLoginAlert.setTitle("4/2/13");
        dlgLoginAlert.setMessage("Cái nì chưa làm.\nBấm vô nữa crash ráng chịu !!!");
        dlgLoginAlert.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }
        );
        dlgLoginAlert.setCancelable(false);
        dlgLoginAlert.create().show();
        crash = true;
    }
    
}
