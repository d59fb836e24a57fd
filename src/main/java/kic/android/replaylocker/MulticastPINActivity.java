/*
 * Asks for a numeric PIN with the soft keyboard forced open, encodes it and compares the result
 * with the spectator's stored savePassword. On a match the event directory and password are saved
 * to eventpass.sav and the screen slides down; otherwise the field is cleared for another try.
 */
package kic.android.replaylocker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import kic.android.rl.RLConst;

public class MulticastPINActivity extends RLBaseActivity{
	private EditText inputPIN;
	@Override
	public void backFunction() {
		offType = RLConst.ST_SLIDE_DOWN_2;
		super.backFunction();
	}
	@Override
	public void onPause(){
		super.onPause();
		// Hiding here keeps the keyboard forced open in onCreate from staying up after the screen
		// leaves.
		hideSoftKeyBoard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multicast_pin_view);
		inputPIN = (EditText)findViewById(R.id.edtPIN);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	public void onCancel(View v){
		backFunction();
	}
	
	public void onEnter(View v){
		String sPIN = inputPIN.getText().toString();
		String sPINhash = obfuscate(sPIN);
		if(sPINhash.equals(ReplayLockerControllerActivity.myInstant.spectator.savePassword)){
            SharedPreferences.Editor savepass = 
                    getSharedPreferences("eventpass.sav", MODE_PRIVATE).edit();
            savepass.putString("event", ReplayLockerControllerActivity.myInstant.spectator.saveDirectory);
            savepass.putString("pass", ReplayLockerControllerActivity.myInstant.spectator.savePassword);
            savepass.commit();
			backFunction();
		}else{
			inputPIN.setText("");
		}
	}
    private void hideSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputPIN.getWindowToken(), 0);        
    }
    /**
     * Encodes by adding 456987 and keeping the remainder mod 1000000, so "1234" gives 458221. Text
     * that does not parse as an int returns an empty string, and because % keeps the sign, a
     * negative sum yields a negative result.
     */
    private String obfuscate(String clearnum){
        String retval = "";
        try{
            int iClearnum = Integer.parseInt(clearnum);
            retval = "" + (iClearnum+456987)%1000000;
          }
          catch (NumberFormatException e) {
          }
        return retval;
    }

}
