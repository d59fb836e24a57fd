/*
 * Runs the sign-in screen. The entered password is SHA-1 hashed and saved through
 * UserAccountActivity, and a background thread then logs in with RLConst.apiUserID and
 * RLConst.apiPassword, or with the default credentials for the guest variant. Each result code
 * leads to a dialog or toast posted to the UI thread. When isDisplay is false, results are stored
 * in flags and replayed by onResume instead. A forgot-password overlay is inflated into the root
 * frame and shown or hidden by visibility, and backFunction closes that overlay before it ever
 * finishes the activity.
 */
package webservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import kic.android.replaylocker.R;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.replaylocker.UserAccountActivity;
import kic.android.rl.RLConst;

public class RLLoginFormActivity extends RLWebBaseActivity {
    private EditText edtEmail, edtPass, edtForgetEmail;
    private View forgetPass;
    private Button btnLogin;
    private ScrollView boss;
    private FrameLayout bigboss;
    private ImageView darkglass;
    private ProgressBar circle;

    /**
     * Deferred-result flags: a worker thread sets these when the screen is not displayed, and
     * onResume shows the matching dialog later.
     */
    private boolean bShowLoginFail = false;
    private boolean bShowLoginOk = false;
    private boolean bShowOutOfDate = false;
    /**
     * Written on the forgot-password worker thread and read by the toast posted back to the UI
     * thread.
     */
    private String errorMess = "";
    /**
     * Last keyboard-height measurement, so the form is only re-laid out when that height actually
     * changes.
     */
    private int savedHeightDiff;
    private int nLoginType;
    /**
     * Result code handed to setResult; it stays LOGIN_FAIL_RETURN unless the OK button of the
     * success dialog sets LOGIN_OK_RETURN.
     */
    private int returnValue;

