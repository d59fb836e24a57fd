/*
 * Settings screen for the stored web-service login: it prefills the user field from
 * RLConst.apiUserID, saves a user ID and SHA1-hashed password into RLConst and the config.sav
 * preferences, and keeps the auto-login preference in step with a checkbox. The static helpers
 * SaveLoginInfo and SetAutoLogin use the Activity only to reach those preferences, so other
 * screens can call them with the same keys.
 */
package kic.android.replaylocker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import kic.android.rl.RLConst;

import webservice.FCWAPIClient;

public class UserAccountActivity extends RLBaseActivity {
    private EditText user, pass;
    private CheckBox autoLogin;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account_view);
        
        user = (EditText) findViewById(R.id.edtUser);
        pass = (EditText) findViewById(R.id.edtPass);
        autoLogin = (CheckBox) findViewById(R.id.autoLogin);

        // The listener is attached before setChecked restores the saved value, so if that value
        // differs from the current state the listener writes apiAutoLogin back; a missing key
        // defaults to true.
        autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SetAutoLogin(UserAccountActivity.this, isChecked);
            }
        });
        
        SharedPreferences apiLogin = this.getSharedPreferences("config.sav", MODE_PRIVATE);
        autoLogin.setChecked(apiLogin.getBoolean("apiAutoLogin", true));
        
        onLoad(null);
    }
    
    
    /**
     * Sets the slide-down transition before the base class leaves the screen.
     */
    @Override
    public void backFunction() {
        offType = RLConst.ST_SLIDE_DOWN_2;
        super.backFunction();
    }
    
    
    public void onBack(View v) {
        backFunction();
    }

    
    /**
     * Places the cursor after the prefilled ID; apiUserID must be non-null here.
     */
    private void onLoad(View v) {
        user.setText(RLConst.apiUserID);
        user.setSelection(RLConst.apiUserID.length());
    }
    
    
    /**
     * Both fields must be non-empty. The password is hashed with FCWAPIClient.SHA1 before it is
     * saved, and the client's default header is cleared afterwards.
     */
    public void onSave(View v) {
        if ((!user.getText().toString().equals("")) && (!pass.getText().toString().equals(""))) {
            String sha1Pass = pass.getText().toString();
            try {
                sha1Pass = FCWAPIClient.SHA1(sha1Pass);
            }
            catch (NoSuchAlgorithmException e) { }
            catch (UnsupportedEncodingException e) { }            

            SaveLoginInfo(this, user.getText().toString(), sha1Pass);
            FCWAPIClient.clearDefaultHeader();
            Toast.makeText(this, "Save user setting ok.", Toast.LENGTH_SHORT).show();   
        }
        else
        {
            Toast.makeText(this, "Please fill the userID and password.", Toast.LENGTH_SHORT).show();
        }
    }
    
    public void onClear(View v) {
        user.setText("");
        pass.setText("");
    }
    
    
    public void onSignUp(View v) {
        String url = "http://accounts.example/account/register";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);      
    }
    
    
    /**
     * Updates the in-memory login through RLConst.setLogin first, then writes apiUserID and
     * apiPass with a synchronous commit().
     */
    public static void SaveLoginInfo(Activity act, String userId, String pass) {
        RLConst.setLogin(userId, pass);
        
        SharedPreferences.Editor apiLogin = act.getSharedPreferences("config.sav", MODE_PRIVATE).edit();
        apiLogin.putString("apiUserID", userId);
        apiLogin.putString("apiPass", pass);
        apiLogin.commit();
    }
    
    
    /**
     * Writes the same apiAutoLogin key that onCreate reads to restore the checkbox.
     */
    public static void SetAutoLogin(Activity act, boolean isAuto) {
        SharedPreferences.Editor apiLogin = act.getSharedPreferences("config.sav", MODE_PRIVATE).edit();
        apiLogin.putBoolean("apiAutoLogin", isAuto);
        apiLogin.commit();
    }
}
