/*
 * Base activity for screens that talk to the web service: it shows an account strip with the user
 * and device, and runs the version-check, logout and re-login flows. Network calls (the web
 * version fetch and logout) run on a new thread while touches are blocked and base_glass is shown.
 * They then return through runOnUiThread to restore input and report the outcome. Error dialogs
 * asked for while the activity is not displayed are deferred through two flags that onResume
 * replays. Subclasses react by overriding the empty hooks such as doLoginOk, ActionWhenUpToDate,
 * onLogoutOk and the dialog click hooks.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StatFs;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kic.android.rl.RLConst;
import kic.android.rl.RLMessage;

import utility.MyUtility;

import webservice.FCWAPIClient;
import webservice.RLLoginFormActivity;
import webservice.RLTeamSearchActivity;

public class RLWebBaseActivity extends RLBaseActivity {
    protected RelativeLayout rlUserAccount;
    protected TextView tvAccount, tvDevice;
    /**
     * Set when a dialog was asked for while isDisplay was false; onResume then calls the matching
     * show method, which clears the flag once it can display.
     */
    private boolean bShowCantConnectToServer = false, bShowRequestRelogin = false;


    /**
     * Empty hooks for subclasses; onActivityResult calls one of them when a launched activity
     * returns LOGIN_OK_RETURN or LOGIN_FAIL_RETURN.
     */
    protected void doLoginOk()     { }
    protected void doLoginCancel() { }
    
    /**
     * Any other result code calls neither hook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result codes returned by the login form
        if (resultCode == RLConst.LOGIN_OK_RETURN)
            doLoginOk();
        else
            if (resultCode == RLConst.LOGIN_FAIL_RETURN)
                doLoginCancel();
    }


    @Override
    public void onResume() {
        super.onResume();
                    
        // rlUserAccount stays null until addAccountLayer runs, so screens without the account
        // strip skip this block; the else pairs with the inner if and hides the strip when no user
        // header is set.
        if (rlUserAccount != null) {
            if (FCWAPIClient.isUserHeader())
                setAccount();
        else
            rlUserAccount.setVisibility(View.INVISIBLE);
        }
        
        // Replays dialogs deferred while the activity was hidden; each show method clears its own
        // flag before posting its dialog.
        if (bShowCantConnectToServer)
            showCantConnectToServer();
        
        if (bShowRequestRelogin)
        	showRequestRelogin();
    }
    
    
    /**
     * The message names RLConst.apiUserID; the dialog has only an OK button and cannot be
     * dismissed with back.
     */
    public void showAuthorizeErrorMessageWithLoginSuccess(boolean loginSuccess) {
    	String errorMessage = String.format("%s is in use on another device.  Your account can only be used " +
    			"on one device at a time.\r\nPlease log in again.", RLConst.apiUserID);
    	new AlertDialog.Builder(this)
        		.setTitle("Error")
        		.setMessage(errorMessage)
        		.setPositiveButton("OK", null)
        		.setCancelable(false)
        		.create().show();
    }
    
    
    /**
     * Guest when the client still uses the default header or the guest flag is set; full access
     * needs a user header with the guest flag cleared, so a user header with apiGuest set counts
     * as guest, not full access.
     */
    public static boolean IsGuestUser() {
        return FCWAPIClient.isDefaultHeader() || RLConst.apiGuest;
    }
    
    
    public static boolean IsFullAccessUser() {
        return FCWAPIClient.isUserHeader() && !RLConst.apiGuest;
    }

    
    /**
     * Returns true only when the version is already known and up to date. While nWebVersion is
     * still -1 it returns false at once, fetches the version on a worker thread with touches
     * blocked, and later runs showOutOfDateState on the UI thread, whose result is dropped; a
     * false return can therefore also mean a check is still pending.
     */
    public boolean checkOutOfDate() {
    	boolean result = false;
    
    	if (FCWAPIClient.nWebVersion == -1) {
    		setNoTouch();
    		base_glass.setVisibility(View.VISIBLE);

    		Thread getWebVersion = new Thread(new Runnable() {
    			public void run() {
    				FCWAPIClient.getWebVersion();
    				runOnUiThread(new Runnable() {
                        public void run() {
                        	setCanTouch();
                    		base_glass.setVisibility(View.INVISIBLE);
                    		showOutOfDateState();
                        }
                    });
    			}
    	    });
    	    getWebVersion.start();
    	}
    	else
    		result = showOutOfDateState();

    	return result;
    }
    
    
    /**
     * Maps nWebVersion to an outcome: -1 (still unknown after the fetch) shows the login error,
     * any value above 4 shows the update dialog, and anything else runs ActionWhenUpToDate. For
     * example, 4 returns true and 5 returns false.
     */
    public boolean showOutOfDateState() {
    	boolean result;
        
    	if (FCWAPIClient.nWebVersion == -1) {
            Simple_showLoginError();
            result = false;
        }
        else
        	if (FCWAPIClient.nWebVersion > 4) {
        		ShowLoginWrongVersion();
        		result = false;
        	}
        	else {
        		ActionWhenUpToDate();
        		result = true;
        	}

    	return result;
    }
    

    /**
     * Runs from the Back button of the out-of-date dialog; by default it leaves the screen through
     * backFunction.
     */
    protected void ActionWhenOuToDate() {
        backFunction();
    }
    
    
    protected void ActionWhenUpToDate()   { }
    public void forgetMyPassword()      { }
    
    
    /**
     * When displayingActivity is set, the dialog is posted on that activity's UI thread and uses
     * it as context; otherwise MSG_LOGIN_WRONG_VERSION is sent through RLMessage instead.
     */
    protected void ShowLoginWrongVersion() {
        if(displayingActivity != null)
        {
            displayingActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(displayingActivity)
                                       .setTitle("Version Out Of Date")
                                       .setMessage("You must update this app for free on GooglePlay before accessing events online. Until then you can continue to watch events already downloaded to your device or attend Live Events.")
                                       .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                               ActionWhenOuToDate();
                                           }
                                       })
                        	           .setCancelable(false)
                        	           .create().show();
                    } catch (NullPointerException e) { }
                }
            });
        } else {
        	RLMessage.send_mbpsinfo(RLMessage.MSG_LOGIN_WRONG_VERSION, true);
        }
    }
    
    
    /**
     * Inflates ws_account_layer at the bottom of the bigboss FrameLayout and splits the usable
     * width between the email and device scroll views. It is the only place here that assigns
     * rlUserAccount, tvAccount and tvDevice, so onResume and setAccount show nothing until it has
     * run.
     */
    protected void addAccountLayer() {
    	FrameLayout bigboss = (FrameLayout) findViewById(R.id.bigboss);
    	View accountLayer = View.inflate(this, R.layout.ws_account_layer, null);
    	FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                   FrameLayout.LayoutParams.WRAP_CONTENT);
    	fl.gravity = Gravity.BOTTOM;
    	accountLayer.setLayoutParams(fl);
    	bigboss.addView(accountLayer);
    	
    	// Sizes are dp scaled by screenDensity; devPer is the device field's percentage of the
    	// width left after space and marginLogout are taken off.
    	int space = (int) (RLConst.screenDensity * 15), marginLogout = (int) (RLConst.screenDensity * 110), devPer = 35;
    	if (RLConst.isTablet) {
    		space = (int) (RLConst.screenDensity * 20);
    		marginLogout = (int) (RLConst.screenDensity * 140);
    		devPer = 32;
    	}
    	int length = RLConst.deviceScreenWidth - space - marginLogout;
    	
    	HorizontalScrollView scrvUser = (HorizontalScrollView) findViewById(R.id.scrollUserEmail);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) scrvUser.getLayoutParams();
        // Example: a phone with density 2 and width 1080 px gives space 30, marginLogout 220 and
        // length 830, so the email view gets 65*830/100 = 539 px and the device view 35*830/100 =
        // 290 px (integer division).
        rl.width = (100 - devPer) * length / 100;
        scrvUser.requestLayout();
        
        HorizontalScrollView scrvDevice = (HorizontalScrollView) findViewById(R.id.scrollUserDevice);
        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) scrvDevice.getLayoutParams();
        rl1.width = devPer * length / 100;
        scrvDevice.requestLayout();
    	
        rlUserAccount = (RelativeLayout) findViewById(R.id.user_account);
        tvAccount = (TextView) findViewById(R.id.userEmail);
        tvDevice = (TextView) findViewById(R.id.userDevice);
    }
    
    
    /**
     * Guests see "Guest User" instead of apiUserID; Html.fromHtml renders the bold labels.
     */
    private void setAccount() {
    	if (rlUserAccount != null) {
    		rlUserAccount.setVisibility(View.VISIBLE);
            if (RLConst.apiGuest)
            	tvAccount.setText(Html.fromHtml("<b>Account:</b> Guest User"));
            else
            	tvAccount.setText(Html.fromHtml("<b>Account:</b> " + RLConst.apiUserID));
            tvDevice.setText(Html.fromHtml("<b>Device:</b> " + RLConst.apiDevice));
        }
    }
    
    
    protected void onLogoutOk() { }
    
    
    /**
     * Click handler that blocks input and shows base_glass, then calls logoutWithUser on a worker
     * thread. Every outcome returns to the UI thread to restore input. Only codes 1 and 2 clear
     * and save the user header, hide the strip and call onLogoutOk. Codes 3 and 4 show a toast,
     * and any other code just restores input.
     */
    public void onLogout(View v) {
    	setNoTouch();
    	base_glass.setVisibility(View.VISIBLE);

    	Thread logout = new Thread(new Runnable() {
			public void run() {
				int logoutInfo = FCWAPIClient.logoutWithUser(RLConst.apiUserID);
				// 1 and 2 mean the user is logged out, 3 a timeout, 4 no connection
				if (logoutInfo == 1 || logoutInfo == 2) {
					FCWAPIClient.clearUserHeader();
					FCWAPIClient.saveUserHeader(RLWebBaseActivity.this, true);
					runOnUiThread(new Runnable() {
                        public void run() {
                            rlUserAccount.setVisibility(View.INVISIBLE);
                            setCanTouch();
                    	    base_glass.setVisibility(View.INVISIBLE);
                    	    onLogoutOk();
                        }
                    });
				}
				else
					if (logoutInfo == 3)
						runOnUiThread(new Runnable() {
	                        public void run() {
	                        	Toast.makeText(RLWebBaseActivity.this, "Request time out.", Toast.LENGTH_SHORT).show();
	                        	setCanTouch();
	                    	    base_glass.setVisibility(View.INVISIBLE);
	                        }
	                    });
					else
						if (logoutInfo == 4)
							runOnUiThread(new Runnable() {
		                        public void run() {
		                        	Toast.makeText(RLWebBaseActivity.this, "No Interner connection.", Toast.LENGTH_SHORT).show();
		                        	setCanTouch();
		                    	    base_glass.setVisibility(View.INVISIBLE);
		                        }
		                    });
						else
							runOnUiThread(new Runnable() {
		                        public void run() {
		                        	setCanTouch();
		                    	    base_glass.setVisibility(View.INVISIBLE);
		                        }
		                    });
			}
	    });
	    logout.start();
    }
    
    
    protected void onCantConnectToServerClick()         { }
    
    
    /**
     * If isDisplay is false, nothing is shown now and the flag makes onResume call this again. The
     * dialog cannot be cancelled, so onCantConnectToServerClick runs only from OK. setCanTouch
     * runs once the dialog is shown, releasing input a caller may have blocked.
     */
    public void showCantConnectToServer() {
        if (isDisplay) {
            bShowCantConnectToServer = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dlgSearchAlert = new AlertDialog.Builder(RLWebBaseActivity.this);
                    dlgSearchAlert.setTitle("Error");
                    dlgSearchAlert.setMessage("Can't connect to server.");
                    dlgSearchAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onCantConnectToServerClick();
                        }
                    });
                    dlgSearchAlert.setCancelable(false);
                    dlgSearchAlert.create().show();
                    setCanTouch();
                }
            });
        }
        else
            bShowCantConnectToServer = true;
    }
    
    
    protected void onRequestReloginClick()         { }
    
    
    /**
     * Uses the same deferral as showCantConnectToServer. OK runs the hook, sets the transition
     * fields and RLTeamSearchActivity.fromMainView, then opens RLLoginFormActivity with
     * startActivityForResult. The result code from that activity reaches onActivityResult, and so
     * doLoginOk or doLoginCancel.
     */
    public void showRequestRelogin() {
        if (isDisplay) {
            bShowRequestRelogin = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dlgSearchAlert = new AlertDialog.Builder(RLWebBaseActivity.this);
                    dlgSearchAlert.setTitle("Error");
                    dlgSearchAlert.setMessage(RLConst.apiUserID + " is in use on another device. "
                            + "Your account can only be used on one device at a time.\nPlease log in again.");
                    dlgSearchAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onRequestReloginClick();
                            unknownStop = false;
                            offType = RLConst.ST_SLIDE_UP_2;
                            RLTeamSearchActivity.fromMainView = 1;
                            Intent intent = new Intent(RLWebBaseActivity.this, RLLoginFormActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    });
                    dlgSearchAlert.setCancelable(false);
                    dlgSearchAlert.create().show();
                }
            });
        }
        else
            bShowRequestRelogin = true;
    }
    
    
    /**
     * Returns true when the volume holding the app file directory has at least byteToDown bytes
     * free; otherwise it shows a cancelable warning with the free space and returns false.
     */
    public boolean checkEnoughMemomryToDownload(long byteToDown) {
    	boolean result = false;
        StatFs stat = new StatFs(MyUtility.getAppFileDirectory(this).getPath());
        // The block size is cast to long before multiplying, so large volumes do not overflow int
        // arithmetic.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        // Shown in whole MB with %.0f rounding; for example 3,145,728 bytes free prints 3 MB, and
        // 1.5 MB prints 2.
        float fBytesAvailable = (float) bytesAvailable / (1024 * 1024) ;
        
        if (bytesAvailable < byteToDown) {
        	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        	dlgAlert.setMessage(String.format("SDCard is almost full.\nAvailable size: %.0f MB.", fBytesAvailable));
        	dlgAlert.setTitle("ReplayLocker - WARNING HAHAHAHA");
        	dlgAlert.setPositiveButton("OK", null);
        	dlgAlert.setCancelable(true);
        	dlgAlert.create().show();
        }
        else
        	result = true;	
        
        return result;
    }
}