    /**
     * Back has two stages: with the forgot-password overlay up, it only hides the overlay and
     * re-enables the login fields. Otherwise it disables input, marks the slide-down exit and
     * finishes. setResult runs first in both cases, so the latest returnValue is always recorded.
     */
    public void backFunction() {
        setResult(returnValue);

        if (forgetPass.isShown()) {
            edtEmail.setEnabled(true);
            edtPass.setEnabled(true);
            forgetPass.setVisibility(View.INVISIBLE);
        } else {
            edtEmail.setEnabled(false);
            edtPass.setEnabled(false);
            base_glass.setVisibility(View.VISIBLE);
            unknownStop = false;
            offType = RLConst.ST_SLIDE_DOWN_2;

            base_glass.setVisibility(View.VISIBLE);
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        offType = RLConst.ST_NOTHING;

        // Replays results that arrived while the activity was not displayed; each handler clears
        // its own flag, so a result is shown only once.
        if (bShowLoginFail) loginFail();
        if (bShowLoginOk) loginOk();
        if (bShowOutOfDate) outOfDate();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that leaving the screen without a successful login reports
        // failure.
        returnValue = RLConst.LOGIN_FAIL_RETURN;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ws_login_view);

        int h = RLConst.deviceScreenHeight;
        // The form is at least 360 density-scaled pixels wide and never narrower than the screen
        // height; for example, density 2 and a height of 1280 give max(720, 1280) = 1280.
        int w = Math.max((int) (360 * RLConst.screenDensity), RLConst.deviceScreenHeight);

        boss = (ScrollView) findViewById(R.id.boss);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(w, h);
        fl.gravity = Gravity.CENTER;
        boss.setLayoutParams(fl);

        edtEmail = (EditText) findViewById(R.id.edEmail);
        edtEmail.setText(RLConst.apiUserID);
        edtPass = (EditText) findViewById(R.id.edPass);
        edtPass.setImeActionLabel("Log In", EditorInfo.IME_ACTION_DONE);
        // Any editor action on the password field, not only Done, starts the login, and returning
        // true consumes the event.
        edtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onLogin(v);
                return true;
            }
        });

        bigboss = (FrameLayout) findViewById(R.id.bigboss);
        // The overlay is added after the form, so it draws above it; it starts hidden until
        // onForgetPass shows it.
        forgetPass = View.inflate(this, R.layout.ws_forget_password_view, null);
        bigboss.addView(forgetPass);
        forgetPass.setVisibility(View.INVISIBLE);

        btnLogin = (Button) findViewById(R.id.btnLogin);

        edtForgetEmail = (EditText) forgetPass.findViewById(R.id.edEmail);
        edtForgetEmail.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);
        edtForgetEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit(v);
                return true;
            }
        });
        FrameLayout bossForget = (FrameLayout) forgetPass.findViewById(R.id.bigboss);
        // Consuming every touch on the overlay root keeps taps from reaching the login form
        // underneath.
        bossForget.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        circle = (ProgressBar) findViewById(R.id.loading);
        darkglass = (ImageView) findViewById(R.id.darkglass);
        // While darkglass is visible, it swallows all touches, which blocks input during a network
        // request.
        darkglass.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Raised above the later-added forgot-password overlay so that the overlay and spinner
        // also cover it.
        darkglass.bringToFront();
        circle.bringToFront();
        // Only tablets reposition the form when the soft keyboard opens; the listener fires on
        // every layout pass.
        if (RLConst.isTablet) {
            bigboss.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkHeightDifference();
                }
            });
        }
    }

    private void checkHeightDifference() {
        // get screen frame rectangle
        Rect r = new Rect();
        bigboss.getWindowVisibleDisplayFrame(r);

        // get screen height and calculate the difference with the useable area from the r
        int screenHeight = bigboss.getRootView().getHeight();
        // The height hidden by the keyboard or system bars: for example, a 1600 root view with a
        // 1000-high visible frame gives 600.
        int heightDifference = screenHeight - (r.bottom - r.top);

        // requestLayout triggers another global layout callback, so acting only on a change stops
        // endless relayout.
        if (savedHeightDiff != heightDifference) {
            savedHeightDiff = heightDifference;
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) boss.getLayoutParams();
            fl.gravity = Gravity.CENTER;

            int bottom = btnLogin.getBottom();
            if (heightDifference != 0) {
                // Shifts the form so the login button's bottom meets the top of the keyboard: 1600
                // - 600 - 900 (button bottom) gives a top margin of 100.
                fl.topMargin = screenHeight - heightDifference - bottom;
            } else {
                fl.topMargin = 0;
            }
            boss.requestLayout();
        }
    }

    public void onClose(View v) {
        backFunction();
    }

    public void onForgetPass(View v) {
        forgetPass.setVisibility(View.VISIBLE);
        edtEmail.setEnabled(true);
        edtPass.setEnabled(true);
    }

    protected void setNoTouch() {
        darkglass.setVisibility(View.VISIBLE);
        circle.setVisibility(View.VISIBLE);
    }

    protected void setCanTouch() {
        darkglass.setVisibility(View.INVISIBLE);
        circle.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the typed email and hashed password through UserAccountActivity before any network
     * call, then starts the normal login.
     */
    public void onLogin(View v) {
        hideSoftKeyboard(edtEmail);

        String pass = edtPass.getText().toString();
        try {
            pass = FCWAPIClient.SHA1(pass);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        UserAccountActivity.SaveLoginInfo(this, edtEmail.getText().toString(), pass);
        loginFunc();
    }

    protected void loginFunc() {
        loginWithType(0);
    }

    /**
     * Guest-style login that uses RLConst's default credentials instead of the user's.
     */
    protected void questLoginFunc() {
        loginWithType(1);
    }

    public void doLogin() {
    }

    private void loginWithType(int type) {
        setNoTouch();
        base_glass.setVisibility(View.VISIBLE);
        // Stored in a field because the worker thread below reads it, both to choose the
        // credentials and when saving the user header.
        nLoginType = type;

        Thread login = new Thread(new Runnable() {
            public void run() {
                int loginInfo;

                if (nLoginType == 0) {
                    loginInfo = FCWAPIClient.loginWithUser(RLConst.apiUserID,
                            RLConst.apiPassword,
                            FCWAPIClient.getUUIDStr(RLLoginFormActivity.this),
                            2);
                } else {
                    loginInfo = FCWAPIClient.loginWithUser(RLConst.DEFAULT_API_USERID, RLConst.DEFAULT_API_PASSWORD,
                            FCWAPIClient.getUUIDStr(RLLoginFormActivity.this), 2);
                }

                // Result codes: 0 goes to the generic error, -1 to the wrong-version handler, 2 to
                // the failure dialog, and 3 to a toast of sLoginError. Code 4 does nothing, and
                // any other value is treated as success, which saves the user header and shows the
                // welcome dialog.
                if (loginInfo == 0) {
                    Simple_showLoginError();
                } else if (loginInfo == -1) {
                    if (isDisplay) outOfDate();
                    else bShowOutOfDate = true;
                } else if (loginInfo == 2) {
                    if (isDisplay) loginFail();
                    else bShowLoginFail = true;
                } else if (loginInfo == 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RLLoginFormActivity.this, FCWAPIClient.sLoginError, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (loginInfo != 4) {
                    FCWAPIClient.saveUserHeader(RLLoginFormActivity.this, nLoginType == 1);

                    if (isDisplay) loginOk();
                    else bShowLoginOk = true;
                }

                // Runs after every result code, so input is unblocked and base_glass hidden even
                // when no message is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCanTouch();
                        base_glass.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        login.start();
    }

    private void loginFail() {
        // Cleared before showing so that a later onResume does not show the same failure again.
        bShowLoginFail = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(RLLoginFormActivity.this);
                builder.setTitle("Login Failed");
                builder.setMessage(FCWAPIClient.sLoginError)
                        .setCancelable(false)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private void loginOk() {
        bShowLoginOk = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(RLLoginFormActivity.this);
                builder.setTitle("Welcome " + RLConst.apiUserID);
                builder.setMessage("The device \"" + RLConst.apiDevice +
                        "\" is now authorized to your locker-portal.example account.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                returnValue = RLConst.LOGIN_OK_RETURN;
                                backFunction();
                            }
                        }).show();
            }
        });
    }

    private void outOfDate() {
        // Cleared first so that onResume will not call ShowLoginWrongVersion again.
        bShowOutOfDate = false;

        ShowLoginWrongVersion();
    }

    public void onSubmit(View v) {
        setNoTouch();

        Thread t = new Thread(new Runnable() {
            public void run() {
                // Codes from the password-reset request: 0 means sent; -1, -3 and -31 have
                // specific messages, and -31 uses the server text in forgetPassError. Every other
                // value reports an unknown error.
                int requestInfo = FCWAPIClient.requestNewPassword(edtForgetEmail.getText().toString());

                if (requestInfo == 0) {
                    errorMess = "Mail Sent.";
                } else {
                    errorMess = "Unknown error.";

                    if (requestInfo == -1) {
                        errorMess = "No Internet connection.";
                    } else if (requestInfo == -3) {
                        errorMess = "Invalid email address.";
                    } else if (requestInfo == -31) {
                        errorMess = FCWAPIClient.forgetPassError;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCanTouch();
                        Toast.makeText(RLLoginFormActivity.this, errorMess, Toast.LENGTH_LONG).show();
                        hideSoftKeyboard(edtForgetEmail);
                        // The overlay is normally visible at this point, so backFunction hides it
                        // and returns to the login form rather than finishing.
                        backFunction();
                    }
                });
            }
        });
        t.start();
    }

    public void onGoToMyReplayLocker(View v) {
        String url = "http://locker-portal.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // REORDER_TO_FRONT brings an existing matching activity forward instead of stacking a new
        // copy.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }
}
