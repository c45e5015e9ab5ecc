/*
 * Bridges a script app running in the activity's WebView to Android features: each
 * @JavascriptInterface method can be called from page script, runs on the WebView's bridge thread,
 * and usually hops to the UI thread with runOnUiThread. Results go back to the page by loading
 * "javascript:" URLs. Many flows are notify-then-pull: a result is stashed in a field such as
 * openedFileContent, tmpImportBackContent, preparedFinalImageData or allPackagesResult, a script
 * callback fires, and the script then reads the field through a getter. The activity must forward
 * onActivityResult, onRequestPermissionsResult, onPause, onResume and onDestroy here, because
 * permission grants and picker results resume flows started by the bridge methods. Files live
 * under appFolder, and the ImportFileHolder registry hands out positive ids from fileIdCounter.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.ColorPickerDialogFragment;
import com.bravimex.apps.library.ExtToMime;
import com.bravimex.apps.library.HeliosHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LANPortScanner;
import com.bravimex.apps.library.MimeHelper;
import com.bravimex.apps.library.NativeDialogFragment;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.TCPClient;
import com.bravimex.apps.library.TCPServer;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements TextToSpeech.OnInitListener so the TTS engine created in the constructor can call
 * onInit on this object once it has bound, which is when the utterance listener gets attached.
 */
public class WebAppInterface implements TextToSpeech.OnInitListener {
	
	/**
	 * Every UI, preference, asset and script-callback operation goes through this activity
	 * reference. It is final and is set once in the constructor.
	 */
	private final WebAppActivity activity;
	private final ApeAppsPromotion aap;
	/**
	 * Views recolored by setTheme. The list may be null, in which case setTheme only colors the
	 * system bars.
	 */
	private final ArrayList<View> themmableContainers;
	/**
	 * Current theme color as a hex string. It starts as "#000000" and setTheme replaces it.
	 * Color.parseColor reads it for the toast action text, and it is passed to the HeliosHelper
	 * pickers and NativeListDialog.
	 */
	private String appTheme;
	private InterstitialHelper ih;
	private final PremiumHelper ph;
	private BannerAdHelper bah;
	private AALSharedResHelper aalsrh;
	
	/**
	 * Name carried from openFile into the asynchronous cloud callback. A second openFile before
	 * the first callback arrives overwrites it, so the first callback then loads the second name.
	 */
	private String pendingCloudName;
	/**
	 * Cloud copy kept as a fallback. conductLocalFileLoad uses it when the local read yields null
	 * or an empty string. openFile resets it to null before each load.
	 */
	private String tmpBackupCloudContent;
	
	private ApeAppsAccountHelper aaah;

	/**
	 * Activity request codes, public so other code can refer to them. Their values must differ
	 * from the other codes tested in onActivityResult (9411, 9412, 9413, 206, 140 and
	 * PERMISSION_REQUEST_STORAGE_FOR_RINGTONE).
	 */
	public static final int NON_HELIOS_READ_REQUEST_CODE = 42;
	public static final int NON_HELIOS_WRITE_REQUEST_CODE_EXPORT = 43;
	public static final int WAC_LAUNCH_ACTIVITY_CODE = 44;
	
	/**
	 * Permission request codes matched in onRequestPermissionsResult.
	 * PERMISSION_REQUEST_STORAGE_FOR_RINGTONE is also used as the activity request code for the
	 * write-settings screen, so onActivityResult checks it too.
	 */
	private static final int PERMISSION_REQUEST_STORAGE_FOR_IMAGE = 151;
	private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 152;
	private static final int PERMISSION_REQUEST_LOCATION = 153;
	private static final int PERMISSION_REQUEST_LOCATION_LISTENING = 154;
	private static final int PERMISSION_REQUEST_CAMERA_FOR_WEBCAM = 155;
	private static final int PERMISSION_REQUEST_STORAGE_FOR_EDITOR = 156;

	private static final String TAG = "WACInterface";

	/**
	 * Empty lifecycle hooks, kept so the activity can forward onStart and onStop uniformly.
	 */
	public void onStart() {

	}

	public void onStop() {

	}
	
	/**
	 * Single background-loop player. loopAudio and loopAudioFromUri replace it after stopLoop
	 * releases the previous one, and onPause/onResume pause and restart it.
	 */
	private MediaPlayer loopingMP;
	/**
	 * Single MIDI player shared by playMidi and playMidiBytes. Each new play stops and releases
	 * the previous instance first.
	 */
	private MediaPlayer midiMediaPlayer;
	
	/**
	 * The audio subfolder of appFolder. addAndPlaySoundEffect checks it for a cached copy of a
	 * remote clip, matching on the URL's last path segment.
	 */
	private final File appAudioFolder;
	
	/**
	 * HTML handed from printDocument to the UI-thread lambda that loads it into a throwaway
	 * WebView.
	 */
	private String tmpPrintContent;
	
