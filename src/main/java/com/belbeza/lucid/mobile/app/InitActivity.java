/*
 * Keeps the user on an intro screen until every startup requirement is met, then opens the app's
 * first real screen. onCreate works out which steps apply: a minimum display time, a license
 * check, an expansion file download, opening that file, and EULA acceptance. Each step that
 * finishes calls startMain: the timer, a tap, the license callback, download completion, the
 * file-opening task or the EULA accept button. startMain returns early while any flag still blocks
 * it. Once every flag is clear it launches the intro action or MainActivity and finishes. The
 * download client stub is connected between onStart and onStop, and a proxy to the download
 * service arrives through onServiceConnected.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.download.LucidDownloaderService;
import com.belbeza.lucid.mobile.app.download.XAPKFile;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.EulaUtils;
import com.belbeza.lucid.mobile.app.utils.ResourceUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Initialisation activity.  All licensing, EULA and expansion files
 * are checked, downloaded etc. before starting the main activity.
 *
 */
public class InitActivity extends LucidActivity implements Constants, IDownloaderClient {

    private static final String LOG_TAG = InitActivity.class.getSimpleName();

    /**
     * Minimum time in milliseconds that the intro image stays up before startMain may continue,
     * unless the image is tapped first.
     */
    public static final int TIMEOUT = 5500;  // 5.5 seconds
    private Timer mTimer;
    /**
     * Set either by the timer task on the Timer's own thread or by the image click on the UI
     * thread; startMain will not proceed while it is false.
     */
    private boolean mTimerFinished;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread, even when the poster is the timer thread.
     */
    private Handler mHandler = new Handler();

    private ImageView mImageView;
    /**
     * True only when the app requires a EULA and EulaUtils has no record of it being accepted; the
     * accept button clears it.
     */
    private boolean mNeedsEula = false;
    private boolean mNeedsExpansion = false;

    private LicenseChecker mChecker;
    private LicenseCheckerCallback mCheckerCallback;

    /**
     * Set by checkLicense and cleared only by CheckerCallback.allow. A refusal or error leaves it
     * true, so startMain stays blocked on those paths.
     */
    private boolean mCheckingLicense;

    /**
     * True while expansion files are missing or still downloading. It is cleared by a
     * NO_DOWNLOAD_REQUIRED start result or by STATE_COMPLETED.
     */
    private boolean mDownloadRequired = false;
    private TextView mProgressTitle;
    private ProgressBar mProgressBar;
    private TextView mProgressStatus;
    /**
     * The status line is always shown as mStatusText followed by ", " and mStatusPercent; each
     * part is updated separately by the state and progress callbacks.
     */
    private String mStatusText;
    private String mStatusPercent;
    /**
     * Stays null until onServiceConnected builds the proxy; the cellular resume dialog calls
     * through it.
     */
    private IDownloaderService mDownloaderService;
    private IStub mDownloaderClientStub;
    /**
     * True between onStart and onStop. startDownload reads it to decide whether a newly created
     * stub must be connected immediately.
     */
    private boolean mStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.init_activity);
        mImageView = (ImageView)findViewById(R.id.imageView);

        // handle the image being clicked to stop the timer
        mImageView.setClickable(true);
        // A tap skips the rest of the intro delay, but startMain still waits for any pending
        // license check, download or EULA before leaving.
        mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mTimer != null) {
					// Cancelling stops the scheduled task, so the timer cannot make a second
					// startMain call after the tap.
					mTimer.cancel();
			        mTimerFinished = true;
				}
				startMain();
			}
		});

        // setup the timeout timer
        mTimer = new Timer();
        // The task runs on the Timer's background thread. startMain is synchronized, so this call
        // cannot interleave with calls made from the UI thread.
        mTimer.schedule(new TimerTask() {
			public void run() {
		        mTimerFinished = true;
		        startMain();
			}
		}, TIMEOUT);
        

        LucidPlayer appInfo = LucidPlayer.getInstance();

        // initialise whether we need a EULA
        if(appInfo.getAppNeedsEula()) {
            // The acceptance is persisted, so once the EULA has been accepted, later launches skip
            // the dialog.
            mNeedsEula = !EulaUtils.getAcceptedEula(InitActivity.this);
        }

        // setup whether we need expansion files
        if(appInfo.getAppNeedsExpansionFile()) {
            // Set even when the files already exist, because startMain must still open the file
            // before continuing.
            mNeedsExpansion = true;
            
            // check if downloaded
            if (!checkExpansionFilesDownloaded()) {
                // start download
                mDownloadRequired = true;                
            }

        }

        // run the license check
        if(appInfo.getAppNeedsLicense()) {
            // The download is chained behind the license check: allow starts it, so starting it
            // here too would duplicate it.
            checkLicense();
        }

        // start the download here if required
        // (if the license check isn't needed)
        else if (mDownloadRequired) {
            // With no license check, the download starts at once. If the files are present,
            // mDownloadRequired is false and startMain later only opens them.
            startDownload();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed (e.g. rotated) instance must not go on to start the next screen.
        mTimer.cancel();
        // mChecker exists only when a license check was started. Its onDestroy lets the checker
        // release what it holds for the pending request.
        if(mChecker != null) {
            mChecker.onDestroy();
        }
    }

    /**
     * Starts the main activity if all requirements are satisfied and displaying the intro
     * screen has timed out.
     */
    private synchronized void startMain() {

    	// ignore if closing etc.
        if (isFinishing()) return;

        // ensure the intro screen has timed out
        if(!mTimerFinished) return;

        // ensure license check / expansion download are completed
        if(mCheckingLicense || mDownloadRequired) return;

        // if we need expansion files and they're not loaded, then load them
        if(mNeedsExpansion) {
            // The expansion file is opened before the EULA is considered, so the EULA dialog
            // appears only after the file is ready.
            LucidPlayer appInfo = LucidPlayer.getInstance();

            // A null file means it has not been opened yet. The background task started here calls
            // startMain again when it succeeds, and startMain then rechecks everything.
            if (appInfo.getExpansionFile() == null) {
                openExpansionFile();
                return;
            }
        }

        // show EULA if needed
        if(mNeedsEula) {
            // The dialog's accept button clears mNeedsEula and calls startMain again; this call
            // stops here until then.
            displayEulaDialog();
            return;
        }

        // The finally block closes this activity on every exit from the try. That includes the
        // early return after launching the intro action, and any exception from initKey or
        // startActivity before it propagates.
        try {
            
            if(LucidPlayerConfig.hasIntroPage()) {
                String actionName = LucidPlayerConfig.introActionName();
                // An intro page configured with an empty action name is ignored, and control falls
                // through to MainActivity.
                if(StringUtils.isNotEmpty(actionName)) {
                    L.d(LOG_TAG,"showing introPage with actionName: "+actionName);
                    Intent mainIntent = new Intent();
                    mainIntent.setAction(actionName);
                    // An implicit intent chosen by action alone; initKey and the MainActivity
                    // extras are skipped on this path.
                    startActivity(mainIntent);
                    return;
                }
            }

            // Called only on the MainActivity path, just before that screen is launched.
            LucidPlayer.getInstance().initKey();

            // show main activity
            Intent mainIntent = new Intent(InitActivity.this, MainActivity.class);
            mainIntent.putExtra("_welcome_on_start", LucidPlayerConfig.showWelcomeMessage());
            mainIntent.putExtra("_on_start", true);
            startActivity(mainIntent);

        } finally {

            finish();

        }

    }

    /**
     * Start downloading any expansion file required.
     */
    private void startDownload() {
        L.d(LOG_TAG, "startDownload, entered");
        
        // Build an Intent to start this activity from the Notification
        try {

        	// The stub routes service messages to this activity's IDownloaderClient methods once
        	// it is connected.
        	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LucidDownloaderService.class);
        	// Made after onStart (the license check allowed the download), so onStart did not
        	// connect it.
        	if (mStarted) {
        		mDownloaderClientStub.connect(this);
        	}

	        // Rebuilds this activity's own launch intent, with the same action and categories, so
	        // the download notification can bring the user back. CLEAR_TOP reuses an existing
	        // instance instead of stacking a new one.
	        Intent notifierIntent = new Intent(this, getClass());
	        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
	                Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	        notifierIntent.setAction(getIntent().getAction());
	        if (getIntent().getCategories() != null) {
	            for (String category : getIntent().getCategories()) {
	                notifierIntent.addCategory(category);
	            }
	        }
	        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
	        // intent for the same target instead of creating another.
	        PendingIntent pendingIntent =
	                PendingIntent.getActivity(this, 0, notifierIntent,
	                        PendingIntent.FLAG_UPDATE_CURRENT);
	
	        // check the download service is required
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, LucidDownloaderService.class);
	        L.d(LOG_TAG, "startDownload, startResult: " + startResult);
	
	        // Only NO_DOWNLOAD_REQUIRED lets startup continue at once. Every other result keeps
	        // mDownloadRequired set, and progress is then driven by onDownloadStateChanged and
	        // onDownloadProgress.
	        switch(startResult) {
	
	        case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED:
	            mDownloadRequired = false;
	            startMain();
	            break;
	
	        default:
	            // The status starts out as the paused text followed by ", 0%" until the first
	            // state and progress callbacks replace it.
	            mDownloadRequired = true;
	            // show the progress layout
	            mStatusText = getString(R.string.progress_paused);
	            mStatusPercent = "0%";
	            String title = getString(R.string.downloading_resources_title);
	            String status = mStatusText+", "+mStatusPercent;
	            initProgressLayout(title, status);
	            break;
	
	        }

        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged. mDownloadRequired keeps its current value and no
            // progress layout is shown.
            L.e(LOG_TAG, "startMain, name not found?: "+e.getMessage(), e);
        }

    }

    /**
     * Sets up the expansion file... if the expansion file is large then this can take a while,
     * so we run it in a separate thread.
     */
    private void openExpansionFile() {
        
    	// startMain can run on the timer thread, and AsyncTask must be created and executed on the
    	// UI thread, so the work is moved there first.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				initExpansionFile();
			}
		});
    	
    }
    
    private void initExpansionFile() {
        
    	L.d(LOG_TAG, "initExpansionFile, entered");
    	String title = getString(R.string.opening_resources_title);
    	// Shows an indeterminate progress bar with an empty status while the file is opened.
    	showProgressLayout(title);

        // open expansion file in a separate thread
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg0) {
                
            	boolean result;
                try {
                    LucidPlayer appInfo = LucidPlayer.getInstance();
                    // Runs off the UI thread. Only IOException is turned into a false result; any
                    // other exception is not caught here.
                    appInfo.initExpansionFile(getApplicationContext());
                    result = true;

                } catch (IOException ioe) {
                    L.e(LOG_TAG, "error opening expansion file: "+ioe.getMessage(), ioe);
                    result = false;
                }

                return result;
            }

            // Runs on the UI thread. On success startMain re-runs all its checks; on failure the
            // only choice offered is to exit.
            @Override
            protected void onPostExecute(Boolean result) {
                // continue to main activity
                if(result) {
                    startMain();

                // or show an error dialog
                } else {

                    // create dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                    builder.setTitle(R.string.opening_resources_title);
                    builder.setMessage(R.string.opening_resources_error_body);
                    builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            finish();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            AlertDialog alert = (AlertDialog)dialog;
                            // The dialog title view has no public R constant, so its id is looked
                            // up by name in the android package so the app typeface can be applied
                            // to it.
                            int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                            applyTypeFace((TextView)alert.findViewById(alertTitleId));
                            applyTypeFace((TextView)alert.findViewById(android.R.id.message));
                            // BUTTON1 is the positive button; this dialog has no negative button
                            // to style.
                            applyTypeFace(alert.getButton(AlertDialog.BUTTON1));
                        }
                    });

                    alert.show();

                }

            }

        };

        // doInBackground ignores its arguments, so the Object passed here has no effect.
        task.execute(new Object());
    }

    /**
     * Display the EULA to the user with an option to agree.
     */
    private void displayEulaDialog() {
        // Posted through mHandler because startMain, which calls this, can be running on the timer
        // thread.
        mHandler.post(new Runnable() {
            public void run() {

                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                builder.setTitle(getString(R.string.eula_title));
                // The EULA body is read from a raw resource rather than a string resource.
                builder.setMessage(ResourceUtils.readFile(InitActivity.this, R.raw.eula_text));
                builder.setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Stores the acceptance before clearing the flag, so both this run and
                        // future launches skip the dialog.
                        EulaUtils.setAcceptedEula(InitActivity.this, true);
                        mNeedsEula = false;
                        startMain();
                    }
                });
                // Cancelling records nothing, so the EULA is shown again on the next launch.
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override public void onShow(DialogInterface dialog) {
                        AlertDialog alert = (AlertDialog)dialog;
                        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                        applyTypeFace((TextView)alert.findViewById(alertTitleId));
                        applyTypeFace((TextView)alert.findViewById(android.R.id.message));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON1));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON2));
                    }
                });

                alert.show();

            }
        });
    }

    /**
     * Display a google marketplace style retry.
     *
     * @param retry true for retrying or false for purchase
     */
    private void displayRetryDialog(final boolean retry) {
        mHandler.post(new Runnable() {
            public void run() {

                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                builder.setTitle(R.string.unlicensed_dialog_title);
                // retry is true only when the licensing policy answered RETRY. Otherwise the
                // dialog offers a purchase instead.
                builder.setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);
                builder.setPositiveButton(retry ? R.string.button_retry : R.string.button_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (retry) {
                            // Reuses the same checker and callback. mCheckingLicense is still
                            // true, so an allow result resumes startup exactly as the first check
                            // would have.
                            mChecker.checkAccess(mCheckerCallback);
                        } else {
                            // Opens this package's store listing; the intro activity stays open
                            // behind it.
                            Uri marketUri = Uri.parse("http://market.android.com/details?id=" + getPackageName());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(marketIntent);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog alert = (AlertDialog)dialog;
                        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                        applyTypeFace((TextView)alert.findViewById(alertTitleId));
                        applyTypeFace((TextView)alert.findViewById(android.R.id.message));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON1));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON2));
                    }
                });

                alert.show();

            }
        });
    }

    /**
     * Display the download paused warning dialog.
     */
    private void displayResumeCellularDialog() {
        mHandler.post(new Runnable() {
            public void run() {

                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                builder.setTitle(R.string.download_paused_title);
                builder.setMessage(R.string.download_paused_cellular);
                builder.setPositiveButton(R.string.button_resume_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Grants permission to download over cellular and then asks the service to
                        // resume. This relies on onServiceConnected having set mDownloaderService.
                        mDownloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mDownloaderService.requestContinueDownload();
                    }
                });
                builder.setNegativeButton(R.string.button_wifi_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the Wi-Fi settings screen; nothing here resumes the download.
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog alert = (AlertDialog)dialog;
                        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                        applyTypeFace((TextView)alert.findViewById(alertTitleId));
                        applyTypeFace((TextView)alert.findViewById(android.R.id.message));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON1));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON2));
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Display an error dialog.  User must click to exit.
     *
     * @param title the error title
     * @param message the error message
     */
    private void displayErrorDialog(final String title, final String message) {

        // Used for license application errors and failed downloads. The single button ends the
        // activity, so startup does not continue from here.
        mHandler.post(new Runnable() {
            public void run() {

                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(InitActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog alert = (AlertDialog)dialog;
                        int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                        applyTypeFace((TextView)alert.findViewById(alertTitleId));
                        applyTypeFace((TextView)alert.findViewById(android.R.id.message));
                        applyTypeFace(alert.getButton(AlertDialog.BUTTON1));
                    }
                });

                alert.show();

            }
        });

    }

    /**
     * Get the device ID for the license check.
     */

	protected String getDeviceId_2() {
        // Supplies ANDROID_ID for the license policy setup in checkLicense.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

    /**
     * Run the license check.
     */
    private final void checkLicense() {

        L.d(LOG_TAG, "checkLicense, entered");

        // Set before the checker is built, so startMain stays blocked until CheckerCallback.allow
        // clears it.
        mCheckingLicense = true;

        String deviceId = getDeviceId_2();
        String packageName = getPackageName();

        // the device id is part of the obfuscator key, so only its presence is logged
        L.d(LOG_TAG, "checkLicense, hasDeviceId: "+(deviceId != null));
        L.d(LOG_TAG, "checkLicense, packageName: "+packageName);

        // Kept in a field so the retry dialog can pass the same callback to checkAccess again.
        mCheckerCallback = new CheckerCallback();
        // The salt and public key come from LucidPlayer; the policy also uses the package name and
        // device ID.
        mChecker = new LicenseChecker(
            getApplicationContext(),
            new ServerManagedPolicy(
                getApplicationContext(),
                new AESObfuscator(LucidPlayer.getInstance().getAppSalt(), packageName, deviceId)
            ),
            LucidPlayer.getInstance().getAppPublicKey()
        );

        // The check completes asynchronously, and its result arrives through exactly one of the
        // CheckerCallback methods.
        mChecker.checkAccess(mCheckerCallback);

    }

    /**
     * Callback for license checker.
     */
    private class CheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {

            // Results that arrive after the activity has begun closing are dropped.
            if (isFinishing()) return;

            L.d(LOG_TAG, "allow,  reason: "+reason);

            // update status just in case
            mCheckingLicense = false;

            // start downloading expansion +other files if required
            if (mDownloadRequired) {
                // The download was deferred in onCreate until the license was allowed;
                // startDownload calls startMain itself when nothing needs downloading.
                startDownload();
            } else {
                // show main application if not
                startMain();
            }

        }

        @Override
        public void dontAllow(int reason) {

            // mCheckingLicense is left true, so startup continues only if a retry later reaches
            // allow.
            if (isFinishing()) return;

            L.d(LOG_TAG, "dontAllow,  reason: "+reason);

            // show the retry dialog
            displayRetryDialog(reason == Policy.RETRY);

        }

        @Override
        public void applicationError(int errorCode) {

            if (isFinishing()) return;

            L.d(LOG_TAG, "applicationError,  errorCode: "+errorCode);

            String title = getString(R.string.unlicensed_dialog_title);
            // The numeric error code is formatted into the message text; the dialog only lets the
            // user exit.
            String message = String.format(getString(R.string.unlicensed_dialog_error_body), errorCode);

            displayErrorDialog(title, message);

        }

    }

    /**
     * Checks whether the expansion file needs to be downloaded.
     *
     * @return true if the files are downloaded or downloading isn't required
     */
    private boolean checkExpansionFilesDownloaded() {
        // Starts out true, so an empty file list counts as fully downloaded.
        boolean result = true;
        XAPKFile[] files = LucidPlayer.getInstance().getXAPKFiles();
        for (XAPKFile file : files) {
            // The expected file name is built from the main-or-patch flag and the version of each
            // XAPKFile entry.
            String fileName = Helpers.getExpansionAPKFileName(this, file.isMain(), file.getVersion());
            L.d(LOG_TAG, "checkExpansionFilesDownloaded, fileName: "+fileName);
            // The expected size is compared as well. Passing false keeps a file whose size does
            // not match instead of deleting it.
            if (!Helpers.doesFileExist(this, fileName, file.getFileSize(), false)) {
            	// Resolved to the full save path only so the log shows where the file was
            	// expected.
            	String fname = Helpers.generateSaveFileName(this, fileName);
            	L.d(LOG_TAG, "checkExpansionFilesDownloaded, not found: "+fname);
                result = false;
                // The first missing file is enough to require a download, so the remaining entries
                // are not checked.
                break;
            }
        }
        return result;
    }

    //
    // Download progress functionality
    //

    /**
     * Called when progress layout is needed.
     */
    private void showProgressLayout(final String title) {
        // Posted so the views are touched on the UI thread. The views found here are kept in
        // fields that the download callbacks update later.
        mHandler.post(new Runnable() {

            public void run() {
                findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                mProgressTitle = (TextView)findViewById(R.id.progressTitle);
                mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
                mProgressStatus = (TextView)findViewById(R.id.progressStatus);

                mProgressTitle.setText(title);
                // Stays indeterminate because opening the file reports no progress.
                mProgressBar.setIndeterminate(true);
                mProgressStatus.setText("");

            }

        });
    }

    /**
     * Called when progress layout is needed for the first time.
     */
    private void initProgressLayout(final String title, final String status) {
        // Same view setup as showProgressLayout, but it fills in an initial status line for the
        // download.
        mHandler.post(new Runnable() {

            public void run() {
                findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                mProgressTitle = (TextView)findViewById(R.id.progressTitle);
                mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
                mProgressStatus = (TextView)findViewById(R.id.progressStatus);

                mProgressTitle.setText(title);
                mProgressBar.setIndeterminate(true);
                mProgressStatus.setText(status);

            }

        });
    }

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {

		L.d(LOG_TAG, "onDownloadProgress, progress: "+progress);

		// Both values are shifted right by 8 bits, which divides them by 256 so byte counts fit in
		// an int while keeping their ratio. For example, 3,000,000,000 total bytes gives a max of
		// 11,718,750.
		mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage is computed from the unshifted long values, so it is not affected by the
        // shift.
        mStatusPercent = Helpers.getDownloadProgressPercent(progress.mOverallProgress, progress.mOverallTotal);
        mProgressStatus.setText(mStatusText+", "+mStatusPercent);

	}

	@Override
	public void onDownloadStateChanged(int newState) {

		L.d(LOG_TAG, "onDownloadStateChanged, state: "+newState);

        boolean paused;
        boolean indeterminate = true;

        switch (newState) {
		    // Idle, connecting and fetching the URL show an active status with an indeterminate
		    // bar, because no byte counts are meaningful yet.
		    case STATE_IDLE:
		        paused = false;
		        break;
		    case STATE_CONNECTING:
		    case STATE_FETCHING_URL:
		        paused = false;
		        break;
		    // Only this state switches the bar to determinate, so onDownloadProgress values become
		    // visible.
		    case STATE_DOWNLOADING:
		        paused = false;
		        indeterminate = false;
		        break;

		    // Every failure shows the library's message for that state in an exit-only dialog; the
		    // status line also switches to paused.
		    case STATE_FAILED_CANCELED:
		    case STATE_FAILED:
		    case STATE_FAILED_FETCHING_URL:
		    case STATE_FAILED_SDCARD_FULL:
		    case STATE_FAILED_UNLICENSED:
		        paused = true;
		        indeterminate = false;

		        String title = getString(R.string.downloading_resources_title);
		        String message = getString(Helpers.getDownloaderStringResourceIDFromState(newState));

		        displayErrorDialog(title, message);
		        break;

		    // Both cellular-permission pauses open a dialog that can resume the download over
		    // cellular or open Wi-Fi settings.
		    case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		    case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		        paused = true;
		        indeterminate = false;

		        displayResumeCellularDialog();

		        break;

		    // Returns early, so the status update below is skipped; startMain takes over and, once
		    // nothing else blocks, leaves the screen.
		    case STATE_COMPLETED:
	            mDownloadRequired = false;
	            startMain();
            	return;

		    default:
		        // Any state not listed above is shown as paused, with the indeterminate flag left
		        // at true.
		        paused = true;
		        break;

        }

        mProgressBar.setIndeterminate(indeterminate);
        // Keeps the last known percentage and only swaps the paused or downloading text in front
        // of it.
        mStatusText = paused ? getString(R.string.progress_paused) : getString(R.string.progress_downloading);
        mProgressStatus.setText(mStatusText+", "+mStatusPercent);

	}

	@Override
	public void onServiceConnected(Messenger m) {
		
		L.d(LOG_TAG, "onServiceConnected, m: "+m);
		
		// Wraps the service's Messenger in a proxy so calls such as requestContinueDownload reach
		// the download service.
		mDownloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this client's Messenger so that state and progress updates are sent to
        // this activity.
        mDownloaderService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

    @Override
    public void onStart() {
        // The stub stays null until startDownload runs. A stub created earlier is reconnected each
        // time the activity becomes visible.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        // Recorded so that a stub created later, by startDownload, is connected at once.
        mStarted = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnects while the activity is not visible; onStart connects it again.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        mStarted = false;
        super.onStop();
    }
}