	/**
	 * Copies one asset to a filesystem path. Any exception is reported through trackEvent, when it
	 * has a message, and is otherwise swallowed. A failure before the close calls leaves the
	 * streams unclosed.
	 */
	private void copyAsset(String fromAssetPath, String toPath) {
		InputStream in;
		OutputStream out;
		AssetManager assetManager = activity.getAssets();
		try {
			in = assetManager.open(fromAssetPath);
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "copyAsset", e.getMessage(), false);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
	 * caller owns both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	//PLAY GAMES
	@JavascriptInterface
	public void checkForPlayGamesButtion() {
		// Delegates to the activity, which decides whether the Play Games button is shown.
		activity.checkAndSetPlayButtonVisible();
	}
	
	@JavascriptInterface
	public void doPlayGamesSignIn() {
		activity.doPlayGamesSignIn();
	}
	
	/**
	 * Image data kept so the storage-permission grant in onRequestPermissionsResult can start
	 * SaveImageTask with the same data.
	 */
	private String tmpImageSaveData;
	
	/**
	 * Names already loaded into soundClipPool, each with its pool id. playSoundClip searches it
	 * linearly on every call.
	 */
	private final ArrayList<SoundClipReference> soundClipReferenceArray = new ArrayList<SoundClipReference>();
	/**
	 * Sound pool capped at 12 simultaneous streams by the constructor. onDestroy releases it and
	 * sets it to null.
	 */
	private SoundPool soundClipPool;
	/**
	 * Reusable MediaPlayers per clip name. playSoundClipMediaPlayer reuses any idle player before
	 * creating a new one, so a name fired rapidly grows its list to the number of overlapping
	 * plays.
	 */
	private final Map<String, ArrayList<MediaPlayer>> soundEffectArray = new HashMap<String, ArrayList<MediaPlayer>>();
	/**
	 * At most one MediaPlayer per key for playAudio. An entry is removed, and its player released,
	 * when it completes, is stopped, or onPause clears all of them.
	 */
	private final Map<String, MediaPlayer> instanceEffectArray = new HashMap<String, MediaPlayer>();
	/**
	 * TCP clients and servers keyed by ids from tcpIdCurrent. Because clients and servers draw
	 * from the same counter, an id appears in at most one of the two maps.
	 */
	private final Map<Integer, TCPClient> socketClientMap = new HashMap<Integer, TCPClient>();
	private final Map<Integer, TCPServer> socketServerMap = new HashMap<Integer, TCPServer>();
	
	/**
	 * Document-creation launcher registered in setupHostedFileHandlers. onBlobExport and
	 * onTextExport launch it after staging their data in the two fields below.
	 */
	private ActivityResultLauncher<Intent> saveContentLauncher;
	private InputStream pendingSaveStream = null;
	private byte[] pendingExportBytes = null;
	
	/**
	 * Accelerometer manager and listener. The listener is registered in the constructor and
	 * unregistered only in onDestroy.
	 */
	private final SensorManager mSensorManager;
	private final SensorEventListener mSensorListener;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * True while interval location updates are wanted. onPause removes the updates but leaves this
	 * flag set, so onResume restarts them.
	 */
	private boolean mRequestingLocationUpdates;
	
	private boolean loopingPaused = false;
	private boolean midiPaused = false;
	
	/**
	 * Edited image as a URL-encoded PNG data URL, filled by the request-code 206 result and read
	 * by getEditedImageData.
	 */
	private String tmpEditImageResult;
	/**
	 * Set once in the constructor if any activity resolves an ACTION_EDIT intent for images.
	 * supportsPhotoEditor reports it.
	 */
	private boolean hasAnImageEditor;
	
	private NativeDialogFragment ndf;
	
	private Vibrator vibrator;
	
	private File appFolder;
	
	/**
	 * File the app was launched with, or null. Created from launchUri in the constructor and
	 * cleared by clearOutLaunchFile.
	 */
	private ImportFileHolder launchFileHolder; 
	
	/**
	 * File type string given by importFile. completeImport uses it to build or extend the imported
	 * file's name.
	 */
	private String tmpBackupPathType;
	
	/**
	 * Registry of opened documents looked up by id in getFileHolderById. It is created lazily, and
	 * in this code entries are only ever added.
	 */
	private ArrayList<ImportFileHolder> importFiles; 
	
	/**
	 * Whether SaveImageTask should open a share chooser after writing. It is reset to false once
	 * used.
	 */
	private boolean shareAfter;
	
	/**
	 * Threshold compared against the rounded shake score. The default is 3 and setSensorActivation
	 * can change it.
	 */
	private int shakeSensitivity;
	private boolean reportingShake;
	
	/**
	 * Source of ImportFileHolder ids. It starts at 1 and each holder takes the next value, so
	 * valid ids are positive and 0 means "no holder". If the app was started with a launch file,
	 * that file takes id 1.
	 */
	private int fileIdCounter = 1;
	
	/**
	 * Asset name and asset path carried across the ringtone permission steps until
	 * saveRingtoneFile uses them.
	 */
	private String pendingRingtoneRaw;
	private String pendingRingtoneFile;
	
	private ReviewManager reviewManager;
	
	/**
	 * Loaded rewarded ad, or null. rewardReady mirrors whether it can be shown, and rewardWatched
	 * records whether the reward was earned during the current showing.
	 */
	private RewardedAd mAd;
	private String admobReqardId;
	private boolean rewardWatched;
	private boolean rewardReady;
	
	/**
	 * Last id handed to a TCP client or server. It is pre-incremented, so the first id is 1.
	 */
	private int tcpIdCurrent = 0;
	
	private boolean torchOn;
	private CameraManager mCameraManager = null;
	private String mCameraId;
	
	/**
	 * Latch set when any camera call in setFlash fails. After that, setFlash does nothing and
	 * isFlashSupported returns false for the rest of this object's life.
	 */
	private boolean cameraHasFailed;
	
	/**
	 * Package-change receiver. It is registered at most once by registerInstallationWatchers and
	 * unregistered in onDestroy.
	 */
	private AppChangeReceiver acr;
	
	/**
	 * Login-change listener attached to aaah. On login it syncs the cloud listing into appFolder
	 * and records the username on getAahs(); on logout it clears that username. In both cases it
	 * tells the script, and on a premium account it clears the ad container.
	 */
	private final ApeAppsAccountHelper.onLoginStatusChange onLoginStatusChange = new ApeAppsAccountHelper.onLoginStatusChange() {
		@Override
		public void onLoginStatusChanged(boolean isLoggedIn) {
			
			final String isLoggedInString;
			
			if(isLoggedIn) {
				isLoggedInString = "true";
				aaah.syncCloudListing(appFolder);
				if(activity.getAahs() != null) {
					activity.getAahs().setApeAppsAccountIdLogged(aaah.getAccountUsername());
				}
			} else {
				isLoggedInString = "false";
				if(activity.getAahs() != null)
					activity.getAahs().setApeAppsAccountIdLogged(null);
			}

			// The script callback and the ad-container change both touch the WebView or views, so
			// both run on the UI thread.
			activity.runOnUiThread(() -> {
				activity.loadUrlToWebview("javascript:wacApeAppsLoginStatusChange(" + isLoggedInString + ");");
				if(aaah != null && aaah.getIsAccountPremium())
					activity.clearOutAdContainer();
			});
		}
	};
	
	/**
	 * Order matters here. Plain fields are reset first; launchUri becomes a launch file holder,
	 * and a failure there leaves launchFileHolder null. Then come the audio folder, TTS, sound
	 * pool, accelerometer, rewarded ad and account listener. setupHostedFileHandlers runs last.
	 * appFolder (codePath) must not be null, because the audio subfolder is built from it.
	 */
	WebAppInterface(WebAppActivity activity, ArrayList<View> themeableContainers, File codePath, Uri launchUri, InterstitialHelper ih, PremiumHelper ph, BannerAdHelper bah) {
		cameraHasFailed = false;
		torchOn = false;
		launchFileHolder = null;
		pendingRingtoneRaw = null;
		pendingRingtoneFile = null;
		tmpImageSaveData = null;
		tmpEditImageResult = null;
		hasAnImageEditor = false;
		preparedFinalImageData = null;
		appFolder = null;
		fileIdCounter = 1;
		shareAfter = false;
		tmpImportBackName = null;
		tmpImportBackContent = null;
		tmpBackupPathType = null;
		importFiles = null;
		shakeSensitivity = 3;
		reportingShake = false;
		reviewManager = null;
		rewardWatched = false;
		rewardReady = false;

		this.activity = activity;
		this.themmableContainers = themeableContainers;
		this.appFolder = codePath;
		
		this.ih = ih;
		this.ph = ph;
		
		this.bah = bah;
		
		mFusedLocationClient = null;
		mRequestingLocationUpdates = false;
		
		lastShakeX = 0f;
		lastShakeY = 0f;
		lastShakeZ = 0f;
		
		// Computes a shake score from how much the acceleration changed since the previous sample.
		// A script callback fires when reporting is on and the score exceeds shakeSensitivity.
		mSensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(final SensorEvent event) {
				float x, y, z;
				
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
				
				// remove gravity from the Z-axis
				if (z > SensorManager.GRAVITY_EARTH) {
					// Only the Z axis gets gravity removed, and only when it lies beyond
					// ±GRAVITY_EARTH. For example, z = 15 becomes about 5.19, while z = 8 is left
					// as is.
					z = z - SensorManager.GRAVITY_EARTH;
				}
				if (z < -SensorManager.GRAVITY_EARTH) {
					z = z + SensorManager.GRAVITY_EARTH;
				}
				
				// Sums the absolute changes on all three axes, rounds the sum, scales it by 0.1
				// and rounds again. Example: last (0,0,0), new (20,10,15): z becomes 5.19, the sum
				// is 35.19, which rounds to 35, times 0.1 gives 3.5, which rounds to 4. Since 4 >
				// 3, the default threshold fires. A summed change below 34.5 scores at most 3 and
				// does not fire.
				float shake = Math.round(Math.round(Math.abs(lastShakeX - x)
						+ Math.abs(lastShakeY - y)
						+ Math.abs(lastShakeZ - z)) * 0.1);
				lastShakeX = x;
				lastShakeY = y;
				lastShakeZ = z;
				// The baseline is updated before this check, so switching reporting on later
				// compares against a recent sample rather than a stale one.
				if(!reportingShake)
					return;
				
				if(shake > shakeSensitivity)
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:sakeEventCallback();"));
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
		
		this.appTheme = "#000000";

		//launch file
		this.launchFileHolder = null;
		try {
			if(launchUri != null) {
				this.launchFileHolder = new ImportFileHolder(launchUri);
			}
		} catch(Exception e) {
			e.printStackTrace();
			this.launchFileHolder = null;
		}
		
		// Creates the audio folder up front so cached remote clips have a place to live. mkdirs
		// failures are not checked.
		this.appAudioFolder = new File(appFolder.getPath() + "/audio");
		if(!appAudioFolder.exists()) {
			this.appAudioFolder.mkdirs();
		}
		
		//check to see if we can edit images
		final Intent editIntent = new Intent();
		editIntent.setAction(Intent.ACTION_EDIT);
		editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		editIntent.setType("image/*");
		// Probes once for any activity that handles ACTION_EDIT on images. The answer is cached
		// for supportsPhotoEditor, so an editor installed later is not seen.
		if (HeliosHelper.isIntentAvailable(this.activity, editIntent)) {
			this.hasAnImageEditor = true;
		}

		aap = ((WebAppApplication) activity.getApplication()).getApeAppsPromotion();
		
		// TextToSpeech binds asynchronously and calls back onInit on this object. Calls to doTTS
		// before that may not speak.
		mTts = new TextToSpeech(this.activity, this);
		mTts.setLanguage(Locale.US);
		
		AudioAttributes.Builder builder = new AudioAttributes.Builder();
		builder.setUsage(AudioAttributes.USAGE_GAME);
		builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

		// Game-usage sonification attributes with at most 12 concurrent streams. Further plays
		// beyond that limit are left to SoundPool's stream handling.
		SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
		soundPoolBuilder.setMaxStreams(12);
		soundPoolBuilder.setAudioAttributes(builder.build());
		soundClipPool = soundPoolBuilder.build();
		
		mSensorManager = (SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE);
		
		// Registers at normal delay for the default accelerometer. Samples arrive even when
		// reportingShake is false, so the baseline keeps updating.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		//REWARDED VIDEOS
		String rewardId = this.activity.getString(R.string.admob_rewarded);
		// A rewarded-ad id of "0" disables rewarded video, and TV devices never load one. In both
		// cases mAd stays null and showRewardedVideo shows "No video available.".
		if(!rewardId.contentEquals("0") && !activity.getIsTvDevice()) {
			admobReqardId = rewardId;
			gooseRewardedAd();
		}
		
		// The account helper may be null at this point. Several bridge methods later re-fetch it
		// from the activity and attach the listener when they find it missing.
		aaah = this.activity.getAccountHelper();
		setApeAccountListener();
		
		//init comm
		if(activity.getResources().getBoolean(R.bool.supports_launcher_resource_sharing)) {
			// The launcher-shared-resource helper is created only when the
			// supports_launcher_resource_sharing flag is set. All raw-printing methods treat a
			// null aalsrh as "no printers".
			aalsrh = new AALSharedResHelper();
		}
		
		// Registers the document-save launcher last, once the activity reference is in place.
		setupHostedFileHandlers();
	}
	
	/**
	 * Starts an asynchronous rewarded-ad load and clears both reward flags. On success it stores
	 * the ad, marks it ready and attaches the full-screen callbacks. On failure mAd stays null.
	 */
	private void gooseRewardedAd() {
		rewardWatched = false;
		rewardReady = false;
		
		AdRequest adRequest = new AdRequest.Builder().build();
		RewardedAd.load(activity, admobReqardId, adRequest,
				new RewardedAdLoadCallback() {
			
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d(TAG, loadAdError.getMessage());
				mAd = null;
				rewardReady = false;
			}

			@Override
			public void onAdLoaded(RewardedAd rewardedAd) {
				mAd = rewardedAd;
				Log.d(TAG, "onAdLoaded");
				rewardReady = true;
				setRewardedCallback();
			}
		});
	}
	
	/**
	 * Each of the three outcomes (shown, failed to show, dismissed) drops mAd, so an ad is shown
	 * at most once per load. Only dismissal calls sendRewardDone, which reports the result and
	 * loads the next ad.
	 */
	private void setRewardedCallback() {
		mAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				Log.d(TAG, "Ad was shown.");
				mAd = null;
				rewardReady = false;
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d(TAG, "Ad failed to show.");
				mAd = null;
				rewardReady = false;
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d(TAG, "Ad was dismissed.");
				mAd = null;
				rewardReady = false;
				sendRewardDone();
			}
		});
	}
	
	/**
	 * Lets the activity swap in new banner and interstitial helpers after construction.
	 * popInterstitial and setTheme read these fields on each call.
	 */
	public void setAdHelpers(BannerAdHelper bah, InterstitialHelper ih) {
		this.ih = ih;
		this.bah = bah;
	}
	
	/**
	 * Registers the save launcher under a fixed key. On RESULT_OK it writes pendingExportBytes,
	 * then drains pendingSaveStream in 8 KB chunks, into the chosen document. Any exception is
	 * printed and swallowed.
	 */
	private void setupHostedFileHandlers() {
		//writes pending export content to the document picked by the user
		saveContentLauncher = this.activity.getActivityResultRegistry().register("wac_save_content", new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent resultData = result.getData();
				try {
					Uri uri = resultData.getData();
					OutputStream os = this.activity.getContentResolver().openOutputStream(uri);

					// The byte array is written before the stream. Each export method clears both
					// fields first and fills only one, so in practice only one of them is written.
					if(pendingExportBytes != null)
						os.write(pendingExportBytes);

					if(pendingSaveStream != null) {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = pendingSaveStream.read(buffer)) > 0)
							os.write(buffer, 0, len);
					}

					os.flush();

					os.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Both pending fields are cleared only on RESULT_OK. A cancelled picker leaves
				// them set until the next export method clears them.
				pendingSaveStream = null;
				pendingExportBytes = null;
			}
		});
	}
	
	private void setApeAccountListener() {
		
		// A null helper is tolerated here, so this can be called again once aaah is fetched.
		if(aaah != null)
			aaah.setOnLoginStatusListener(onLoginStatusChange);
	}
	
	/**
	 * Bytes waiting for the NON_HELIOS_WRITE_REQUEST_CODE_EXPORT result.
	 * finishNonHeliosExportFromUri writes them to the chosen URI.
	 */
	private byte[] tmpExportBytes;
	
	/**
	 * Each request code is tested by its own if, so several blocks can run for one call. Only the
	 * request-code 140 branch returns early, for its two scanning result codes.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Returning from the write-settings screen. Continues the ringtone flow only if the
			// permission was actually granted; otherwise it stops silently.
			if(requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE) {
				if (Settings.System.canWrite(activity)) {
					seeIfAskForRingtoneType();
				}
			}
		}
		
		// Text returned by an app started through launchApplication is stashed and announced. The
		// script reads it once through getActivityResultData.
		if(requestCode == WAC_LAUNCH_ACTIVITY_CODE) {
			if(data != null) {
				final String returnedData = data.getStringExtra(Intent.EXTRA_TEXT);
				if(returnedData != null) {
					this.tmpActResData = returnedData;
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onActivityResultDataReady();"));
				}
			}
		}
		
		if(requestCode == NON_HELIOS_WRITE_REQUEST_CODE_EXPORT) {
			if(data != null) {
				Uri uri = data.getData();
				if(uri != null)
					this.finishNonHeliosExportFromUri(uri);
			}
		}
		
		// Stores the picked folder's path under custom_app_folder_location, switches appFolder to
		// it (creating it if needed), and tells the script whether the change happened.
		if(requestCode == 9412) { //set post change
			
			if(resultCode == Activity.RESULT_OK) {
				Uri pathUri = data.getData();
				SharedPreferences sharedPreferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("custom_app_folder_location", pathUri.getPath());
				editor.apply();
				
				appFolder = new File(pathUri.getPath());
				if(!appFolder.exists())
					appFolder.mkdirs();
				
				activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:workspaceChangeCallback(true);"));
				
			} else {
				activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:workspaceChangeCallback(false);"));
			}
		}
		
		// A completed save-as through the folder picker registers the saved document as a holder
		// and reports its id and name.
		if(requestCode == 9411) { //set post save as
			
			if(resultCode == Activity.RESULT_OK) {
				Uri pathUri = data.getData();
				notifyExportDone(pathUri);
			}
		}
		
		// Reading happens off the UI thread because completeImport reads the whole document twice,
		// once as text and once as bytes.
		if(requestCode == 9413) {
			
			if(resultCode == Activity.RESULT_OK) {
				Uri pathUri = data.getData();
				new Thread(() -> completeImport(pathUri)).start();  
			}
		}
		
		if(requestCode == NON_HELIOS_READ_REQUEST_CODE) { //ON NON HELIOS FILE IMPORT
			
			if(resultCode == Activity.RESULT_OK) {
				Uri pathUri = data.getData();
				
				if(pathUri != null)
					new Thread(() -> completeImport(pathUri)).start();  
			}
		}
		
		// The editor launched by EditImageTask writes back into the same tmp_edit.png. This branch
		// re-reads that file, encodes it as a URL-encoded PNG data URL, and signals
		// wacInformEditDone so the script can pull the result.
		if (requestCode == 206 && data != null && data.getData() != null) {
			
			final File editImageFile = new File(activity.getExternalCacheDir(), "tmp_edit.png");

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			final Bitmap bitmap = BitmapFactory.decodeFile(editImageFile.getPath(), options);
			
			if(bitmap != null) {
				
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				byte[] b = outputStream.toByteArray();
				String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
				
				try {
					tmpEditImageResult = "data:image/png;base64,"
							+ URLEncoder.encode(encodedImage, "UTF-8");
					
					activity.runOnUiThread(() -> activity.callWebviewFunction("wacInformEditDone();"));
				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "onActivityResult", e.getMessage(), false);
				}
			}
		}
		
		if (requestCode == 140) {
			
			// An interim result code from the picker shows the scanning overlay and returns. The
			// overlay stays until a later result with code 1337 hides it.
			if (resultCode == 1336) { //pick image scanning wait

				activity.runOnUiThread(()->activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.VISIBLE));
				
				return;
			}

			// Forwards the "data-from-server" extra straight into a single-quoted script argument.
			// A missing extra throws, which is caught and tracked.
			if (resultCode == 1337) {
				activity.runOnUiThread(()->activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.GONE));
				try {
					String scannedData = data.getExtras().getString("data-from-server");
					
					final String call_data = "wacImageBackParseFirst('"
							+ scannedData + "');";
					
					activity.runOnUiThread(() -> activity.callWebviewFunction(call_data));

				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "onActivityResult XX", e.getMessage(), false);
				}
				return;
			}
			
			// Any other result code is treated as a picked or captured image. It is re-encoded as
			// JPEG at quality 90 and stored as a URL-encoded data URL for
			// getPreparedFinalImageData.
			Bitmap bitmap = ImagePicker.getImageFromResult(activity, resultCode, data);
			
			if(bitmap != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				byte[] b = outputStream.toByteArray();
				String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
				
				try {
					this.preparedFinalImageData = "data:image/jpeg;base64,"
							+ URLEncoder.encode(encodedImage, "UTF-8");
					
					activity.runOnUiThread(() -> activity.callWebviewFunction("wacImageBack()"));
				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "onActivityResult B", e.getMessage(), false);
				}
			} else {
				// ImagePicker returning null covers both a cancelled pick and a failed decode.
				// Either way the user sees the same toast.
				this.showToast("Error capturing image, please try again", null, null);
			}
		}
	}
	
	/**
	 * Each branch checks only the first grant result, so for multi-permission requests the second
	 * permission's answer is ignored. A denial simply ends the flow, except for the webcam case,
	 * which logs it.
	 */
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		
		if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_IMAGE) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new SaveImageTask().execute(new String[]{this.tmpImageSaveData});
			}
		}

		if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getWriteSettingsPermission();
			}
		}
		
		if (requestCode == WebAppInterface.PERMISSION_REQUEST_LOCATION) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grabLastLocation();
			}
		}
		
		if (requestCode == WebAppInterface.PERMISSION_REQUEST_LOCATION_LISTENING) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocationListening();
			}
		}
		
		if (requestCode == WebAppInterface.PERMISSION_REQUEST_CAMERA_FOR_WEBCAM) {
			// Check if the only required permission has been granted
			Log.d("WAC","PERM RESULT");
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				returnWebcamPermission();
			} else {
				Log.d("WAC","DENIED?");
			}
		}
		
		if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_EDITOR) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new EditImageTask().execute(new String[]{this.tmpImageEditData});
			}
		}
	}
	
	/**
	 * Tears down TTS, vibration, the accelerometer, the loop player, the package receiver and the
	 * sound pool. Because soundClipPool is set to null, playSoundClip must not be reached after
	 * this.
	 */
	public void onDestroy() {
		// Shutdown TTS
		if (mTts != null) {
			mTts.stop();
			
			mTts.shutdown();
		}
		
		if(this.vibrator != null) {
			try {
				this.vibrator.cancel();
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "onDestroy", e.getMessage(), false);
			}
		}
		
		if(this.mSensorManager != null) {
			this.mSensorManager.unregisterListener(mSensorListener);
		}

		stopLoop();
		
		if(acr != null) {
			activity.unregisterReceiver(acr);
			acr = null;
		}
		
		soundClipPool.release();
		soundClipPool = null;

	}
	
	/**
	 * The loop player is paused only if it is looping, and only then marked for resume. A failure
	 * drops the reference without releasing it. The MIDI player is paused if it is playing or
	 * looping. All playAudio instances are stopped and released rather than paused.
	 */
	public void onPause() {
		if(loopingMP != null) {
			try {
				if(loopingMP.isLooping()) {
					loopingMP.pause();
					this.loopingPaused = true;
				}
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "onPause", e.getMessage(), false);
				loopingMP = null;
			}
		}
		if(midiMediaPlayer != null) {
			if(midiMediaPlayer.isLooping() || midiMediaPlayer.isPlaying()) {
				midiMediaPlayer.pause();
				midiPaused = true;
			}
		}
		
		// Location updates are removed but the flag stays true, so onResume can restart them.
		if(mRequestingLocationUpdates) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
		
		try {
			stopAllInstanceSounds();
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restarts the players onPause marked and clears both flags whether or not a restart happened.
	 * Location listening is restarted if it was wanted.
	 */
	public void onResume() {
		if(loopingMP != null) {
			if(loopingPaused) {
				try {
					loopingMP.start();
					loopingMP.setLooping(true);
				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "onResume", e.getMessage(), false);
				}
			}
			loopingPaused = false;
		}
		
		if(midiMediaPlayer != null) {
			if(midiPaused) {
				try {
					midiMediaPlayer.start();
				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "onResume B", e.getMessage(), false);
				}
			}
			midiPaused = false;
		}
		
		if(mRequestingLocationUpdates) {
			startLocationListening();
		}
		
	}
	
	//TTS --------------------------------------------------------------
	
	private final TextToSpeech mTts;
	
	/**
	 * The status argument is ignored, and the progress listener is attached even if initialisation
	 * failed. onDone and onError both report wacOnTtsDone with the utterance id, which doTTS sets
	 * to the spoken text.
	 */
	@Override
	public void onInit(final int status) {
		if (mTts != null)
			mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(final String utteranceId) {
				}

				@Override
				public void onDone(final String utteranceId) {
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacOnTtsDone('"
							+ utteranceId + "');"));     
				}
				
				@Override
				public void onError(final String utteranceId) {
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacOnTtsDone('"
							+ utteranceId + "');"));     
				}
			});
	}
	
	//EXPOSED FUNCTIONS ------------------------------------------
	
	@JavascriptInterface
	public void showKeyboardOnTv() {
		// Forces the soft keyboard only on TV devices; on other devices this returns at once.
		if(!activity.getIsTvDevice()) return;
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
	}
	
	@JavascriptInterface
	public void signOutOfApeApps() {
		if(aaah != null)
			aaah.logOut();
	}
	
	@JavascriptInterface
	public String getEditedImageData() {
		return tmpEditImageResult;
	}
	
	private ImageView ivToastTmp;
	private String ivToastImageURL;
	
	/**
	 * Builds a custom toast on the UI thread. Without premium it is lifted 56dp from the bottom.
	 * An action label makes it long-lived, shown upper-cased in the theme color, and its tap calls
	 * onToastActionPressed. A null image hides the image view.
	 */
	@JavascriptInterface
	public void showToast(final String message, final String image, final String action) {
		
		activity.runOnUiThread(() -> {
			
			// Inflate the Layout
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			View customToastroot = 
					layoutInflater.inflate(R.layout.wac_custom_toast,
							activity.findViewById(R.id.ll_wac_custom_toast_container));

			// For toast text
			TextView msgTxt = 
					customToastroot.findViewById(R.id.wac_custom_toast_text);
			msgTxt.setText(message);
			
			Toast customtoast = new Toast(activity.getApplicationContext());

			if(!getIsPremium()) {
				int bottomOffset = activity.dpToPx(56);
				customtoast.setGravity(
						Gravity.BOTTOM, 0, bottomOffset);
			}
			
			TextView actTxt = 
					customToastroot.findViewById(R.id.wac_custom_toast_action);
			
			if(action == null) {
				customtoast.setDuration(
						Toast.LENGTH_SHORT);
				actTxt.setVisibility(View.GONE);
			} else {
				customtoast.setDuration(
						Toast.LENGTH_LONG);
				actTxt.setVisibility(View.VISIBLE);
				actTxt.setText(action.toUpperCase());
				actTxt.setTextColor(Color.parseColor(appTheme));
				actTxt.setOnClickListener((View view) -> activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onToastActionPressed();")));
			}
			
			ivToastTmp = 
					customToastroot.findViewById(R.id.wac_custom_toast_image);
			
			if(image == null) {
				ivToastTmp.setVisibility(View.GONE);
			} else {
				ivToastTmp.setVisibility(View.VISIBLE);
				
				if(image.startsWith("http") || image.startsWith("data")) {
					ivToastImageURL = image;
				} else {
					ivToastImageURL = "assets://" + "html5/app/" + image;
				}
				
				// Posted as a second UI-thread task, so the image is set after the toast has been
				// built. ivToastTmp and ivToastImageURL are fields, so a newer toast built in
				// between changes what this task reads.
				activity.runOnUiThread(() -> {
					if(ivToastImageURL.startsWith("data")) {
						// Only a PNG data-URL prefix is stripped. Spaces are turned back into '+',
						// since the base64 alphabet has no space.
						final String data = ivToastImageURL.replace("data:image/png;base64,", "").replace(" ", "+");
						Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT)));
						ivToastTmp.setImageBitmap(bmp);
					} else {
						ImageLoader.getInstance().displayImage(ivToastImageURL, ivToastTmp);
					}
				});
			}
			
			customtoast.setView(customToastroot);
			
			customtoast.show();
		});
	}
	
	private String preparedFinalImageData = null;
	
	@JavascriptInterface
	public String getPreparedFinalImageData() {
		return preparedFinalImageData;
	}
	
	/**
	 * Applies a theme color: it picks an override, colors the bars and containers on the UI
	 * thread, then saves the color. The window theme is re-initialised only when the color differs
	 * from the saved one, which defaults to "#000000", so repeated calls with the same color skip
	 * doWindowThemeInit.
	 */
	@JavascriptInterface
	public void setTheme(String theme_color) {
		activity.setFrameScriptDidLoad();
		
		// With the toolbar enabled on a non-TV device and app_theme_style "1", the script's color
		// is replaced by #222222 in dark mode or #ffffff otherwise.
		if(activity.getString(R.string.use_toolbar).contentEquals("1") && activity.getIsTvDevice() == false) {
			
			if(getAppThemeStyle().contentEquals("1")) {
				if(this.getSystemDark())
					theme_color = "#222222";
				else
					theme_color = "#ffffff";
			}
		}
		
		appTheme = theme_color;
		activity.currentThemeColor = appTheme;
		
		final String tcc = theme_color;
		
		activity.runOnUiThread(() -> {
			// System bars are tinted only on non-TV devices without transparency.
			if(!activity.getIsTvDevice() && !activity.getAllowTransparency())
				ThemeSetter.setNavAndStatusBar(activity, tcc);
			
			if(themmableContainers == null)
				return;
			
			// With transparency the containers become transparent and the banner blends with
			// black. Otherwise the containers take a darkened version of the color and the banner
			// blends with the color itself, in both cases only for non-premium, non-demo builds
			// with banners enabled.
			if(activity.getAllowTransparency()) {
				for(int i=0; i<themmableContainers.size(); i++)
					themmableContainers.get(i).setBackgroundColor(Color.TRANSPARENT);
				
				if(!getIsPremium() && activity.getString(R.string.demo_mode).contentEquals("N") && activity.getString(R.string.disable_banners).contentEquals("N")) {
					if(bah != null)
						bah.updateBlend("#000000");
				}
			} else {
				for(int i=0; i<themmableContainers.size(); i++)
					themmableContainers.get(i).setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(tcc)));
				
				if(!getIsPremium() && activity.getString(R.string.demo_mode).contentEquals("N") && activity.getString(R.string.disable_banners).contentEquals("N")) {
					if(bah != null)
						bah.updateBlend(tcc);
				}
			}

		});
		
		final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE); 
		
		if(theme_color.contentEquals(prefs.getString("app_theme", "#000000")))
			return;
		
		//update the prefs with the new theme color
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("app_theme", theme_color);
		editor.apply();
		
		activity.runOnUiThread(() -> {
			activity.doWindowThemeInit(prefs);
		});
	}
	
	@JavascriptInterface
	public void aleartAppIsRunning() {
		this.activity.setAppIsRunning(true);
	}
	
	/**
	 * Non-blank account id: asks the cloud for a listing and returns "" at once. The real listing
	 * arrives later through handleCompleteFileListingBack as names joined by "|". If not logged
	 * in, nothing is sent back. Otherwise lists appFolder synchronously.
	 */
	@JavascriptInterface
	public String getFileListing(final String activeAccountId) {
		
		String fileListingHolder = "";
		
		if(activeAccountId != null && activeAccountId.trim().length() > 0) {
			if(aaah != null && aaah.getIsAccountLoggedIn()) {
				aaah.getCloudFileListing((result) -> {
					
					if(result == null) {
						activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:handleCompleteFileListingBack('');"));
					} else {
						// Joins cloud names with "|". For ["a.txt","b.txt"] the callback receives
						// 'a.txt|b.txt'.
						final String[] listingArray = result.getResultAsStringArray();
						
						StringBuilder resultBuilder = new StringBuilder();
						int fileCount = 0;
						for (String currentfile : listingArray) {
							if(fileCount > 0)
								resultBuilder.append("|");
							resultBuilder.append(currentfile);
							fileCount++;
						}
						
						final String returnedListing = resultBuilder.toString();
						final String script = "javascript:handleCompleteFileListingBack('"
								+ returnedListing + "');";
						activity.runOnUiThread(() -> activity.loadUrlToWebview(script));
					}
					
				}, activeAccountId);
			}
		} else {//local
			
			//get all the files from a directory
			File[] fList = appFolder.listFiles();
			
			// listFiles returns null when appFolder is missing or unreadable, and that case
			// returns an empty listing.
			if(fList == null) {
				Log.d("LISTING BACK", "NULL LISTING");
				return "";
			}
			
			// A file_listing_order of "1" sorts newest first by lastModified. Otherwise the order
			// listFiles produced is kept.
			final boolean wacOrder = activity.getString(R.string.file_listing_order).contentEquals("1");
			if (wacOrder) {
				Arrays.sort(fList, (file1, file2) -> 
						Long.valueOf(file2.lastModified()).compareTo(file1.lastModified()));
			}
			
			// Builds "name1|name2|...". Subfolders such as the audio folder are listed alongside
			// files.
			for (int i = 0; i < fList.length; i++) {
				if(fileListingHolder.length() == 0)
					fileListingHolder = fList[i].getName();
				else
					fileListingHolder = fileListingHolder + "|" + fList[i].getName();
			}
		}
		
		return fileListingHolder;
	}
	
	private String openedFileContent = null;
	@JavascriptInterface
	public String getOpenedFile() {
		return openedFileContent;
	}
	
	/**
	 * Clears openedFileContent and, when loading finishes, calls onOpenFileReady so the script
	 * reads the result with getOpenedFile. A null name reports ready at once with empty content.
	 */
	@JavascriptInterface
	public void openFile(final String fileName, final String activeAccountId) {
		
		openedFileContent = "";
		
		if(fileName == null) {
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onOpenFileReady();"));
			return;
		}
		
		tmpBackupCloudContent = null;
		
		// ".wvp" files, a missing account helper, or a logged-out account always load locally.
		// Everything else asks the cloud first.
		if (fileName.toLowerCase().endsWith(".wvp") || aaah == null || aaah.getIsAccountLoggedIn() == false) {
			//local load only for wvp
			conductLocalFileLoad(fileName, activeAccountId);
		} else {
			//load the content from the cloud
			pendingCloudName = fileName;
			aaah.openFileFromCloud(pendingCloudName, result -> checkAndConductCloudFile(result, activeAccountId), activeAccountId);
		}
		
	}
	
	/**
	 * On cloud success it compares the stored local save time against the server's. Example: local
	 * 1000 and server 900 loads the local file, keeping the cloud text as fallback; local 900 and
	 * server 1000 uses the cloud text directly. A missing local time counts as 0. A cloud failure
	 * falls back to local.
	 */
	private void checkAndConductCloudFile(ApeAppsAccountHelper.CloudResult result, String activeAccountId) {
		if(result.cloudSuccess()) {
			final long serversTime = result.getResultFileTime();
			final long localFileTime = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("wac-save-time-" + pendingCloudName + "-boosh", 0);
			
			if(localFileTime >= serversTime) {
				tmpBackupCloudContent = result.getResultFileContent();
				//do it local
				conductLocalFileLoad(pendingCloudName, activeAccountId);
			} else {
				openedFileContent = result.getResultFileContent();
				activity.runOnUiThread(()-> activity.loadUrlToWebview("javascript:onOpenFileReady();"));
			}
		} else {
			//do local only
			conductLocalFileLoad(pendingCloudName, activeAccountId);
		}
		
	}
	
	/**
	 * Resolves a name inside appFolder and returns null if its canonical path would lie outside
	 * it. Example: with appFolder /x/app, "../y" resolves to /x/y, which lacks the prefix
	 * "/x/app/", so it returns null. The trailing separator stops /x/app2/... from passing. An
	 * IOException also returns null.
	 */
	private File resolveAppFile(String fileName) {
		try {
			String basePath = appFolder.getCanonicalFile().getPath();
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			File target = new File(appFolder + "/" + fileName);
			if(target.getCanonicalFile().getPath().startsWith(basePath))
				return target;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads from disk only when activeAccountId is null; otherwise the local content is empty.
	 * Empty or null content falls back to tmpBackupCloudContent. onOpenFileReady is sent in every
	 * case.
	 */
	private void conductLocalFileLoad(String fileName, String activeAccountId) {
		
		File locationRead = resolveAppFile(fileName);
		
		if(locationRead != null && locationRead.exists() && activeAccountId == null) {
			try {
				openedFileContent = getStringFromFile(locationRead);
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "conductLocalFileLoad", e.getMessage(), false);
			}
		} else {
			openedFileContent = "";
		}
		
		if(openedFileContent == null || openedFileContent.contentEquals("")) {
			if(tmpBackupCloudContent != null)
				openedFileContent = tmpBackupCloudContent;
		}
		
		activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onOpenFileReady();"));
	}
	
	/**
	 * Writes raw bytes into appFolder and then calls onSaveDone with callback_id. A blank name,
	 * any non-null account id, or a name resolving outside appFolder skips the write but still
	 * calls back, so the script always hears back.
	 */
	@JavascriptInterface
	public void saveFileBytesWithCallbackid(final String fileName, final byte[] byteArray, final int callback_id, String activeAccountId) {
		
		if(fileName == null || fileName.trim().length() == 0) {
			Log.d("EAC","NO NAME!");
			alertSaveFileDone(callback_id);
			return;
		}
		
		if(activeAccountId != null) {
			alertSaveFileDone(callback_id);
			Log.d("EAC","YES DIR DONE?!");
			return;
		}
		
		File location = resolveAppFile(fileName);
		if(location == null) {
			alertSaveFileDone(callback_id);
			return;
		}
		Log.d("EAC", location.getPath());
		Log.d("EAC",Integer.toString(byteArray.length) + " bytes");
		
		try {
			// createNewFile is not strictly needed, because FileOutputStream creates missing
			// files, but the parent folder must already exist or the write fails into the catch.
			if(!location.exists()) {
				location.createNewFile();
			}
			
			FileOutputStream out = new FileOutputStream(location);
			out.write(byteArray);
			out.flush();
			out.close();
			alertSaveFileDone(callback_id);
			
		} catch(Exception e) {
			e.printStackTrace();
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "saveFileBytesWithCallbackid", e.getMessage(), false);
			alertSaveFileDone(callback_id);
		}
	}
	
	@JavascriptInterface
	public void saveFileBytes(final String fileName, final byte[] byteArray) {
		this.saveFileBytesWithCallbackid(fileName, byteArray, 0, null);
	}
	
	/**
	 * Saves the server's timestamp under "wac-save-time-" + getRawResult() + "-boosh".
	 * checkAndConductCloudFile later compares against this key.
	 */
	private void setCloudSaveTime(ApeAppsAccountHelper.CloudResult result) {
		if(result.cloudSuccess()) {
			
			final long serverSaveTime = result.getResultFileTime();
			SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("wac-save-time-" + result.getRawResult() + "-boosh", serverSaveTime);
			editor.apply(); 
		}
	}
	
	/**
	 * onSaveDone receives the numeric id unquoted. saveFile passes -1 and saveFileBytes passes 0.
	 */
	private void alertSaveFileDone(final int callback_id) {
		activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onSaveDone(" + callback_id + ");"));
	}
	
	/**
	 * Saves text, to the cloud when allowed and logged in and to appFolder when no account id is
	 * given. When a cloud save was started, its completion calls onSaveDone and the local write
	 * stays quiet; otherwise the local write or its early exits call back.
	 */
	@JavascriptInterface
	public void saveFileWithCallbackid(final String fileName, final String fileContent, final boolean saveOnlyToLocal, final int callback_id, String activeAccountId) {
		
		if(fileName == null || fileName.trim().length() == 0) {
			Log.d("SAVE ERR","NO NAME");
			alertSaveFileDone(callback_id);
			return;
		}
		
		boolean did_cloud_save;
		
		// The cloud save is asynchronous. With a non-null account id the method returns right
		// after starting it, without a local copy.
		if(!saveOnlyToLocal && aaah != null && aaah.getIsAccountLoggedIn()) {
			//save to the cloud too
			aaah.saveFileToCloud(fileName, fileContent, (result) -> {
				setCloudSaveTime(result);
				Log.d("SAVE ERR","TO CLOUD");
				alertSaveFileDone(callback_id);
			}, activeAccountId);
			did_cloud_save = true;
		} else {
			if(activeAccountId != null) {
				Log.d("SAVE ERR","A DIR");
				alertSaveFileDone(callback_id);
				return;
			}
			did_cloud_save = false;
		}
		
		if(activeAccountId != null) {
			Log.d("SAVE ERR","NO DIR");
			return;
		}
		
		Log.d("APP FOLDER", appFolder.getAbsolutePath());
		File location = resolveAppFile(fileName);
		// Without a cloud save in flight, a rejected path still calls back so the script is not
		// left waiting.
		if(location == null) {
			if(!did_cloud_save)
				alertSaveFileDone(callback_id);
			return;
		}
		try {
			if(!location.exists()) {
				location.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(location);
			out.write(fileContent.getBytes());
			out.flush();
			out.close();
			if(!did_cloud_save)
				alertSaveFileDone(callback_id);
		} catch(Exception e) {
			e.printStackTrace();
			if(e.getMessage() != null) {
				// A full disk is shown to the user as a toast; other errors are only tracked. The
				// catch then calls onSaveDone even if a cloud callback is also pending.
				if(e.getMessage().toLowerCase().contains("no space left")) {
					this.showToast(e.getMessage(), null, null);
				} else {
					this.trackEvent("Android WAC Error", "saveFileWithCallbackid", e.getMessage(), false);
				}
			}
			Log.d("SAVE ERR","GOOD SAVE");
			alertSaveFileDone(callback_id);
		}
	}
	
	@JavascriptInterface
	public void saveFile(final String fileName, final String fileContent, final boolean saveOnlyToLocal) {
		saveFileWithCallbackid(fileName, fileContent, saveOnlyToLocal, -1, null);
	}
	
	/**
	 * A null account id deletes the local file and resets its save time to 0, so a later cloud
	 * open prefers any copy with a newer server time. The cloud delete runs whenever logged in,
	 * whatever the account id.
	 */
	@JavascriptInterface
	public void deleteFile(final String fileName, final String activeAccountId) {
		
		if(activeAccountId == null) {
			File fileToDelete = resolveAppFile(fileName);
			
			if(fileToDelete != null)
				fileToDelete.delete();
			
			final SharedPreferences.Editor ed = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
			ed.putLong("wac-save-time-" + fileName + "-boosh", 0);
			ed.apply();
		}
		
		if(aaah != null && aaah.getIsAccountLoggedIn()) {
			aaah.deleteFileFromCloud(fileName, null, activeAccountId );
		}
	}
	
	/**
	 * Reads a whole file as text, line by line through convertStreamToString.
	 */
	private static String getStringFromFile (File fl) throws Exception {
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		
		fin.close();       
		return ret;
	}
	
	/**
	 * Reads text in the platform default charset and appends "\n" after every line, including the
	 * last, so "a\r\nb" becomes "a\nb\n". Any exception is printed and returns null, leaving the
	 * stream open.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
		try { 
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			return sb.toString();
			
		}  catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Script variables share the "prefs" file with app_theme, custom_app_folder_location and the
	 * wac-save-time keys, so a variable with one of those names reads or overwrites them. Missing
	 * keys return null.
	 */
	@JavascriptInterface
	public String returnVar(String var_name){
		SharedPreferences setting = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return setting.getString(var_name, null);
	}
	
	@JavascriptInterface
	public void saveVar(final String var_name, final String var_value){

		SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(var_name, var_value);
		editor.apply(); 
	}
	
	///////////	IMAGE PICKER
	
	@JavascriptInterface
	public void pickImage() {
		// Below Android M the picker opens directly. Otherwise camera permission is needed first;
		// the request uses the activity's own code, so the grant is handled by the activity rather
		// than onRequestPermissionsResult here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			this.launchImagePicker();
		} else {
			
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				this.launchImagePicker();
			} else {
				Log.d("WAC","DO CAM PERMISSION ASK");
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, WebAppActivity.PERMISSION_REQUEST_CAMERA);
			}
		}
	}
	
	public void launchImagePicker() {
		// Request code 140 routes the picker's result back into the request-code 140 branch of
		// onActivityResult.
		ImagePicker.pickImageSourceUsingNativeList(activity, aalsrh, 140);
	}
	
	@JavascriptInterface
	public void navigateExternal(final String url) {
		try{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		} catch(Exception e) {
			e.printStackTrace();
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "navigateExternal", e.getMessage(), false);
		}
	}
	
	@JavascriptInterface
	public String getPlatform() {
		return activity.getString(R.string.current_platform);
	}
	
	@JavascriptInterface
	public String getFeaturePrefix() {
		return aap.getFeaturePrefix();
	}
	
	@JavascriptInterface
	public boolean getSystemDark() {
		return activity.getThemeDark();
	}
	
	/**
	 * On platform "2" or "3", returns false only when all five coin SKU strings for that store are
	 * "0". Other platforms, or a null aap, return true.
	 */
	@JavascriptInterface
	public boolean shouldShowApeCoins() {
		if(aap != null) {
			if(aap.getPlatform().contentEquals("2")) {
				
				if(activity.getString(R.string.gplay_ape_coin_100_sku).contentEquals("0")
						&& activity.getString(R.string.gplay_ape_coin_500_sku).contentEquals("0")
						&& activity.getString(R.string.gplay_ape_coin_1000_sku).contentEquals("0")
						&& activity.getString(R.string.gplay_ape_coin_2000_sku).contentEquals("0")
						&& activity.getString(R.string.gplay_ape_coin_5000_sku).contentEquals("0"))
					return false;
				
			} else if(aap.getPlatform().contentEquals("3")) {
				if(activity.getString(R.string.amazon_ape_coin_100_sku).contentEquals("0")
						&& activity.getString(R.string.amazon_ape_coin_500_sku).contentEquals("0")
						&& activity.getString(R.string.amazon_ape_coin_1000_sku).contentEquals("0")
						&& activity.getString(R.string.amazon_ape_coin_2000_sku).contentEquals("0")
						&& activity.getString(R.string.amazon_ape_coin_5000_sku).contentEquals("0"))
					return false;
			}
		}
		return true;
	}
	
	@JavascriptInterface
	public boolean checkIfPackaged() {
		return activity.getString(R.string.run_from_server).contentEquals("0");
	}
	
	/**
	 * getIsPremium and getHostPremium both return the activity's premium flag.
	 */
	@JavascriptInterface
	public boolean getIsPremium() {
		return this.activity.getIsPremium();
	}
	
	@JavascriptInterface
	public boolean getHostPremium() {
		return this.activity.getIsPremium();
	}
	
	@JavascriptInterface
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * Handles three message kinds. "xfercred" sends session values and the market id to the chat
	 * script, "newmessage" relays dataString, and both need a logged-in account. "loadprofile"
	 * strips double quotes from dataString and passes it on. Other messages are ignored.
	 */
	@JavascriptInterface
	public void postMessage(final String msgIn, final String dataString) {
		
		if(msgIn != null) {
			
			if(msgIn.contentEquals("xfercred")) {
				if(aaah != null && aaah.getIsAccountLoggedIn()) {
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:androidCredXferForChat('" + aaah.getSidA() + "','" + aaah.getSidB() + "','" + aaah.getSidC() + "','" + aap.getApeMarketId() + "')"));
				}
			}
			
			if(msgIn.contentEquals("newmessage")) {
				if(aaah != null && aaah.getIsAccountLoggedIn()) {
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:onChatMessageReciever('" + dataString + "')"));
				}
			}
			
			if(msgIn.contentEquals("loadprofile")) {
				activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacChatLoadProfile('" + dataString.replaceAll("\"", "") + "')"));
			}
		}
	}
	
	@JavascriptInterface
	public void showBanner() {
		activity.runOnUiThread(() -> activity.doShowBannerAd());
	}
	
	@JavascriptInterface
	public void removeBanner() {
		activity.runOnUiThread(() -> activity.doRemoveBannerAd());
	}
	
	/**
	 * Decodes a base64 data URL and opens the create-document picker. The picked file is written
	 * by saveContentLauncher. Input that does not split into exactly two parts on ";base64," does
	 * nothing.
	 */
	@JavascriptInterface
	public void onBlobExport(final String blob_key, final String content_data, final String mime_type) {
		
		this.pendingSaveStream = null;
		this.pendingExportBytes = null;
		
		final String[] contentSplit = content_data.split(";base64,");
		
		if (contentSplit.length == 2) { 
			// Spaces are turned back into '+' before decoding, since the base64 alphabet has no
			// space.
			final String data = contentSplit[1].replace(" ", "+");
			pendingSaveStream = new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT));
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mime_type);
			intent.putExtra(Intent.EXTRA_TITLE, ExtToMime.getFilenameFromMime(mime_type));
			saveContentLauncher.launch(intent);
		}
	}
	
	/**
	 * Stages the text's bytes in the platform default charset, then opens the same create-document
	 * picker as onBlobExport, with a suggested name derived from the MIME type.
	 */
	@JavascriptInterface
	public void onTextExport(final String text_key, final String content_data, final String mime_type) {
		
		this.pendingSaveStream = null;
		this.pendingExportBytes = null;
		
		pendingExportBytes = content_data.getBytes();
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mime_type);
		intent.putExtra(Intent.EXTRA_TITLE, ExtToMime.getFilenameFromMime(mime_type));
		this.saveContentLauncher.launch(intent);

	}
	
	@JavascriptInterface
	public String getApeMarketId() {
		return activity.getString(R.string.ape_market_id);
	}
	
	@JavascriptInterface
	public void nativeShare(final String str_text) {
		
		activity.runOnUiThread(() -> {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
			sendIntent.putExtra(Intent.EXTRA_TEXT, str_text);
			sendIntent.setType("text/plain");
			activity.startActivity(Intent.createChooser(sendIntent, "Share"));
		});
	}
	
	/**
	 * A length of 0 vibrates with pattern {0,100,0} repeating from index 0, which keeps the motor
	 * on until stopVibration. Any other value vibrates once for that many milliseconds.
	 */
	@JavascriptInterface
	public void vibratePhone(final int milliseconds) {
		
		try {
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			
			if(milliseconds == 0) {
				long[] pattern = {0, 100, 0};
				vibrator.vibrate(pattern, 0);
			} else {
				vibrator.vibrate(milliseconds);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Before any vibratePhone call vibrator is null; the resulting exception is caught and
	 * printed.
	 */
	@JavascriptInterface
	public void stopVibration() {
		try {
			vibrator.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private String tmpImageEditData;
	
	/**
	 * Below Android M, or with storage permission already granted, starts EditImageTask at once.
	 * Otherwise the data is kept and onRequestPermissionsResult starts the task after the grant.
	 */
	@JavascriptInterface
	public void editImageFromData(final String tmpImageEditData) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			new EditImageTask().execute(new String[]{tmpImageEditData}); 
		} else {
			
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				new EditImageTask().execute(new String[]{tmpImageEditData});
			} else {
				this.tmpImageEditData = tmpImageEditData;
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_STORAGE_FOR_EDITOR);
			}
		}
	}
	
	private Uri doInsertImageUri = null;
	
	/**
	 * Saves a data-URL image to the device. On Android Q and later it inserts a Pictures
	 * MediaStore row named "<millis>.png" or ".jpg" and SaveImageTask writes into that row. Older
	 * versions write into app storage, asking for storage permission on M through P.
	 */
	@JavascriptInterface
	public void saveScreenFromData(final String imageData, final boolean shareAfter) {
		
		this.shareAfter = shareAfter;
		
		this.tmpImageSaveData = imageData;
		
		this.doInsertImageUri = null;
		Log.d("Save Image Data", imageData);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Log.d("Save Image Data New Way", imageData);
			ContentResolver resolver = activity.getContentResolver();
			
			// A JPEG data URL only changes the entry's extension and MIME type. SaveImageTask
			// always writes PNG bytes.
			MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			Uri picCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			String extensionType = "png";
			
			if(imageData != null && imageData.contains("image/jpeg"))
				extensionType = "jpg";
			
			String picName = System.currentTimeMillis() +  "." + extensionType;
			ContentValues newPic = new ContentValues();
			newPic.put(MediaStore.MediaColumns.DISPLAY_NAME, picName);
			newPic.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + extensionType.replace("jpg", "jpeg"));
			newPic.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
			
			// doInsertImageUri must be set before the task starts; SaveImageTask reads it to
			// choose between the MediaStore row and a private file.
			this.doInsertImageUri = resolver.insert(picCollection, newPic);
			
			new SaveImageTask().execute(new String[]{imageData}); 
			
			// The toast is shown right after the task starts, before the write has finished or
			// been confirmed.
			activity.runOnUiThread(() -> {
				this.showToast("Saved to Photos", null, null);
			});
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			new SaveImageTask().execute(new String[]{imageData}); 
			
		} else {
			
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				new SaveImageTask().execute(new String[]{imageData});
			} else {
				
				// After an earlier denial, the code first explains why it needs permission. "Ok"
				// re-requests it, while "Deny" and cancel leave it alone.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("External Storage");
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", (dialogInterface, i) -> {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
									PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
					});
					builder.setNegativeButton("Deny", (dialogInterface,  i) -> {
						
					});
					builder.setOnCancelListener((dialogInterface) -> {
						
					});
					builder.setMessage(activity.getString(R.string.app_name) + " requires storage permissions in order "
							+ "to save pictures to your device.");
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
							PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
				}
			}
		}
	}
	
	/**
	 * QUEUE_FLUSH drops anything still queued. The text doubles as the utterance id that
	 * wacOnTtsDone receives. Any exception is swallowed.
	 */
	@JavascriptInterface
	public void doTTS(String message) {
		try {
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null, message);
		} catch (Exception e) {
		}
	}
	
	@JavascriptInterface
	public void stopTTS() {
		if (mTts != null)
			mTts.stop();
	}
	
	/**
	 * A logged-in account submits under its username; otherwise the activity's default path is
	 * used with a null user.
	 */
	@JavascriptInterface
	public void submitHighScore(final String leaderboardConfig, final String score) {
		if(aaah != null && aaah.getIsAccountLoggedIn()) {
			activity.submitAccountHighScore(leaderboardConfig, score, aaah.getAccountUsername());
		} else {
			activity.submitHighScore(leaderboardConfig, score, null);
		}
	}
	
	@JavascriptInterface 
	public void viewHighScores(final String leaderboardConfig) {
		activity.viewHighScores(leaderboardConfig);
	}
	
	@JavascriptInterface
	public void submitAchievement(final String achievementId, final int percentage) {
		activity.runOnUiThread(() -> {

			try {
				
				if(aaah != null && aaah.getIsAccountLoggedIn()) {
					activity.submitAccountAchievement(achievementId, percentage, aaah.getAccountUsername());
				} else {
					activity.submitAchievement(achievementId, percentage);
				}
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "submitAchievement", e.getMessage(), false);
			}
			
		});
	}
	
	@JavascriptInterface 
	public void viewAchievements() {
		activity.viewAchievements();
	}
	
	/**
	 * Finishes the activity, then on the main looper checks again after 4000 ms and finishes a
	 * second time if getDidResume is still false.
	 */
	@JavascriptInterface
	public void doFinish() {
		activity.runOnUiThread(() -> {
			this.activity.finish();
			new Handler().postDelayed(() -> {
				if(activity == null)
					return;
				
				if(activity.getDidResume() == false)
					this.activity.finish();
			}, 4000);
		});
	}
	
	@JavascriptInterface
	public void log(String message) {
		Log.d(activity.getString(R.string.app_name), "interface:" + message);
	}
	
	/**
	 * Fetches and hooks up the account helper if needed, then starts the coin purchase. It returns
	 * quietly when the helper, the premium helper or either session value is missing.
	 */
	@JavascriptInterface
	public void presentApeCoinPurchaseFlow() {
		
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return;
		
		if(this.ph == null)
			return;
		
		String userID = aaah.getSidA();
		String userToken = aaah.getSidB();
		
		if(userID == null || userToken == null)
			return;
		
		this.ph.presentApeCoinPurchaseFlow(userID, userToken);
		
	}
	
	@JavascriptInterface
	public void showApeLogin() {
		
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return;
		
		aaah.presentLoginDialog();
	}
	
	@JavascriptInterface
	public void pickSong() {
		activity.launchSongPicker();
	}

	/**
	 * Shows an interstitial unless there is no helper, or, for an unforced call, the user is
	 * premium or, on platform "2", no-ads or kid-gloves mode is on. If none is loaded, the
	 * script's fallback interstitial is shown and another ad load is started.
	 */
	@JavascriptInterface 
	public void popInterstitial(final boolean force) {
		if(ih == null)
			return;
		
		if(force == false && getIsPremium() == true)
			return;
		
		if (aap.getPlatform().contentEquals("2") && (activity.getNoAdsOnGplay() || activity.getKidGloves()) && force == false) {
			Log.d(activity.getString(R.string.app_name), "iKID GLOVES");
			return;
		}
		
		if(ih.isInterstitialReady()) {
			activity.runOnUiThread(() -> {
				
				if(activity.getIsTvDevice()) {
					ih.showTvInterstitial();
				} else {
					ih.showInterstitial();
				}
			});
		} else {
			Log.d("WAC", "NO INTERSTITIAL!!!!");
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:showApeMarketInterstitial()"));
			if(ih != null)
				activity.runOnUiThread(() -> ih.tryLoadAdmobAgain());
		}
	}
	
	@JavascriptInterface
	public boolean getIsKidGloves() {
		return activity.getKidGloves();
	}
	
	@JavascriptInterface
	public boolean checkIfUpgradeAvailable() {
		return activity.checkIfUpgradeAvailable();
	}
	
	//splash screen stuff 
	@JavascriptInterface
	public void setSplashImage(final String imageName) {
		activity.runOnUiThread(() -> activity.setSplashImage(imageName));
	}
	
	@JavascriptInterface
	public void showSplash(final String imageName) {
		activity.runOnUiThread(() -> activity.showSplash(imageName));
	}
	
	@JavascriptInterface
	public void clearSplash() {
		activity.runOnUiThread(activity::clearSplash);
	}
	
	/**
	 * Gives up audio focus even when nothing is looping. stop may throw on a player that never got
	 * prepared, so it is guarded, and release always runs.
	 */
	@JavascriptInterface
	public void stopLoop() {
		activity.loseAudioFocus();
		if(this.loopingMP != null) {
			
			try {
				loopingMP.stop();
			} catch(Exception e) {
				e.printStackTrace();
			}
			loopingMP.release();
			loopingMP = null;
		}
	}
	
	/**
	 * Needs audio focus first; without it nothing changes, not even the current loop. Plays the
	 * URI once prepared and loops it. A null URI stops the old loop and returns.
	 */
	@JavascriptInterface
	public void loopAudioFromUri(final Uri fileUri) {
		
		activity.gainMusicFocus();
		
		if(activity.getHadAudioFocus() == false)
			return;
		
		stopLoop();
		
		if(fileUri == null)
			return;
		
		try {
			loopingMP = new MediaPlayer();
			loopingMP.setDataSource(activity, fileUri);
			loopingMP.setOnPreparedListener((MediaPlayer mp) -> {
				try {
					mp.start();
					mp.setLooping(true);
				} catch(Exception e) {
					e.printStackTrace();
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "loopingMP onPrepared", e.getMessage(), false);
				}
				
			});
			loopingMP.prepareAsync();
			
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "loopAudioFromUri", e.getMessage(), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists an asset folder as a JSON-style array of quoted names, e.g. ["a.png","b.mp3"]. An
	 * empty folder is reported through trackEvent but still returns "[]", and an IOException
	 * returns "[]" too.
	 */
	@JavascriptInterface
	public String openPackageListing(String folderLocation) {
		
		AssetManager am = activity.getApplicationContext().getAssets();
		
		String result = "[";
		
		folderLocation = folderLocation.replace("/", File.separator);
		
		try {
			
			String[] files = am.list(folderLocation);
			
			if(files.length <= 0) {
				this.trackEvent("Android WAC Error", "EMPTY openPackageListing", folderLocation, false);
			}
			
			int count = 0;
			for (String fileName: files) {
				if(count > 0)
					result += ",";
				String resultFile = "\"" + fileName + "\"";
				result += resultFile;
				count++;
			}
		} catch(IOException e) {
			e.printStackTrace();
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "openPackageListing", e.getMessage(), false);
			this.trackEvent("Android WAC Error", "FAILED openPackageListing", result, false);
			return "[]";
		}
		result += "]";

		return result;
	}
	
	//LOOPING AUDIO FILES, BACKGROUND MUSIC, ETC
	@JavascriptInterface
	public void loopAudio(String sound_name, final float vol) {
		
		// Needs audio focus first. Then it replaces the current loop with
		// html5/app/audio/mp3/<name>.mp3 from assets at the given volume, looping once prepared.
		activity.gainMusicFocus();
		
		if(activity.getHadAudioFocus() == false)
			return;
		
		stopLoop();
		sound_name += ".mp3";
		
		final String pathDir = "html5/app/audio/mp3/" + sound_name;
		
		try {
			loopingMP = new MediaPlayer();
			loopingMP.setVolume(vol, vol);
			AssetFileDescriptor afd = activity.getAssets().openFd(pathDir);
			
			loopingMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			loopingMP.setOnPreparedListener((MediaPlayer mPlayer) -> {
				try {
					mPlayer.start();
					mPlayer.setLooping(true);
				} catch (Exception e) {
					e.printStackTrace();
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "loopingMP onPrepared B", e.getMessage(), false);
				}
			});
			
			loopingMP.prepareAsync();
			
		} catch (Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "loopAudio", e.getMessage(), false);
			e.printStackTrace();
		}

	}
	
	/**
	 * Creates one more player for a clip and registers it under the name. An "http" name plays the
	 * cached copy in appAudioFolder if one exists, keyed by the URL's last path segment, or else
	 * streams the URL. Other names come from html5/app/audio/mp3/<name>.mp3 in assets.
	 */
	private void addAndPlaySoundEffect(final String sound_name, final float vol) {
		
		if(!soundEffectArray.containsKey(sound_name))
			soundEffectArray.put(sound_name, new ArrayList<MediaPlayer>());
		
		final MediaPlayer tmpPlayer = new MediaPlayer();
		
		try {
			final String pathDir = "html5/app/audio/mp3/" + sound_name + ".mp3";
			
			if(sound_name.startsWith("http")) {
				//play from the local cache if present, otherwise stream from the server
				String remFileName = sound_name.substring(sound_name.lastIndexOf("/"));
				File locationRead = new File(appAudioFolder.getPath() + remFileName);
				
				if(locationRead.exists()) {
					Log.d("WAC", "setting source from local");
					tmpPlayer.setDataSource(locationRead.getPath());
				} else {
					Log.d("WAC", "setting source from server");
					tmpPlayer.setDataSource(sound_name);
				}
			} else {
				final AssetFileDescriptor assetFile = activity.getAssets().openFd(pathDir);
				tmpPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
			}
			
			tmpPlayer.setVolume(vol, vol);
			
			tmpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mPlayer) {
					try {
						mPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						if(e.getMessage() != null)
							trackEvent("Android WAC Error", "tmpPlayer onPrepared X", e.getMessage(), false);
					}
				}
			});
			
			tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mPlayer) {
					// On completion the player is left idle rather than released, so a later call
					// can seek back to 0 and reuse it.
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					}
				}
			});
			
			tmpPlayer.prepareAsync();
			
			// The player is added before preparation finishes. If setup throws, it is not added.
			soundEffectArray.get(sound_name).add(tmpPlayer);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Reuses the first idle player for the name, restarting it from 0 at the new volume. If every
	 * player is busy, or a restart throws, a new one is added.
	 */
	public void playSoundClipMediaPlayer (final String sound_name, final float vol) {
		if(!soundEffectArray.containsKey(sound_name)) {
			addAndPlaySoundEffect(sound_name, vol);
			return;
		}

		ArrayList<MediaPlayer> tmpArray = soundEffectArray.get(sound_name);
		
		for(MediaPlayer tmpPlayer : tmpArray) {
			
			if(!tmpPlayer.isPlaying()) {
				try {
					tmpPlayer.seekTo(0);
					tmpPlayer.setVolume(vol, vol);
					tmpPlayer.start();
					return;
				} catch(Exception e) {
					if(e.getMessage() != null)
						this.trackEvent("Android WAC Error", "playSoundClipMediaPlayer", e.getMessage(), false);
					e.printStackTrace();
				}
				
			}
		}
		//not found, make one and add to the array
		addAndPlaySoundEffect(sound_name, vol);
	}
	
	/**
	 * With mediaplayer_audio_only set to "1", all clips go through MediaPlayer. Otherwise an
	 * already-loaded name plays from the SoundPool, while a new name is loaded into the pool and
	 * played through MediaPlayer this once, because SoundPool loading is asynchronous.
	 */
	@JavascriptInterface
	public void playSoundClip(String sound_name, final float vol) {
		if (activity.getString(R.string.mediaplayer_audio_only).contentEquals("1")) {
			playSoundClipMediaPlayer(sound_name,vol);
			return;
		}
		
		String fileName = sound_name + ".mp3";
		String referenceName;
		
		if(sound_name.startsWith("http")) {
			fileName = sound_name.substring(sound_name.lastIndexOf("/"));
			referenceName = fileName.replace("/", "");
		} else {
			referenceName = sound_name;
		}
		
		final String assetPath = "html5/app/audio/mp3/" + fileName;
		
		for(SoundClipReference sr : soundClipReferenceArray) {
			if(sr.soundName.contentEquals(referenceName))
			{
				Log.d("Web App Core", "interface: playing sound effect!");
				// Plays at the given volume on both channels, priority 99, no loop, normal rate.
				// play returns 0 when it fails, including while the sample is still loading, and
				// then MediaPlayer takes over.
				int playingId = soundClipPool.play(sr.soundPoolId, vol, vol,99,0,1.0f);
				if(playingId == 0) {
					playSoundClipMediaPlayer(sound_name, vol);
				}
				return;
			}
		}
		
		try {
			AssetFileDescriptor afd = activity.getAssets().openFd(assetPath);
			// soundId for Later handling of sound pool
			int soundId = soundClipPool.load(afd, 99);
			
			// The name is recorded as soon as the load starts, so the next call goes to the pool
			// even if the load has not finished; a 0 from play then falls back again.
			SoundClipReference srN = new SoundClipReference();
			srN.soundName = referenceName;
			srN.soundPoolId = soundId;
			soundClipReferenceArray.add(srN);
			playSoundClipMediaPlayer(sound_name, vol);
			
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "playSoundClip", e.getMessage(), false);
		}
		
	}
	
	/**
	 * Total device RAM in whole GiB, rounded down. Example: 6,000,000,000 bytes / 1,073,741,824 =
	 * 5.59, returned as 5. Returns 0 on failure.
	 */
	@JavascriptInterface
	public int getRAMGB() {
		
		int totalMemory = 0;
		
		try {
			
			ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			long totalMemBytes = memInfo.totalMem;
			double kbGB = 1 *1024;
			double mbGB = kbGB *1024;
			double gbGB = mbGB *1024;
			
			double gbTotal = totalMemBytes / gbGB;

			totalMemory = (int) Math.floor(gbTotal);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return totalMemory;
	}
	
	@JavascriptInterface
	public void trackEvent(String categoryName, String actionName, String labelName, boolean sendGlobal) {
		activity.trackEvent(categoryName, actionName, labelName, sendGlobal);
	}
	
	@JavascriptInterface
	public boolean getIsTvDevice() {
		return activity.getIsTvDevice();
	}
	
	@JavascriptInterface
	public boolean getIsTv() {
		return activity.getIsTvDevice();
	}
	
	@JavascriptInterface
	public int getReleaseCode() {
		int code = 0;
		try {
			code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * Looks up a string resource by name. An unknown name yields id 0, and getString(0) throws
	 * Resources.NotFoundException back to the caller.
	 */
	@JavascriptInterface
	public String getPackageString(String name) {
		String pkg = activity.getPackageName();
		int id = activity.getResources().getIdentifier(name, "string", pkg);
		return activity.getString(id);
	}
	
	@JavascriptInterface
	public String getWebAppId() {
		return activity.getString(R.string.web_app_server_id);
	}
	
	@JavascriptInterface
	public String getAppVersion() {
		return activity.getAppVersion();
	}
	
	@JavascriptInterface
	public String getAppName() {
		return activity.getString(R.string.app_name);
	}
	
	@JavascriptInterface
	public String getShareUrl() {
		return activity.getShareURL();
	}
	
	/**
	 * Enabling the toolbar ("1") forces true regardless of native_hide_menu.
	 */
	@JavascriptInterface
	public boolean getHidesMenu() {
		Resources res = activity.getResources();
		String useToolbarS = res.getString(R.string.use_toolbar);
		boolean value = res.getBoolean(R.bool.native_hide_menu);
		if(useToolbarS.contentEquals("1"))
			value = true;
		return value;
	}
	
	@JavascriptInterface
	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
	
	@JavascriptInterface
	public void showAlert(final String message) {
		
		showAlertWithTitle(message, null);
		
	}
	
	/**
	 * A null message shows nothing. Each "<br />" becomes a newline before the dialog is shown,
	 * and the title is set only when given.
	 */
	@JavascriptInterface
	public void showAlertWithTitle(final String message, final String title) {
		
		if(message == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message.replace("<br />", "\n"));
		builder.setPositiveButton("Ok", null);
		
		if(title != null) {
			builder.setTitle(title);
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	@JavascriptInterface
	public boolean getDidRecoverFromCrash() {
		return activity.getDidRecoverFromCrash();
	}
	
	@JavascriptInterface
	public boolean supportsTransparency() {
		return activity.getAllowTransparency();
	}
	
	/**
	 * Does nothing when no native dialog is held. Update errors are tracked rather than thrown.
	 */
	@JavascriptInterface
	public void setDialogSliderText(final String sliderText) {
		
		if(sliderText == null || ndf == null)
			return;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				try {
					ndf.updateSliderText(sliderText);
				} catch(Exception e) {
					if(e.getMessage() != null)
						trackEvent("Android WAC Error", "setDialogSliderText", e.getMessage(), false);
				}
			}
		});
	}
	
	@JavascriptInterface
	public boolean getUsesToolbar() {
		return activity.getResources().getString(R.string.use_toolbar).contentEquals("1");
	}
	
	@JavascriptInterface
	public boolean getAllowInlineMenu() {
		return activity.getResources().getString(R.string.allow_inline_menu).contentEquals("1");
	}
	
	@JavascriptInterface
	public void showLicenseActivation() {
		
		if(this.aap == null)
			return;
		
		activity.runOnUiThread(() ->ph.showLicenseKeyActivationWindow(aap.getApeMarketId(), aap.getAppName()));
	}
	
	/**
	 * Records the impression, then starts the remove-ads purchase. Session values are passed only
	 * when logged in with aap present; otherwise they are nulls.
	 */
	@JavascriptInterface
	public void goPremium(){
		activity.trackPremiumImpression();
		
		if(aap != null && aaah != null && aaah.getIsAccountLoggedIn()) {
			ph.removeAds(activity.getString(R.string.premium_price), aap.getApeMarketId(), aaah.getSidA(), aaah.getSidB(), aaah.getSidC());
		} else {
			ph.removeAds(activity.getString(R.string.premium_price), null, null, null, null);
		}
		
	}
	
	/**
	 * Escapes single quotes in both strings so they stay inside the quoted printContent arguments.
	 * Backslashes and newlines are passed through unchanged.
	 */
	private void sendRawTextPrintToScript(final String title, final String message) {
		activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:printContent('" + title.replace("'", "\\'") + "','" + message.replace("'","\\'") + "')"));
	}
	
	@JavascriptInterface
	public void quitApplication() {
		activity.justHardExit();
	}
	
	@JavascriptInterface
	public void exitWithResult(String ret) {
		activity.exitWithResult(ret);
	}
	
	/**
	 * With raw printers available, either prints straight to the only device (when no system
	 * option is asked for) or shows a list of raw printers, optionally with a system-print entry
	 * tagged "SYSTEMPRINTER". Without raw printers, it falls back to the script's printContent
	 * when a title and message are given.
	 */
	@JavascriptInterface
	public void printRaw(String data, boolean withSysOption, final String backupTitle, final String backupMessage) {
		
		if(this.supportsRawPrinting() && aalsrh != null) {
			
			final ArrayList<AALSharedResHelper.LauncherSharedResource> allDevices = aalsrh.getFoundShares();
			
			if(allDevices.size() == 0) { 
				if(backupTitle != null && backupMessage != null)
					sendRawTextPrintToScript(backupTitle, backupMessage);
			} else if(allDevices.size() == 1 && withSysOption == false) {
				aalsrh.printRaw(allDevices.get(0).getHostAddress(), data);
			} else {
				ArrayList<NativeListItem> deviceList = new ArrayList<NativeListItem>();
				
				for(int i=0; i<allDevices.size(); i++) {
					final AALSharedResHelper.LauncherSharedResource lsrCur = allDevices.get(i);
					if(lsrCur.getHasRawPrinter()) {
						NativeListItem nliButton = new NativeListItem(
								0, lsrCur.getRawPrinterName(), null,
								lsrCur.getHostName(), lsrCur.getHostAddress(), null, null, lsrCur.getHostAddress());
						deviceList.add(nliButton);
					}
				}
				
				if(withSysOption) {
					NativeListItem nliButton = new NativeListItem(
							0, "Android System", null,
							"Print using your devices native system printing dialog.", null, null, null, "SYSTEMPRINTER");
					deviceList.add(nliButton);	
				}
				
				final NativeListDialog ndf = NativeListDialog.newInstance("Print Text", "Dismiss", activity.getThemeDark(), appTheme, false);
				ndf.setList(deviceList);
				// Item tags hold either a host address for aalsrh.printRaw or the "SYSTEMPRINTER"
				// marker, which routes to the script print.
				ndf.setOnDialogOptionSelectedListener((item) -> {
					if(item != null) {
						String id = item.getTag();
						
						if(id.contentEquals("SYSTEMPRINTER")) {
							sendRawTextPrintToScript(backupTitle, backupMessage);
						} else {
							aalsrh.printRaw(id, data);
						}
						
					}
				});
				ndf.show(activity.getSupportFragmentManager(), "dialog");
			}
			return;
		}
		
		//DEFAULT TO SIMPLE PRINTING
		if(backupTitle != null && backupMessage != null)
			sendRawTextPrintToScript(backupTitle, backupMessage);
	}
	
	/**
	 * Returns the base64 config of the first share with a raw printer, or null if there is none.
	 */
	@JavascriptInterface
	public String getEncodedPrinterConfig() {
		if(aalsrh == null)
			return null;
		
		final ArrayList<AALSharedResHelper.LauncherSharedResource> allDevices = aalsrh.getFoundShares();
		
		for(int i=0; i<allDevices.size(); i++) {
			final AALSharedResHelper.LauncherSharedResource lsrCur = allDevices.get(i);
			if(lsrCur.getHasRawPrinter()) {
				return lsrCur.getRawPrinterConfigBase64();
			}
		}
		return null;
	}
	
	@JavascriptInterface
	public boolean supportsRawPrinting() {
		
		if(aalsrh == null)
			return false;
		
		final ArrayList<AALSharedResHelper.LauncherSharedResource> allDevices = aalsrh.getFoundShares();
		
		for(int i=0; i<allDevices.size(); i++) {
			final AALSharedResHelper.LauncherSharedResource lsrCur = allDevices.get(i);
			if(lsrCur.getHasRawPrinter()) {
				return true;
			}
		}
		return false;
	}
	
	@JavascriptInterface
	public boolean getFacebookLogged() {
		return activity.getFacebookLoginStatus();
	}
	
	@JavascriptInterface
	public String getFacebookLoggedId() {
		return activity.getFacebookLoggedId();
	}
	
	@JavascriptInterface
	public String getFacebookAccessToken() {
		return activity.getFacebookAccessToken();
	}
	
	@JavascriptInterface
	public String getFacebookLoggedName() {
		return activity.getFacebookLoggedName();
	}
	
	/**
	 * Decoding runs in SetWallpaperTask off the UI thread. The bitmap is applied in onPostExecute.
	 */
	@JavascriptInterface
	public void setWallpaper(String wallpaperData) {
		new SetWallpaperTask().execute(new String[]{wallpaperData});
	}
	
	/**
	 * Prints the app's main WebView through the system print service, on the UI thread.
	 */
	@JavascriptInterface
	public void printCalled() {
		activity.runOnUiThread(() -> createWebPrintJob(activity.getMainWebview()));
	}
	
	/**
	 * Loads the HTML into a new off-screen WebView and prints it from onPageFinished, so the page
	 * is fully laid out before the print adapter is created.
	 */
	@JavascriptInterface
	public void printDocument(String pcontent) {
		
		tmpPrintContent = pcontent;
		
		activity.runOnUiThread(() -> {
			// Create a WebView object specifically for printing
			WebView webView = new WebView(activity);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					createWebPrintJob(view);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
				
			});
			webView.loadDataWithBaseURL(null, tmpPrintContent, "text/HTML", "UTF-8", null);
		});

	}
	
	/**
	 * The job is named after the app with " Document" appended and uses default print attributes.
	 */
	private void createWebPrintJob(WebView webView) {
		
		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) activity
				.getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		printManager.print(activity.getString(R.string.app_name) + " Document", printAdapter, new PrintAttributes.Builder().build());
	}
	
	/**
	 * With HeliosHelper's companion installed, opens its folder picker; the choice returns as
	 * request code 9412. Otherwise it shows the helper's install prompt.
	 */
	@JavascriptInterface
	public void moveWorkspace() {

		if(HeliosHelper.isHeliosInstalled(activity))
			HeliosHelper.launchFolderPicker(activity, appTheme);
		else
			HeliosHelper.nagForHelios(activity, aap.getPlatform(), activity.getString(R.string.app_name), "Move Workspace", activity.getAh());
		
	}
	
	/**
	 * Creates the location client if needed. Then it reports the last known location, either at
	 * once or after the permission grant arrives in onRequestPermissionsResult.
	 */
	@JavascriptInterface
	public void getCurrentLocation() {
		
		gooseUpLocationObject();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			grabLastLocation();
		else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				grabLastLocation();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSION_REQUEST_LOCATION);
			}
		}

	}
	
	private void gooseUpLocationObject() {
		if(mFusedLocationClient == null)
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
	}
	
	@JavascriptInterface
	public void showWallpaperPicker() {
		
		Intent in = new Intent(Intent.ACTION_SET_WALLPAPER);
		activity.startActivity(in);
	}
	
	@JavascriptInterface
	public void listenForLocation() {

		gooseUpLocationObject();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			startLocationListening();
		else {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				startLocationListening();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
						PERMISSION_REQUEST_LOCATION_LISTENING);
			}
		}

	}
	
	/**
	 * Returns true when camera permission is already held. Otherwise it starts a request and
	 * returns false; a grant later triggers gotCameraPermission in the script.
	 */
	@JavascriptInterface
	public boolean checkCameraPermission() {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
					PERMISSION_REQUEST_CAMERA_FOR_WEBCAM);
		
		return false;
	}
	
	private void returnWebcamPermission() {
		activity.runOnUiThread(()-> activity.loadUrlToWebview("javascript:gotCameraPermission();"));
	}
	
	/**
	 * Requests high-accuracy updates every 1000 ms, with no faster delivery, on the calling
	 * thread's looper. The flag is set before the request, so a SecurityException leaves it true.
	 */
	private void startLocationListening() {
		try
		{
			mRequestingLocationUpdates = true;
			LocationRequest request = new LocationRequest();
			request.setInterval(1000);
			request.setFastestInterval(1000);
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, null);
			
		} catch (SecurityException e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "startLocationListening", e.getMessage(), false);
		}
	}
	
	@JavascriptInterface
	public void stopLocationListening() {
		
		if(mRequestingLocationUpdates) {
			mRequestingLocationUpdates = false;
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
	}
	
	/**
	 * Reports the last known location as latitude, longitude, altitude, accuracy and speed to
	 * recieveLocationData. A null location, which occurs when none is cached, asks the script to
	 * call tryLocationOneMoreTime.
	 */
	private void grabLastLocation() {
		try {
			mFusedLocationClient.getLastLocation()
					.addOnSuccessListener(activity, location -> {
						// Got last known location. In some rare situations this can be null.
						if (location != null) {
							final double lat = location.getLatitude();
							final double lon = location.getLongitude();
							final double altitude = location.getAltitude();
							final double accuracy = location.getAccuracy();
							final double speed = location.getSpeed();
							activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:recieveLocationData("
									+ lat + ","
									+ lon + ","
									+ altitude + ","
									+ accuracy + ","
									+ speed + ");"));

						} else {
							activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:tryLocationOneMoreTime();"));
						}
					});
		} catch(SecurityException e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "grabLastLocation", e.getMessage(), false);
		}
	}

	/**
	 * Each location in a batch is sent separately to recieveIntervalLocationData, in the same
	 * five-number order as grabLastLocation.
	 */
	private LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			for (Location location : locationResult.getLocations()) {

				if (location != null) {
					final double lat = location.getLatitude();
					final double lon = location.getLongitude();
					final double altitude = location.getAltitude();
					final double accuracy = location.getAccuracy();
					final double speed = location.getSpeed();
					activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:recieveIntervalLocationData("
							+ lat + ","
							+ lon + ","
							+ altitude + ","
							+ accuracy + ","
							+ speed + ");"));
				}
			}
		}
	};

	/**
	 * The initial colorCode argument is not passed to the picker. The chosen hex string is handed
	 * to colorSelected.
	 */
	@JavascriptInterface
	public void pickColor(String colorCode){

		final ColorPickerDialogFragment cpdf = new ColorPickerDialogFragment();
		cpdf.setOnColorSelectedListener((String hexIn) -> activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:colorSelected('" + hexIn + "');")));

		cpdf.show(activity.getSupportFragmentManager(), "dialog");
	}
	
	@JavascriptInterface
	public void copyText(String data){
		// Gets a handle to the clipboard service.
		ClipboardManager clipboard =
				(ClipboardManager)
				activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Creates a new text clip to put on the clipboard
		ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), data);

		// Set the clipboard's primary clip.
		clipboard.setPrimaryClip(clip);
	}
	
	@JavascriptInterface
	public boolean supportsPhotoEditor() { 
		return this.hasAnImageEditor;
	}
	
	@JavascriptInterface
	public void sendFile(final String fileName) {
		
		File checkFile = resolveAppFile(fileName);
		if(checkFile == null || !checkFile.exists())
			return;
		
		final String mimeType = MimeHelper.getMime(fileName);
		
		if(checkFile.exists())
			activity.runOnUiThread(() -> {
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), checkFile);
					uri = contentUri;
					
					sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					
				} else {
					uri = Uri.fromFile(checkFile);
				}
				
				sendIntent.setDataAndType(uri, mimeType);
				
				// The chooser opens only if some app accepts the send intent; otherwise nothing
				// happens.
				if(HeliosHelper.isIntentAvailable(activity, sendIntent)) {
					activity.startActivity(Intent.createChooser(sendIntent, "Send File"));
				}
				
			});
		else
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");"));
	}
	
	/**
	 * Writes the staged export bytes to the document the user created, then registers it as a
	 * holder and calls notifySaveAsDone(id, name). Later saveImportFileData calls can then write
	 * back to it. Nothing happens if no bytes are staged.
	 */
	private void finishNonHeliosExportFromUri(Uri uri) {
		
		if(tmpExportBytes == null)
			return;
		
		try {
			OutputStream os = this.activity.getContentResolver().openOutputStream(uri);

			os.write(tmpExportBytes);

			os.flush();

			os.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		}

		if(importFiles == null) {
			importFiles = new ArrayList<ImportFileHolder>();
		}
		
		try {
			final ImportFileHolder ifh = new ImportFileHolder(uri);
			final int fileId = ifh.getFileId();
			importFiles.add(ifh);
			Log.d("WAC", ifh.getFileName());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activity.callWebviewFunction("javascript:notifySaveAsDone("
								+ fileId + "," + "'"
								+ ifh.getFileName() + "');");
					} catch(Exception e) {
						e.printStackTrace();
						showToast("Import Failed ex9", null, null);
					}
				}
			});
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "finishNonHeliosExportFromUri", e.getMessage(), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * From Android P on, or when HeliosHelper reports its companion missing, uses the system
	 * create-document picker; the bytes wait in tmpExportBytes for the result. Otherwise it writes
	 * appFolder/tmpexport.tmp and opens HeliosHelper's save-as dialog.
	 */
	@JavascriptInterface
	public void exportFileBytes(final String fileName, final byte[] byteArray) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || HeliosHelper.isHeliosInstalled(activity) == false) {
			
			try {
				tmpExportBytes = byteArray;
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				
				if(fileName == null)
					intent.setType("*/*");
				else {
					intent.setType(MimeHelper.getMime(fileName));
					intent.putExtra(Intent.EXTRA_TITLE, fileName);
				}
				
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				activity.startActivityForResult(intent, NON_HELIOS_WRITE_REQUEST_CODE_EXPORT);
				
			} catch(Exception e) {
				e.printStackTrace();
			}

		} else {

			try {
				final File tempFile = new File(appFolder + "/tmpexport.tmp");

				if (!tempFile.exists())
					tempFile.createNewFile();

				final FileOutputStream out = new FileOutputStream(tempFile);
				out.write(byteArray);
				out.flush();
				out.close();

				HeliosHelper.launchSaveAsDialog(activity, fileName, appTheme, null, tempFile, activity.getString(R.string.wac_file_provider));

			} catch (Exception e) {
				if (e.getMessage() != null)
					this.trackEvent("Android WAC Error", "exportFileBytes", e.getMessage(), false);
				showToast("Unable to save file!", null, null);
			}

		}
	}
	
	@JavascriptInterface
	public void exportFile(final String fileName, final String content_data){
		exportFileBytes(fileName, content_data.getBytes());
	}
	
	/**
	 * Same version and companion rule as exportFileBytes. The companion picker gets the
	 * comma-separated types with dots removed, so ".txt, .md" becomes [txt, md]; the native way
	 * ignores the types and accepts any file.
	 */
	@JavascriptInterface
	public void importFile(String fileTypes, boolean binary) {
		
		if(HeliosHelper.isHeliosInstalled(activity) == false || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			doImportNativeWay(fileTypes, binary);
			return;
		}
		
		this.tmpBackupPathType = fileTypes;
		
		final ArrayList<String> types = new ArrayList<String>();
		
		final String[] givenTypeArray = fileTypes.split(",");
		
		for(String t : givenTypeArray)
			types.add(t.trim().replace(".", ""));
		
		HeliosHelper.launchFilePicker(activity, appTheme, types);
		
	}
	
	/**
	 * Opens the system document picker for any type. The pick returns as
	 * NON_HELIOS_READ_REQUEST_CODE and completeImport reads it on a worker thread. The binary flag
	 * is not used here.
	 */
	private void doImportNativeWay(final String tmpBackupPathType, boolean binary) {
		this.tmpBackupPathType = tmpBackupPathType;
		final ArrayList<String> types = new ArrayList<String>();
		
		final String[] givenTypeArray = tmpBackupPathType.split(",");
		
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		
		try {
			activity.startActivityForResult(intent, NON_HELIOS_READ_REQUEST_CODE);
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Prefers the provider's DISPLAY_NAME for content URIs and otherwise takes the last path
	 * segment. Example: a file URI with path /s/d/notes.txt gives "notes.txt". A null scheme
	 * throws, which ImportFileHolder catches.
	 */
	public String getURIFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (displayNameColumnIndex >= 0) {
						result = cursor.getString(displayNameColumnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
	
	/**
	 * Registers a document saved through the companion save-as dialog and reports its id and name
	 * to notifySaveAsDone.
	 */
	private void notifyExportDone(Uri uri) {
		if(importFiles == null) {
			importFiles = new ArrayList<ImportFileHolder>();
		}
		Log.d("WAC", "SAVE AS DONE!");
		try {
			final ImportFileHolder ifh = new ImportFileHolder(uri);
			final int fileId = ifh.getFileId();
			importFiles.add(ifh);
			Log.d("WAC", ifh.getFileName());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activity.callWebviewFunction("javascript:notifySaveAsDone("
								+ fileId + ",'"
								+ ifh.getFileName() + "');");
					} catch(Exception e) {
						e.printStackTrace();
						showToast("Import Failed ex4", null, null);
					}
				}
			});
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "notifyExportDone", e.getMessage(), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search by id. Returns null when the registry is missing or holds no such id, for
	 * example id 0.
	 */
	private ImportFileHolder getFileHolderById(int importId) {
		
		if(this.importFiles == null)
			return null;
		
		for(ImportFileHolder ifh : this.importFiles) {
			if(ifh.getFileId() == importId) {
				return ifh;
			}
		}
		
		return null;
	}
	
	/**
	 * Wraps a document URI with an id and display name. Each read reopens the URI through the
	 * content resolver, and writes truncate it.
	 */
	private class ImportFileHolder {
		
		private Uri theUri;
		private int importFileId;
		private String fileName;
		private ParcelFileDescriptor descriptor;
		
		public ImportFileHolder(Uri uri) throws Exception {
			
			this.importFileId = 0;
			this.fileName = null;
			
			this.theUri = uri;
			// Takes the next outer counter value. Creating a holder always consumes an id, even if
			// the holder is later discarded.
			this.importFileId = fileIdCounter;
			fileIdCounter++;
			
			try {
				this.fileName = getURIFileName(this.theUri);
			} catch(Exception e) {
				e.printStackTrace();
				// Fallback when the resolver query fails: the text after the last "/" of the URI
				// path.
				this.fileName = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
			}
			
		}
		
		/**
		 * Reads the whole document one byte at a time into memory. An exception leaves the input
		 * stream open.
		 */
		public byte[] getFileBytes() throws Exception {
			InputStream is = activity.getContentResolver().openInputStream(theUri);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int data = is.read();

			while(data != -1){
				buffer.write(data);
				data = is.read();
			}
			is.close();
			return buffer.toByteArray();
		}
		
		public String getFileContent() throws Exception {
			return convertStreamToString(activity.getContentResolver().openInputStream(theUri));
		}
		
		public int getFileId() {
			return this.importFileId;
		}
		
		public String getFileName() {
			return this.fileName;
		}
		
		/**
		 * Opens the document in "w" mode and writes the text in the platform default charset. Both
		 * the stream and the descriptor are closed afterwards.
		 */
		public void saveFileContent(String content) throws Exception{
			descriptor = activity.getContentResolver().openFileDescriptor(this.theUri, "w");
			FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
			fileOutputStream.write(content.getBytes());
			// Let the document provider know you're done by closing the stream.
			fileOutputStream.close();
			descriptor.close(); 
		}
		
		/**
		 * Closes the descriptor kept by the last saveFileContent call; before any such call it is
		 * null.
		 */
		public void closeFile() throws Exception {
			this.descriptor.close();
		}
		
	}
	//import back file name, content and bytes
	private String tmpImportBackContent = null;
	/**
	 * Name and bytes from the latest import. getImportName and getImportContentBinary return these
	 * when no holder matches the id.
	 */
	private String tmpImportBackName = null;
	private byte[] tmpImportBackBytes;
	
	/**
	 * Reads a picked document, registers content URIs as holders (file URIs get id 0), fixes up
	 * the name, escapes the text, and calls notifyImportReady with the id. Every failure shows a
	 * toast and returns without the callback.
	 */
	private void completeImport(Uri uri) {
		
		if(importFiles == null)
			importFiles = new ArrayList<ImportFileHolder>();
		
		String importContent = null;
		String importName = null;
		int importFileId = 0;
		
		final String fileStr = uri.getPath();
		Log.d("Import File", fileStr);
		
		if(uri.getScheme().contentEquals("content")) {
			Log.d("Import File", "content");
			try {
				
				final ImportFileHolder ifh = new ImportFileHolder(uri);
				importContent = ifh.getFileContent();
				tmpImportBackBytes = ifh.getFileBytes();
				importName = ifh.getFileName();
				importFileId = ifh.getFileId();
				importFiles.add(ifh);
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "completeImport", e.getMessage(), false);
				e.printStackTrace();
				showToast("Import Failed ex2", null, null);
				return;
			}
		} else {
			Log.d("Import File", "file");
			try {
				importContent = getStringFromFile(new File(uri.getPath()));
				importName = new File(uri.getPath()).getName();
			}  catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "completeImport B", e.getMessage(), false);
				showToast("Import Failed ex3", null, null);
				return;
			}
		}
		
		// A blank name becomes "importfile.<type>", and a name not containing ".<type>" gets it
		// appended. Example: type "txt" turns "notes" into "notes.txt" and leaves "notes.txt.bak"
		// unchanged.
		if(importName == null || importName.trim().length() == 0)
			importName = "importfile." + tmpBackupPathType;
		
		if(!importName.contains("." + tmpBackupPathType))
			importName = importName + "." + tmpBackupPathType;
		
		// Backslashes are escaped before quotes; otherwise the backslash added in front of each
		// quote would be doubled. Example: it's\x becomes it\'s\\x.
		tmpImportBackContent = importContent.replace("\\", "\\\\").replace("'", "\\'");
		tmpImportBackName = importName;
		
		final int finalImportFileId = importFileId;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.callWebviewFunction("javascript:notifyImportReady(" + finalImportFileId + ");");
				} catch(Exception e) {
					e.printStackTrace();
					showToast("Import Failed ex4", null, null);
				}
			}
		});
	}
	
	/**
	 * Overwrites the document behind importId with content, then reports
	 * notifySaveImportDataDone(importId). Ids of 0 or less do nothing, and errors are only
	 * tracked.
	 */
	@JavascriptInterface
	public void saveImportFileData(String content, final int importId) {

		if(importId > 0) {
			try {
				final ImportFileHolder ifh = getFileHolderById(importId);
				
				if(ifh == null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								activity.callWebviewFunction("javascript:notifySaveImportDataDone(false);");
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
				
				ifh.saveFileContent(content);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							activity.callWebviewFunction("javascript:notifySaveImportDataDone(" + importId + ");");
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "saveImportFileData", e.getMessage(), false);
			}
		}
	}
	
	/**
	 * Returns the holder's display name, falling back to the last import's name when the id is 0
	 * or unknown.
	 */
	@JavascriptInterface
	public String getImportName(final int importId) {

		if(importId > 0) {
			try {
				final ImportFileHolder ifh = getFileHolderById(importId);
				if(ifh == null)
					return tmpImportBackName;
				else
					return ifh.getFileName();
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "getImportName", e.getMessage(), false);
				e.printStackTrace();
			}
		}
		return tmpImportBackName;
	}
	
	/**
	 * Returns bytes as a comma list, from the holder if one matches, else from the last import. A
	 * holder read error falls through to the last import's bytes.
	 */
	@JavascriptInterface
	public String getImportContentBinary(final int importId) {

		Log.d("WAC", "BINARY IMPORT BACK");
		if(importId > 0) {
			try {
				final ImportFileHolder ifh = getFileHolderById(importId);
				if(ifh == null) {
					Log.d("WAC", "ret a");
					return byteToStringToPass(tmpImportBackBytes);	    				
				}
				else {
					Log.d("WAC", "ret b");
					return byteToStringToPass(ifh.getFileBytes());
				}
				
			} catch(Exception e) {
				if(e.getMessage() != null) {
					this.trackEvent("Android WAC Error", "getImportContentBinary", e.getMessage(), false);
					showToast(e.getMessage(), null, null);
				}
				e.printStackTrace();
			}
		}
		Log.d("WAC", "ret c");
		return byteToStringToPass(tmpImportBackBytes); 
	}
	
	/**
	 * Writes signed byte values joined by commas. Example: {72, -1, 0} becomes "72,-1,0", and an
	 * empty array becomes "". A null array throws.
	 */
	private String byteToStringToPass(byte[] ba) {
		Log.d("WAC", "making string");
		final StringBuilder strB = new StringBuilder("");
		for (int i = 0; i < ba.length; i++) {
			if(i > 0)
				strB.append(",");
			strB.append(ba[i]);
		}
		Log.d("WAC", "string made");
		return strB.toString();
	}
	
	/**
	 * Re-reads the holder's document each time, so edits made since the import show up. Ids of 0
	 * or less, or unknown ids, return the escaped text from the last completeImport.
	 */
	@JavascriptInterface
	public String getImportContent(final int importId) {

		if(importId > 0) {
			try {
				final ImportFileHolder ifh = getFileHolderById(importId);
				if(ifh == null)
					return tmpImportBackContent;
				else
					return ifh.getFileContent();
			} catch(Exception e) {
				if(e.getMessage() != null) {
					this.trackEvent("Android WAC Error", "getImportContent", e.getMessage(), false);
					showToast(e.getMessage(), null, null);
				}
				e.printStackTrace();
			}
		}
		return tmpImportBackContent;
	}
	
	/**
	 * Previous accelerometer sample. The constructor sets it to zero, so the first sample usually
	 * scores high, but that only matters if reporting is already on.
	 */
	private float lastShakeX = 0f;
	private float lastShakeY = 0f;
	private float lastShakeZ = 0f;

	/**
	 * Turns shake reporting on or off and sets the threshold. Example: a force of 5 needs a
	 * rounded score of 6 or more.
	 */
	@JavascriptInterface
	public void setSensorActivation(boolean activateShakeSensor, int shakeForce){

		reportingShake = activateShakeSensor;
		shakeSensitivity = shakeForce;
		
		activity.setFrameScriptDidLoad();
	}
	
	@JavascriptInterface
	public void clearOutLaunchFile() {
		launchFileHolder = null;
		activity.clearLaunchFile();
	}
	
	@JavascriptInterface
	public boolean doesLaunchFileExist() {
		
		if(launchFileHolder != null) {
			Log.d("Web App Core", "Returning launch file exists!");
			return true;
		}
		
		Log.d("Web App Core", "Returning launch file DOES NOT exist!");
		return false;
	}
	
	/**
	 * Returns the launch file's bytes as a comma list. If there is no launch file, or the read
	 * fails, it returns "".
	 */
	@JavascriptInterface
	public String openLaunchFileBinary() {
		
		String content = "";
		
		try {
			content = byteToStringToPass(launchFileHolder.getFileBytes());
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "openLaunchFileBinary", e.getMessage(), false);
		}
		
		return content;
	}
	
	@JavascriptInterface
	public String openLaunchFile() {
		
		if(launchFileHolder == null)
			return "";
		
		String content = "";
		
		try {
			content = launchFileHolder.getFileContent();
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "openLaunchFile", e.getMessage(), false);
		}
		
		return content;
	}
	
	@JavascriptInterface
	public String getLaunchFileName() {
		if(launchFileHolder == null) {
			return "";
		}
		
		Log.d("Web App Core", "Returning launch file name: " + launchFileHolder.getFileName());
		return launchFileHolder.getFileName();
	}

	@JavascriptInterface
	public void toggleToolbar() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.openOptionsMenu();
			}
		});

	}
	
	/**
	 * Overwrites the launch document with content. Without a launch file it only logs.
	 */
	@JavascriptInterface
	public void saveLaunchFile(String content) {
		
		if(launchFileHolder == null) {
			Log.d("WebAppCore", "NO LAUNCH FILE!");
			return;
		}
		
		try {
			launchFileHolder.saveFileContent(content);
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "saveLaunchFile", e.getMessage(), false);
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public String getWacVersion() {
		return activity.getString(R.string.web_app_core);
	}
	
	@JavascriptInterface
	public boolean checkForWAC(){
		return true;
	}
	
	@JavascriptInterface
	public boolean fileDialogsSupported(boolean promptForNativeIfNotInstalled){
		return true;
	}
	
	/**
	 * Fixed host version reported to the script.
	 */
	@JavascriptInterface
	public int getHostVersion(){
		return 8;
	}
	
	@JavascriptInterface
	public String getExternalParameter() {
		return activity.getExternalParameter();
	}
	
	private String tmpActResData;
	
	/**
	 * Read-once: the value is returned and cleared, so a second call returns null until another
	 * result arrives.
	 */
	@JavascriptInterface
	public String getActivityResultData() {
		String ret = this.tmpActResData;
		this.tmpActResData = null;
		return ret;
	}
	
	/**
	 * Writes the bytes to musicfile.mid in the cache, replaces any current MIDI player, and plays
	 * the file once prepared. It does not ask for audio focus, and completion calls
	 * wacMidiPlaybackComplete.
	 */
	@JavascriptInterface
	public void playMidiBytes(byte[] theMidiFileAsByteArray, final float vol) {
		try {
			File tempFile = new File(activity.getCacheDir() + "/musicfile.mid");
			FileOutputStream out = new FileOutputStream(tempFile);
			out.write(theMidiFileAsByteArray);
			out.flush();
			out.close();
			
			if(midiMediaPlayer != null) {
				if(midiMediaPlayer.isPlaying() || midiMediaPlayer.isLooping()) {
					// The completion listener is removed before stopping, so the replaced player
					// does not report completion to the script.
					midiMediaPlayer.setOnCompletionListener(null);
					midiMediaPlayer.stop();
				}
				midiMediaPlayer.release();
				midiMediaPlayer = null;
			}
			
			midiMediaPlayer = new MediaPlayer();
			midiMediaPlayer.setVolume(vol, vol);
			midiMediaPlayer.setDataSource(activity, Uri.fromFile(tempFile));
			
			midiMediaPlayer.setOnPreparedListener((MediaPlayer mPlayer) -> {
				try {
					mPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					if(e.getMessage() != null)
						trackEvent("Android WAC Error", "midiMediaPlayer onPrepared", e.getMessage(), false);
				}
			});
			
			midiMediaPlayer.setOnCompletionListener((MediaPlayer mPlayer) -> {
				activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();"));
			});
			
			midiMediaPlayer.prepareAsync();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs audio focus first. An "http" name streams from the URL; any other name plays
	 * html5/app/audio/midi/<name>.mid from assets. Either way completion calls
	 * wacMidiPlaybackComplete.
	 */
	@JavascriptInterface
	public void playMidi(String sound_name, final float vol) {
		
		activity.gainMusicFocus();
		
		if(activity.getHadAudioFocus() == false)
			return;
		
		try {
			if(midiMediaPlayer != null) {
				if(midiMediaPlayer.isPlaying() || midiMediaPlayer.isLooping()) {
					midiMediaPlayer.setOnCompletionListener(null);
					midiMediaPlayer.stop();
				}
				midiMediaPlayer.release();
				midiMediaPlayer = null;
			}
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "playMidi", e.getMessage(), false);
		}
		
		if(sound_name.startsWith("http")) {
			
			try {
				midiMediaPlayer = new MediaPlayer();
				midiMediaPlayer.setVolume(vol, vol);
				midiMediaPlayer.setDataSource(sound_name);
				
				midiMediaPlayer.setOnPreparedListener((MediaPlayer mPlayer) -> {
					try {
						mPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						if(e.getMessage() != null)
							trackEvent("Android WAC Error", "midiMediaPlayer onPrepared B", e.getMessage(), false);
					}
				});
				
				midiMediaPlayer.setOnCompletionListener((MediaPlayer mPlayer) -> {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
						}
					});
				});
				
				midiMediaPlayer.prepareAsync();
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "playMidi B", e.getMessage(), false);
			}
			
			return;
		} 

		sound_name += ".mid";
		
		final String pathDir = "html5/app/audio/midi/" + sound_name;

		try {
			midiMediaPlayer = new MediaPlayer();
			midiMediaPlayer.setVolume(vol, vol);
			AssetFileDescriptor afd = activity.getAssets().openFd(pathDir);
			midiMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			
			midiMediaPlayer.setOnPreparedListener((MediaPlayer mPlayer) -> {
				try {
					mPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
					if(e.getMessage() != null)
						trackEvent("Android WAC Error", "midiMediaPlayer onPrepared C", e.getMessage(), false);
				}
			});
			
			midiMediaPlayer.setOnCompletionListener((MediaPlayer mPlayer) -> {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
					}
				});
			});
			
			midiMediaPlayer.prepareAsync();
			
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "playMidi V", e.getMessage(), false);
		}
	}
	
	/**
	 * Gives up audio focus, then stops and releases the MIDI player. A failing stop is tracked,
	 * and release still runs.
	 */
	@JavascriptInterface
	public void stopMidi(){
		activity.loseAudioFocus();
		if(midiMediaPlayer != null) {
			try {
				midiMediaPlayer.stop();
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "stopMidi", e.getMessage(), false);
			}
			
			midiMediaPlayer.release();
			midiMediaPlayer = null;
		}
	}
	
	/**
	 * Sends the launcher's install-shortcut broadcast for an intent that reopens WebAppActivity
	 * with recordJSON as the "wac_shortcut_intent" extra. It uses the asset icon when it decodes,
	 * otherwise the app's launcher icon. Launchers that ignore this broadcast add nothing.
	 */
	@JavascriptInterface
	public void createShortcut(String launchInfo, String recordJSON, String iconName) {
		
		final Intent launchIntent = new Intent(activity, WebAppActivity.class);
		
		launchIntent.setAction(Intent.ACTION_MAIN);
		
		final Intent shortcutintent = new Intent();
		
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, launchInfo);
		
		Bitmap assetBm = getAssetIcon(iconName);
		
		if(assetBm == null) {
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.mipmap.ic_launcher));
			Log.d("Web App Core", "using normal icon");
		} else {
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, assetBm);
		}
		
		launchIntent.putExtra("wac_shortcut_intent", recordJSON);
		
		shortcutintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		
		activity.sendBroadcast(shortcutintent);
	}
	
	/**
	 * Decodes html5/app/<iconName> from assets and scales it to a square of the system app-icon
	 * size. It returns null if the asset is missing or undecodable.
	 */
	private Bitmap getAssetIcon(String iconName) {
		AssetManager assetManager = activity.getAssets();
		try {
			InputStream is = assetManager.open("html5/app/" + iconName);
			if (is != null) {
				Bitmap bm = BitmapFactory.decodeStream(is);
				if (bm != null) {
					int w = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
					return Bitmap.createScaledBitmap(bm, w, w, true);
				} else {
					return null;
				}
			} else { return null; }
		} catch (Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "getAssetIcon", e.getMessage(), false);
			return null;
		}
		
	}
	
	@JavascriptInterface
	public void logError(String message, String lineNumber, String stack) {
		activity.logError(lineNumber, message, stack);
	}
	
	/**
	 * Starts the ringtone flow for html5/app/audio/mp3/<name>.mp3: storage permission (on M and
	 * later), then write-settings permission, then a type choice, then saveRingtoneFile. Each step
	 * can resume from onRequestPermissionsResult or onActivityResult.
	 */
	@JavascriptInterface
	public void setRingtone(final String audioRawName) {
		pendingRingtoneRaw = audioRawName;
		final String sourcePath = audioRawName + ".mp3"; 
		pendingRingtoneFile = "html5/app/audio/mp3/" + sourcePath;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			getWriteSettingsPermission();
		else {
			
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				getWriteSettingsPermission();
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
			}
		}
	}
	
	/**
	 * Below Android M, or if system settings are already writable, goes straight to the type
	 * dialog. Otherwise it opens this app's write-settings page; the return is handled in
	 * onActivityResult.
	 */
	private void getWriteSettingsPermission() {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			seeIfAskForRingtoneType();
		else if (Settings.System.canWrite(activity)) {
			seeIfAskForRingtoneType();
		} else {
			//ask for system settings write permission
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivityForResult(intent, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
		}
	}
	
	private void seeIfAskForRingtoneType() {
		askForRingtoneType();
	}
	
	/**
	 * The positive button picks the ringtone type and the negative button the notification type;
	 * cancelling or touching outside does nothing.
	 */
	private void askForRingtoneType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Do you want to set the sound as a Ringtone or Notification?");
		builder.setTitle(pendingRingtoneRaw);
		builder.setPositiveButton("Ringtone", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveRingtoneFile(RingtoneManager.TYPE_RINGTONE);
					}
				});
				dialog.dismiss();
				
			}});
		builder.setNegativeButton("Notification", (DialogInterface dialog, int which) -> {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
				}
			});
			dialog.dismiss();
		});
		
		AlertDialog removeDialog = builder.create();
		removeDialog.setCancelable(true);
		removeDialog.setCanceledOnTouchOutside(true);
		removeDialog.show();
	}
	
	/**
	 * Copies the asset into <external files>/<app name>/<name>.mp3, inserts a MediaStore audio row
	 * flagged as ringtone, notification and alarm, streams the file into that row, and sets it as
	 * the default for the chosen type.
	 */
	private void saveRingtoneFile(int ringtoneType) {
		
		final String from = pendingRingtoneFile;
		
		String pCurrent = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator
				+ activity.getString(R.string.app_name);
		
		final File path = new File(pCurrent);
		path.mkdirs();
		final File file = new File(path, pendingRingtoneRaw + ".mp3");
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = activity.getAssets().open(from);
			// Sizes the buffer with available() and reads once, which assumes the whole asset is
			// available in a single read.
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			out = new FileOutputStream(path + "/" + pendingRingtoneRaw + ".mp3");
			out.write(buffer);
			out.close();
		} catch (Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "saveRingtoneFile", e.getMessage(), false);
		}
		
		// Insert it into the database
		final ContentResolver resolver = activity.getContentResolver();
		
		// Add the table columns
		final ContentValues values = new ContentValues();
		
		values.put(MediaStore.MediaColumns.TITLE, pendingRingtoneRaw);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, activity.getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		final Uri uri =
				resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		
		try {
			in = new FileInputStream(file);
			out = resolver.openOutputStream(uri);
			byte[] sound = new byte[(int) file.length()];
			// Copies using the count from one read call into a buffer of the file's length.
			out.write(sound, 0, in.read(sound));
			in.close();
			out.close();
		} catch (Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "saveRingtoneFile", e.getMessage(), false);
		}
		
		// If setting the default fails, for example because the settings permission is missing,
		// the sound stays in the library and the user is told to change it by hand.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType,
					uri);
			
			if(ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
				showToast("Notification Set!", null, null);
			else
				showToast("Ringtone Set!", null, null);
		} catch(Exception e) {
			e.printStackTrace();
			showAlert("Sound has been added to your notification library, "
					+ "but " + activity.getString(R.string.app_name) + " was unable to "
					+ "set it as the default sound.  You may have to change it manually in "
					+ "system settings.");
		}
		
	}
	
	@JavascriptInterface
	public String getAppThemeStyle() {
		return activity.getString(R.string.app_theme_style);
	}
	
	/**
	 * Plays html5/app/audio/mp3/<key>.mp3 as a single tracked instance. If that key is still
	 * registered, the call does nothing rather than restart it. On completion the player is
	 * released and removed, and wacSoundInstanceDone is sent.
	 */
	@JavascriptInterface
	public void playAudio(final String key, final float vol){
		
		try {
			if(!instanceEffectArray.containsKey(key)) {	
				
				final String newKey = key + ".mp3";
				
				final String pathDir = "html5/app/audio/mp3/" + newKey;
				
				final AssetFileDescriptor afd = activity.getAssets().openFd(pathDir);
				
				MediaPlayer mp = new MediaPlayer();
				mp.setVolume(vol, vol);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				
				mp.setOnPreparedListener((MediaPlayer mPlayer) -> {
					try {
						mPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
						if(e.getMessage() != null)
							this.trackEvent("Android WAC Error", "tmpPlayer onPrepared", e.getMessage(), false);
					}
				});
				
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mPlayer) {
						if(mPlayer.isPlaying())
							mPlayer.stop();
						handleStopForInstancePlayer(mPlayer);
					}
				});
				
				mp.prepareAsync();
				
				instanceEffectArray.put(key, mp);
			}
			
		} catch (Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "playAudio", e.getMessage(), false);
		}
		
	}
	
	/**
	 * Stops, resets and releases every instance player, then reports each key as done before
	 * clearing the map. onPause calls this, so instance sounds end rather than pause.
	 */
	private void stopAllInstanceSounds() {
		
		Set<String> keyArray = instanceEffectArray.keySet();
		
		for(String key: keyArray) {
			Log.d("WAC INTERFACE","STOP INSTANCE OF " + key);
			
			if(instanceEffectArray.get(key).isPlaying() || instanceEffectArray.get(key).isLooping()) {
				instanceEffectArray.get(key).stop();
			}
			
			instanceEffectArray.get(key).reset();
			instanceEffectArray.get(key).release();
			
			sendSoundEnd(key);
		}
		
		instanceEffectArray.clear();
	}
	
	/**
	 * Finds the key whose player is playerIn, then stops, resets and releases that player. It then
	 * drops the entry and reports its key as done; an unregistered player is left as is.
	 */
	private void handleStopForInstancePlayer(MediaPlayer playerIn) {
		
		String foundKey = null;
		
		Set<String> keyArray = instanceEffectArray.keySet();
		
		for(String key: keyArray) {
			
			if(instanceEffectArray.get(key) == playerIn) {
				if(playerIn.isPlaying() || playerIn.isLooping()) {
					playerIn.stop();
				}
				
				playerIn.reset();
				playerIn.release();
				foundKey = key;
				break;
			}
		}
		
		if(foundKey!=null) {
			instanceEffectArray.remove(foundKey);
			sendSoundEnd(foundKey);
		}
		
	}
	
	/**
	 * Unknown keys are only logged. Known ones are released and reported through
	 * wacSoundInstanceDone.
	 */
	@JavascriptInterface
	public void stopAudio(final String key){
		
		if(instanceEffectArray.containsKey(key)) {
			if(instanceEffectArray.get(key).isPlaying()) {
				instanceEffectArray.get(key).stop();
			}
			
			handleStopForInstancePlayer(instanceEffectArray.get(key));
		} else {
			Log.d("WAC", "Sound " + key + " does not exist yet");
		}
	}
	
	private void sendSoundEnd(final String key) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadUrlToWebview("javascript:wacSoundInstanceDone('" + key + "');");     
			}
		});
	}
	
	/**
	 * Tells the script whether the reward was earned during this showing, resets both flags, and
	 * loads the next ad.
	 */
	private void sendRewardDone() {
		activity.runOnUiThread(() -> {
			if(rewardWatched) {
				activity.loadUrlToWebview("javascript:wacRewardDone(true);");
			} else {
				activity.loadUrlToWebview("javascript:wacRewardDone(false);");
			}

			rewardWatched = false;
			rewardReady = false;
			gooseRewardedAd();
		});
	}
	
	/**
	 * rewardWatched is cleared first so only a reward earned during this showing counts. mAd is
	 * checked again on the UI thread because a load or show callback may have cleared it
	 * meanwhile.
	 */
	@JavascriptInterface
	public void showRewardedVideo() {
		
		rewardWatched = false;
		
		if(mAd == null) {
			showToast("No video available.", null, null);
			return;
		}
		
		activity.runOnUiThread(() -> {

			if(mAd == null) {
				showToast("No video available.", null, null);
				return;
			}
			
			mAd.show(activity, new OnUserEarnedRewardListener() {
				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					Log.d(TAG, "The user earned the reward.");
					rewardWatched = true;
					rewardReady = false;
				}
			});
		});
	}
	
	/**
	 * Connects a TCP client and stores it under a new id. Incoming messages are escaped and passed
	 * to wacRecieveSocketMessage, and wacTcpSocketConnected reports the id with callbackId. A bad
	 * socket returns without any callback.
	 */
	@JavascriptInterface
	public void connectToTcpServer(final String ip, final int port, final int callbackId) {
		
		TCPClient tcc = new TCPClient(ip, port);
		
		if(tcc.getBadSocket())
			return;
		
		// Pre-increments the shared counter, so client and server ids never collide.
		tcc.setTcpServerId(++tcpIdCurrent);
		
		socketClientMap.put(tcpIdCurrent, tcc);
		
		tcc.setMessageRecievedListener((int serverId, String message, String from) -> {
			final String script = "javascript:wacRecieveSocketMessage(" + serverId + ",'" 
					+ WebAppActivity.escapeJsString(message) + "','" + WebAppActivity.escapeJsString(from) + "');";
			
			activity.runOnUiThread(() -> {
				activity.loadUrlToWebview(script);
			});
			
		});
		
		// The client is handed to the socket thread started here; it is left to that class to
		// drive the socket.
		TCPServer.SocketThreadTest ste = new TCPServer.SocketThreadTest(tcc);
		ste.start();
		
		activity.runOnUiThread(() -> {
			activity.loadUrlToWebview("javascript:wacTcpSocketConnected(" + tcpIdCurrent + "," + callbackId + ");");
		});
	}
	
	/**
	 * Runs a TCP server on an AsyncTask worker thread. Each received message is published as
	 * progress and passed to wacRecieveSocketMessage on the UI thread, with the message escaped.
	 */
	private class ServerRunner extends AsyncTask<TCPServer, String, TCPServer> {
		private TCPServer taskServer;
		@Override
		protected TCPServer doInBackground(TCPServer... servers) {
			taskServer = servers[0];
			taskServer.setMessageRecievedListener((final String message, final String type) -> {
				ServerRunner.this.publishProgress(message, type);
			});
			
			taskServer.run();
			
			return taskServer;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			activity.runOnUiThread(() -> {
				final String message = WebAppActivity.escapeJsString(values[0]);
				final String from = values[1];
				
				final String script = "javascript:wacRecieveSocketMessage(" + taskServer.getTcpServerId() + ",'" 
						+ message + "','" + from + "');";
				
				activity.loadUrlToWebview(script);
			});
		}
	}
	
	/**
	 * Opens a server on the port, stores it under a new id, starts it in ServerRunner, and reports
	 * the id through wacTcpSocketCreated. A bad socket returns with no callback.
	 */
	@JavascriptInterface
	public void createTcpSocket(final int port) {
		
		final TCPServer tmpServer = new TCPServer(port);
		
		if(tmpServer.getBadSocket())
			return;
		
		tcpIdCurrent++;
		
		int finalTcpSockId = tcpIdCurrent;
		
		tmpServer.setTcpServerId(finalTcpSockId);
		socketServerMap.put(finalTcpSockId, tmpServer);
		
		new ServerRunner().execute(tmpServer);
		
		activity.runOnUiThread(() -> {
			activity.loadUrlToWebview("javascript:wacTcpSocketCreated(" + finalTcpSockId + ");");
		});
	}
	
	@JavascriptInterface
	public String getLocalIp() {
		return LANPortScanner.getLocalIpAddress();
	}
	
	/**
	 * An id in the client map sends to that server. An id in the server map broadcasts to its
	 * clients, labelled "server" with the given sender. Unknown ids are ignored.
	 */
	@JavascriptInterface
	public void sendTcpSocketMessage(final int socketId, final String message, final String sender) {
		if(this.socketClientMap.containsKey(socketId)) {
			TCPClient tcpClient = this.socketClientMap.get(socketId);
			tcpClient.sendMessage(message);
		} else if(this.socketServerMap.containsKey(socketId)) {
			//broadcast from server
			TCPServer tcpServer = this.socketServerMap.get(socketId);
			tcpServer.broadcastMessage(message, "server", sender);
		}
	}
	
	/**
	 * Disconnects and forgets the socket with that id. Unknown ids are ignored.
	 */
	@JavascriptInterface
	public void closeTcpSocket(final int socketId) {
		if(this.socketClientMap.containsKey(socketId)) {
			TCPClient tcpClient = this.socketClientMap.get(socketId);
			tcpClient.disconnect();
			this.socketClientMap.remove(socketId);
		} else if(this.socketServerMap.containsKey(socketId)) {
			TCPServer tcpServer = this.socketServerMap.get(socketId);
			tcpServer.disconnect();
			this.socketServerMap.remove(socketId);
		}
	}
	
	@JavascriptInterface
	public boolean isRewardedReady() {
		return rewardReady;
	}
	
	//FLASH -------------------------------------------------------------------------
	
	@JavascriptInterface
	public boolean isFlashOn() {
		return torchOn;
	}
	
	/**
	 * False once a camera call has failed, or below Android M, where setFlash does nothing.
	 * Otherwise it reports whether the device has a flash.
	 */
	@JavascriptInterface
	public boolean isFlashSupported() {
		if(cameraHasFailed)
			return false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	@JavascriptInterface
	public boolean isPackageInstalled(String packagename) {
		PackageManager pm = activity.getPackageManager();
		try {
			pm.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns a BitmapDrawable's bitmap directly when it has one. Otherwise it draws the drawable
	 * into a new ARGB bitmap at its intrinsic size. A drawable with no intrinsic size, such as a
	 * ColorDrawable reporting -1, gets a 1x1 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	@JavascriptInterface
	public void uninstallApplication(String packageName) {
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		activity.startActivity(uninstallIntent);
	}
	
	/**
	 * Registers the package-change receiver once; further calls return early. The "package" data
	 * scheme is needed because these broadcasts carry package: URIs.
	 */
	@JavascriptInterface
	public void registerInstallationWatchers() {
		if(acr != null)
			return;
		
		acr = new AppChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		activity.registerReceiver(acr, filter);
	}
	
	/**
	 * Without text, simply starts the app's launch intent. With text, the launch intent becomes a
	 * plain-text ACTION_SEND started for result, and any reply text reaches the script through
	 * getActivityResultData. A package with no launch intent makes launchIntent null.
	 */
	@JavascriptInterface
	public void launchApplication(String packageName, String sendText) {
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		
		if(sendText == null) {
			activity.startActivity(launchIntent);
		} else {
			launchIntent.setAction(Intent.ACTION_SEND);
			launchIntent.putExtra(Intent.EXTRA_TEXT, sendText);
			launchIntent.setType("text/plain");
			activity.startActivityForResult(launchIntent, WAC_LAUNCH_ACTIVITY_CODE);
		}
	}
	
	/**
	 * Maps a clip's reference name to the id that SoundPool.load returned for it.
	 */
	private class SoundClipReference {
		public String soundName;
		public int soundPoolId;
	}
	
	private String allPackagesResult = null;

	/**
	 * Read-once hand-off of the JSON built by ApplicationBuilder. It returns null before the build
	 * finishes or after the first read.
	 */
	@JavascriptInterface
	public String returnInstalledAppsString() {
		if(allPackagesResult != null) {
			String retString = allPackagesResult;
			allPackagesResult = null;
			return retString;
		}
		return null;
	}
	
	/**
	 * Uses the first camera id, found on first use. A torch call is made only when the requested
	 * state differs from torchOn. Any failure latches cameraHasFailed and turns torchOn off.
	 */
	@JavascriptInterface
	public void setFlash(boolean turnOn) {
		if(cameraHasFailed)
			return;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		
		if(mCameraManager == null) {
			mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
			try {
				mCameraId = mCameraManager.getCameraIdList()[0];
			} catch(Exception e) {
				if(e.getMessage() != null)
					this.trackEvent("Android WAC Error", "setFlash", e.getMessage(), false);
				cameraHasFailed = true;
				mCameraManager = null;
				torchOn = false;
			}
		}
		
		try {
			if(turnOn && !torchOn) {
				mCameraManager.setTorchMode(mCameraId, true);
				torchOn = true;
			}
			
			if(!turnOn && torchOn) {
				mCameraManager.setTorchMode(mCameraId, false);
				torchOn = false;
			}
		} catch(Exception e) {
			if(e.getMessage() != null)
				this.trackEvent("Android WAC Error", "setFlash B", e.getMessage(), false);
			cameraHasFailed = true;
			mCameraManager = null;
			torchOn = false;
		}
	}
	
	//GET REQUEST STUFF
	private class GetCaller extends AsyncTask<String, Void, String> {
		
		private String url;
		private String callbackId;
		
		/**
		 * Fetches the URL and keeps only the first line of the response. Any exception leaves the
		 * "fail" marker as the result.
		 */
		@Override
		protected String doInBackground(String... args) {
			
			url = args[0];
			callbackId = args[1];
			
			String result = "fail";
			try {
				URL updateURL = new URL(url);
				URLConnection conn = updateURL.openConnection();
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								conn.getInputStream()));
				
				result = in.readLine();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * A null result, the "fail" marker, or a blank line all deliver an empty string. Otherwise
		 * the first line is escaped and passed to wacNativeGetBack with the callback id.
		 */
		@Override
		protected void onPostExecute(String result) {

			SharedPreferences prefs = activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.apply();

			if(result == null) {
				activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
				return;
			}
			
			if(result.contentEquals("fail")) {
				activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
				return;
			}
			
			if(result.trim().length() < 1) {
				activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
				return;
			}

			activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','" + WebAppActivity.escapeJsString(result) + "');");
		}
	}
	
	/**
	 * The array order is {url, callbackId}, the reverse of this method's parameters, because
	 * GetCaller reads args[0] as the URL.
	 */
	@JavascriptInterface
	public void nativeGet(String callbackId, String url) {
		new GetCaller().execute(new String[]{url, callbackId});
	}
	
	/**
	 * Builds the launcher-app JSON in the background. wacPackagedDataReturnReady signals that
	 * returnInstalledAppsString can be read.
	 */
	@JavascriptInterface
	public void prepareInstalledApps(boolean includeFullBleed, boolean includeRegularIcon) {
		new ApplicationBuilder().execute(new Boolean[]{Boolean.valueOf(includeFullBleed), Boolean.valueOf(includeRegularIcon)});
	}

	private String allPorts;
	
	@JavascriptInterface
	public String returnAllPorts(){
		return allPorts;
	}

	@JavascriptInterface
	public void scanLanForPorts(final int port) {

		new LANPortScanner(port, 7000, ports ->  {
			
			StringBuilder strB = new StringBuilder("[");
			
			int i=0;
			for(String foundIp : ports) {
				if(i>0)
					strB.append(",");
				i++;
				strB.append("\"");
				strB.append(foundIp);
				strB.append("\"");
			}
			allPorts = strB.toString() + "]";
			
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacAllPortsScanDone();") );
		});

	}
	
	/**
	 * Creates the review manager on first use. The in-app review flow starts only if the request
	 * succeeds; failures are printed.
	 */
	@JavascriptInterface
	public void presentGplayRateWindow() {

		if(reviewManager == null)
			reviewManager = ReviewManagerFactory.create(activity);
		
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				reviewManager.launchReviewFlow(activity, reviewInfo);
				
			} else {
				task.getException().printStackTrace();
			}
		});
		
	}
	
	/**
	 * Decodes a PNG or JPEG data URL, flattens it onto white so transparent pixels become white,
	 * and writes it as PNG. It writes to doInsertImageUri when set, otherwise to
	 * Pictures/<app>/capture_<millis>.png in app storage. It returns the URI used, or null if no
	 * stream opened.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, Uri> {
		
		private String fileData;
		
		@Override
		protected Uri doInBackground(String... args) {
			
			fileData = args[0];
			fileData = fileData.replace("data:image/png;base64,", "");
			fileData = fileData.replace("data:image/jpeg;base64,", "");
			fileData = fileData.replace(" ", "+");
			
			Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT)));
			Bitmap idm = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			idm.eraseColor(Color.WHITE);
			new Canvas(idm).drawBitmap(bmp, 0, 0, null);
			bmp.recycle();
			
			OutputStream os;
			Uri resultUri;
			
			if(doInsertImageUri != null) {
				ContentResolver resolver = activity.getContentResolver();
				try {
					os = resolver.openOutputStream(doInsertImageUri);
				} catch(Exception e) {
					e.printStackTrace();
					os = null;
				}
				resultUri = doInsertImageUri;
			} else {
				// The private path is exposed through the FileProvider so the share intent in
				// onPostExecute can read it.
				File picDir = new File(activity.getExternalFilesDir(null).getAbsolutePath()
						+ "/Pictures/" + activity.getString(R.string.app_name) + "/");
				if(!picDir.exists())
					picDir.mkdirs();
				
				String timeStamp = Long.toString(new Date().getTime());
				String picPath = activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/"
						+ activity.getString(R.string.app_name) + "/capture_" + timeStamp + ".png";
				File picFile = new File(picPath);
				resultUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), picFile);
				try {
					os = new FileOutputStream(picFile);
				} catch(Exception e) {
					e.printStackTrace();
					os = null;
				}
			}
			
			if(os == null)
				return null;
			
			try {
				idm.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return resultUri;
		}
		
		/**
		 * Opens a share chooser only when shareAfter was requested, then clears the flag. A null
		 * result does nothing.
		 */
		@Override
		protected void onPostExecute(Uri result) {
			if(result == null)
				return;
			
			if(shareAfter) {
				shareAfter = false;
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, result);
				shareIntent.setType("image/png");
				activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
			}
		}
	}
	
	/**
	 * Decodes a PNG data URL onto white, writes it to tmp_edit.png in the external cache, and
	 * opens an image editor for that file with request code 206. Only the PNG prefix is stripped.
	 */
	private class EditImageTask extends AsyncTask<String, Void, File> {
		
		private String fileData;
		
		@Override
		protected File doInBackground(String... args) {
			
			fileData = args[0];
			fileData = fileData.replace("data:image/png;base64,", "");
			fileData = fileData.replace(" ", "+");
			
			Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT)));
			Bitmap idm = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			idm.eraseColor(Color.WHITE);
			Canvas cnv = new Canvas(idm);
			File resultFile = null;
			cnv.drawBitmap(bmp, 0, 0, null);
			bmp.recycle();
			
			File editFile = new File(activity.getExternalCacheDir(), "tmp_edit.png");
			try {
				FileOutputStream out = new FileOutputStream(editFile);
				idm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				resultFile = editFile;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return resultFile;
		}
		
		@Override
		protected void onPostExecute(File result) {
			if(result == null)
				return;
			
			Intent editIntent = new Intent();
			editIntent.setAction(Intent.ACTION_EDIT);
			editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// From Android N on, a FileProvider URI is used, and every activity that matches the
			// edit intent is granted read and write access. The "output" extra points at the same
			// URI, so the editor overwrites tmp_edit.png for the 206 branch to read back.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), result);
				editIntent.setDataAndType(contentUri, "image/*");
				editIntent.putExtra("output", contentUri);
				
				//grant every possible editor access to the image
				for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(editIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
					String packageName = info.activityInfo.packageName;
					activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			} else {
				editIntent.setDataAndType(Uri.fromFile(result), "image/*");
				editIntent.putExtra("output", Uri.fromFile(result));
			}
			
			// With no editor available, shows a toast; on platform "2" the message suggests
			// installing one.
			if(HeliosHelper.isIntentAvailable(activity, editIntent)) {
				activity.startActivityForResult(editIntent, 206);
			} else if(activity.getString(R.string.current_platform).contentEquals("2")) {
				showToast("No Image Editor Found!  Try Installing Google Photos.", null, null);
			} else {
				showToast("No Image Editor Found!", null, null);
			}
		}
	}
	
	/**
	 * Decodes a PNG, JPEG or JPG data URL, flattens it onto black, and sets it as the system
	 * wallpaper in onPostExecute. An IOException from setting it is only printed.
	 */
	private class SetWallpaperTask extends AsyncTask<String, Void, Bitmap> {
		
		private String imgData;
		
		@Override
		protected Bitmap doInBackground(String... args) {
			
			imgData = args[0];
			imgData = imgData.replace("data:image/png;base64,", "");
			imgData = imgData.replace("data:image/jpeg;base64,", "");
			imgData = imgData.replace("data:image/jpg;base64,", "");
			imgData = imgData.replace(" ", "+");

			Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(imgData.getBytes(), Base64.DEFAULT)));
			Bitmap idm = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			
			final Canvas cnv = new Canvas(idm);
			
			idm.eraseColor(Color.BLACK);
			cnv.drawBitmap(bmp, 0,0,null);
			bmp.recycle();
			
			return idm;
		}
		
		@Override
		protected void onPostExecute(final Bitmap result) {
			
			if(result == null)
				return;
			
			WallpaperManager myWallpaperManager 
					= WallpaperManager.getInstance(activity);
			
			try {
				myWallpaperManager.setBitmap(result);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} 
	}
	
	/**
	 * Sends each package change to wacInstallActionHappened as type, label and package. Example:
	 * ACTION_PACKAGE_REMOVED is first set to "unknown", then to "uninstall". PACKAGE_ADDED and
	 * INSTALL_PACKAGE give "install", and anything else "unknown".
	 */
	public class AppChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isAdded = intent.getAction().contentEquals(Intent.ACTION_PACKAGE_ADDED);
			String actionType = "install";
			String addedType = isAdded ? "install" : "unknown";
			
			if(!intent.getAction().contentEquals(Intent.ACTION_INSTALL_PACKAGE))
				actionType = addedType;
			
			if(intent.getAction().contentEquals(Intent.ACTION_PACKAGE_REMOVED))
				actionType = "uninstall";
			
			String changedPackage;
			try {
				// For "package:com.x", the scheme-specific part is "com.x". A missing URI falls
				// back to "unknown".
				changedPackage = intent.getData().getEncodedSchemeSpecificPart();
			} catch(Exception e) {
				e.printStackTrace();
				changedPackage = "unknown";
			}
			
			String appLabel;
			try {
				PackageManager packageManager = activity.getPackageManager();
				// A removed package can no longer be looked up, so its label becomes "unknown".
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(changedPackage, 0);
				appLabel = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
			} catch(Exception e) {
				e.printStackTrace();
				appLabel = "unknown";
			}
			
			final String finalActionType = actionType;
			final String finalAppLabel = appLabel;
			final String finalPackage = changedPackage;
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacInstallActionHappened('"
					+ finalActionType + "','" + WebAppActivity.escapeJsString(finalAppLabel) + "','" + finalPackage + "');"));
		}
	}
	
	/**
	 * Builds a JSON array of launcher activities sorted by display label. Each entry has name,
	 * icon (a URL-encoded PNG data URL), package, fullbleed and regIcon. Names are inserted
	 * unescaped.
	 */
	private class ApplicationBuilder extends AsyncTask<Boolean, String, String> {
		@Override
		protected String doInBackground(Boolean... args) {
			boolean includeFullBleed = args[0];
			boolean includeRegularIcon = args[1];
			
			PackageManager packageManager = activity.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appList = packageManager.queryIntentActivities(mainIntent, 0);
			Collections.sort(appList, new ResolveInfo.DisplayNameComparator(packageManager));
			
			StringBuilder strB = new StringBuilder("[");
			int count = 0;
			for (ResolveInfo info : appList) {
				if(count > 0)
					strB.append(",");
				
				String appName = info.loadLabel(packageManager).toString();
				Drawable icon = info.loadIcon(packageManager);
				String packageName = info.activityInfo.packageName;
				String fullBleed = "false";
				String regIcon;
				
				// Full-bleed output needs Android O and the flag. When includeRegularIcon is also
				// set, the unmodified icon is encoded first as the quoted regIcon value.
				if(includeFullBleed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if(includeRegularIcon) {
						Bitmap regBitmap = WebAppInterface.drawableToBitmap(icon);
						if(regBitmap != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							regBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
							try {
								regIcon = "\"data:image/png;base64," + URLEncoder.encode(encoded, "UTF-8") + "\"";
							} catch(Exception e) {
								if(e.getMessage() != null)
									trackEvent("Android WAC Error", "prepareInstalledApps B", e.getMessage(), false);
								regIcon = null;
							}
						} else {
							regIcon = null;
						}
					} else {
						regIcon = null;
					}
					
					// Adaptive icons are rebuilt as background plus foreground layers without the
					// system mask, and fullbleed is set to true. The encoded icon then comes from
					// this layered drawable.
					if(icon instanceof AdaptiveIconDrawable) {
						Drawable[] layers = {((AdaptiveIconDrawable) icon).getBackground(),
								((AdaptiveIconDrawable) icon).getForeground()};
						icon = new LayerDrawable(layers);
						Bitmap layerBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(layerBitmap);
						icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						icon.draw(canvas);
						fullBleed = "true";
					}
				} else {
					fullBleed = "false";
					regIcon = null;
				}
				
				Bitmap iconBitmap = WebAppInterface.drawableToBitmap(icon);
				String iconData;
				if(iconBitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
					try {
						iconData = "data:image/png;base64," + URLEncoder.encode(encoded, "UTF-8");
					} catch(Exception e) {
						if(e.getMessage() != null)
							trackEvent("Android WAC Error", "prepareInstalledApps", e.getMessage(), false);
						iconData = "";
					}
				} else {
					iconData = "";
				}
				
				// Without an earlier regIcon, uses the main icon when includeRegularIcon is set,
				// or else the quoted string "null" rather than a JSON null.
				if(regIcon == null) {
					if(includeRegularIcon)
						regIcon = "\"" + iconData + "\"";
					else
						regIcon = "\"null\"";
				}
				
				count++;
				strB.append("{ \"name\":\"" + appName + "\", \"icon\":\"" + iconData + "\", \"package\":\"" + packageName
						+ "\", \"fullbleed\": " + fullBleed + ", \"regIcon\": " + regIcon + " }");
			}
			return strB.append("]").toString();
		}
		
		/**
		 * Stores the JSON for the read-once getter and tells the script it is ready.
		 */
		@Override
		protected void onPostExecute(String result) {
			allPackagesResult = result;
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:wacPackagedDataReturnReady();"));
		}
	}
	
	private class StreamHolder {
		private OutputStream os;
		
		public StreamHolder(OutputStream os) {
			this.os = os;
		}
	}
	
	/**
	 * Fetches the account helper if it is still missing and attaches the login listener. It
	 * returns false while the helper is unavailable.
	 */
	@JavascriptInterface
	public boolean isApeAppsLoggedIn() {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return false;
		
		return aaah.getIsAccountLoggedIn();
	}
	
	/**
	 * Without a helper, reports failure with 0 coins at once. Otherwise the balance refresh result
	 * reaches apeCoinCallbackXfer asynchronously.
	 */
	@JavascriptInterface
	public void refreshCoinBalance(final int callbackIndex) {
		
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null) {
			makeScriptApeCoinCallback(callbackIndex, false, 0);
			return;
		}
		
		aaah.refreshCoinBalance((success, coins) -> makeScriptApeCoinCallback(callbackIndex, success, coins));
	}
	
	/**
	 * Always reports false as the second argument to apeCoinCallbackXfer. The purchases string, or
	 * '[]' when missing or blank, is passed as the third argument.
	 */
	@JavascriptInterface
	public void queryCoinPurchases(final int callbackIndex) {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null) {
			activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:apeCoinCallbackXfer(" + callbackIndex + "," + false + ",'[]');"));
			return;
		}
		
		aaah.queryCoinPurchases((String result) -> {

			if(result == null || result.trim().length() == 0)
				activity.runOnUiThread(() -> activity.loadUrlToWebview("javascript:apeCoinCallbackXfer(" + callbackIndex + "," + false + ",'[]');"));
			else
				activity.runOnUiThread(() ->  activity.loadUrlToWebview("javascript:apeCoinCallbackXfer(" + callbackIndex + "," + false + ",'" + result + "');"));
		});
		
	}
	
	@JavascriptInterface
	public void sendApeCoins(final String recipientId, final int callbackIndex) {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null) {
			makeScriptApeCoinCallback(callbackIndex, false, 0);
			return;
		}
		
		aaah.sendApeCoins(recipientId, (success, coins) ->  makeScriptApeCoinCallback(callbackIndex, success, coins));
		
	}
	
	@JavascriptInterface
	public void spendApeCoins(final int amount, final String nativePurpose, final int callbackIndex) {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null) {
			makeScriptApeCoinCallback(callbackIndex, false, 0);
			return;
		}
		
		aaah.spendApeCoins(amount, nativePurpose, (success, coins) -> makeScriptApeCoinCallback(callbackIndex, success, coins));
	}
	
	/**
	 * Sends apeCoinCallbackXfer(index, true/false, coins). Example: index 3, failure, 0 coins
	 * becomes apeCoinCallbackXfer(3,false,0).
	 */
	private void makeScriptApeCoinCallback(final int callbackIndex, boolean success, final int coins) {
		String isSuccess = "true";
		if(!success)
			isSuccess = "false";

		final String isSuccessXfer = isSuccess;
		activity.runOnUiThread(() ->activity.loadUrlToWebview("javascript:apeCoinCallbackXfer(" + callbackIndex + "," + isSuccessXfer + "," + coins + ");"));
	}
	
	@JavascriptInterface
	public int getApeCoinBalance() {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return 0;
		
		return aaah.getApeCoinBalance();
	}
	
	@JavascriptInterface
	public String getApeAppsProfile() {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return null;
		
		return aaah.getProfileDataJson();
	}
	
	@JavascriptInterface
	public String getApeAppsCreds() {
		if(aaah == null) {
			aaah = this.activity.getAccountHelper();
			setApeAccountListener();
		}
		
		if(aaah == null)
			return null;
		
		return aaah.getLoginCredentialsDataJson();
	}
	
}
