/*
 * Hosts a full-screen WebView that runs a bundled HTML5 page or a configured server URL, and
 * connects it to native helpers for ads, purchases, scores, analytics, audio focus, pickers and
 * controller input. onCreate reads launch data and the device class, builds the helpers and copies
 * any saved init folder. finishInit then wires the WebView, ad helpers and result launchers, and
 * loads the app URL 100 ms later. Native code reaches the page by loading javascript: URLs through
 * loadUrlToWebview, and the page calls back through the WebAppInterface registered as "Android".
 * Gamepad and remote keys become gamepadDown/gamepadUp calls, driven by device lists rebuilt on
 * every resume and by per-device flags in joystickMap.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.ApeMarketStatLogger;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.ConsentHelper;
import com.bravimex.apps.library.ExtToMime;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LaunchFileHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

public class WebAppActivity extends AppCompatActivity {

    /**
     * Request codes handled by onRequestPermissionsResult; any other code is forwarded to the
     * WebAppInterface and the promotion helper.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 142;
    public static final int PERMISSION_REQUEST_WEBMICROPHONE = 143;

    /**
     * Ad unit ids loaded from string resources in finishInit and passed to the interstitial and
     * banner helpers in gooseUpAdvertising.
     */
    private String admobPopup;
    private String admob;
    private String admobApp;

    private RelativeLayout adContainer;

    public String currentThemeColor = "#333333";

    /**
     * Helper references stay null until built, and some are built only under conditions. aahs
     * exists only when a scores id is configured, and ih and bah only for non-premium users.
     * Callers therefore null-check them.
     */
    private ApeAppsHighScores aahs = null;
    private ApeMarketStatLogger amsl = null;
    private ApeAppsAccountHelper aaah = null;
    private ApeAppsPromotion aap = null;
    private AnalyticsHelper ah = null;
    private BannerAdHelper bah = null;
    private InterstitialHelper ih = null;
    private WebAppInterface wAI = null;
    private PremiumHelper ph = null;

    /**
     * The WebView is replaced after a renderer crash and set to null during teardown, so every use
     * goes through null checks such as the one in loadUrlToWebview.
     */
    private CustomWebView wvMain = null;
    private ConsentHelper consentHelper = null;
    private File appFolder;
    /**
     * Holds the file the activity was launched with, unless it is a license key file. It is handed
     * to WebAppInterface when the WebView is built and reset by clearLaunchFile.
     */
    private Uri launchUri;
    private String appUrl;
    /**
     * Theme colour read from the "app_theme" preference, defaulting to "#000000", on every
     * doWindowThemeInit call. A darkened copy is used to blend banner ads.
     */
    private String appTheme;
    private AudioManager am;
    /**
     * Callback stored by onShowFileChooser and answered by the fileChooserLauncher result, with
     * either the chosen URI or null.
     */
    private ValueCallback<Uri[]> webFilePathCallback;

    private ActivityResultLauncher<Intent> songPickerResult = null;
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * Web permission requests held open while the Android permission dialog is shown.
     * onRequestPermissionsResult grants or denies them once the user answers.
     */
    private PermissionRequest tmpWebCamAskRequest;
    private PermissionRequest tmpWebMicAskRequest;

    private String platform;
    private String id;
    /**
     * Set by setFrameScriptDidLoad. Together with appIsRunning it decides whether onResume
     * notifies the page.
     */
    private boolean frameScriptDidLoad = false;
    /**
     * Stays true until the first clearSplash, so the rate, update and nag prompts and the first
     * banner request run only once per activity instance.
     */
    private boolean initialClear = true;
    /**
     * Set in gooseUpAdvertising on platform "2" and passed to BannerAdHelper.
     */
    private boolean kidGloves = false;
    private boolean didResume = false;
    private boolean noAdsOnGplay = false;
    /**
     * Read from the i_fgm boolean resource. When true, getIsPremium returns true before any
     * purchase check.
     */
    private boolean fullRel = false;
    private boolean isTvDevice = false;
    private boolean hasAudioFocus = false;
    private boolean launchedWithLicenseKey = false;
    private boolean didRecoverFromCrash = false;
    private boolean appIsRunning = false;
    /**
     * Screen density in dpi. The 240 default is replaced in onCreate by the display's densityDpi,
     * and dpToPx divides by it.
     */
    private float currentDPI = 240;

    /**
     * Launch parameter for the page. It stays "0" unless the intent carries a protocol URI or a
     * shortcut extra.
     */
    private String externalParameter = "0";

    /**
     * Axis threshold for turning analog input into press and release events. A stick at -0.6
     * counts as pressed, and one at exactly -0.45 does not.
     */
    private final static float JOYSTICK_SENSITIVITY = 0.45f;
    /**
     * Controller and remote device ids, plus per-controller direction flags. All three are
     * replaced by setGamepadId on every resume.
     */
    private TreeMap<Integer, JoystickStates> joystickMap;
    private ArrayList<Integer> gameControllers;
    private ArrayList<Integer> gameRemotes;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Marks the activity as resumed from creation onward; onPause clears the flag and onResume
        // sets it again.
        didResume = true;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // TV mode is decided once here and drives the size class, theme, banners and prompts
        // below.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvDevice = true;
        }

        // Preferences are read and the window theme is applied before super.onCreate, so the theme
        // is in place before the window and layout are created.
        SharedPreferences sh = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        doWindowThemeInit(sh);
        super.onCreate(savedInstanceState);

        // A launch file with extension "amk" is treated as a license key and handled later, once
        // PremiumHelper exists. Any other file becomes launchUri.
        LaunchFileHelper.FileInformationHolder fih = LaunchFileHelper.getFileFromIntent(this, getIntent());
        if (fih.hasFile) {
            if (fih.ext.contentEquals("amk")) {
                launchedWithLicenseKey = true;
            } else {
                launchUri = fih.incomingUri;
            }
        }

        if (fih.hasProtocol) {
            externalParameter = fih.uri;
            if (fih.fullUri.trim().length() > externalParameter.trim().length()) {
                externalParameter = fih.fullUri.trim();
            }
        }

        // Checked after the protocol data, so a shortcut extra overrides any protocol parameter.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("wac_shortcut_intent")) {
                externalParameter = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }

        WebAppApplication wA = (WebAppApplication) getApplication();
        aap = wA.getApeAppsPromotion();
        ah = wA.getAnalyticsHelper();

        // isTvDevice is already set at this point, which getIsTvDevice and getThemeDark both
        // depend on.
        aaah = new ApeAppsAccountHelper(this, aap.getAppName(), aap.getApeMarketId(), aap.getApeAppsApiKey(), getIsTvDevice(), getThemeDark());

        DisplayMetrics dMetrics = getResources().getDisplayMetrics();
        currentDPI = dMetrics.densityDpi;

        // Size class reported with launch stats. Platform "3" TVs get a separate TV label. Non-TV
        // devices are "tablet" when the width is at least 600 dp: 1200 px at density 2.0 gives 600
        // dp, "tablet", while 1080 px at density 3.0 gives 360 dp, "phone".
        String sizeClass = null;

        if (isTvDevice) {
            sizeClass = "tv";
            if (aap.getPlatform().contentEquals("3")) {
                sizeClass = "firetv";
            }
        } else {
            sizeClass = "phone";
            if (dMetrics.widthPixels / dMetrics.density >= 600) {
                sizeClass = "tablet";
            }
        }

        amsl = new ApeMarketStatLogger(this, getString(R.string.ape_market_id), aap.getPlatform(), isTvDevice, sizeClass);

        // Install, stat and screen tracking run only when run_from_server is "0", meaning the
        // bundled asset page is used.
        if (getString(R.string.run_from_server).contentEquals("0")) {
            ah.trackInstall(aap.getMarketName());
            amsl.logStat(aap.getAppVersion());
            if (isTvDevice) {
                ah.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (aap.getPlatform().contentEquals("3")) {
                    ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                } else {
                    ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
                }
            } else {
                ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
            }

            if (!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
                ah.trackCustomScreen(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }
        }

        // The layout must be set here, because finishInit and gooseUpWebView look up ad_container,
        // wvHolder and base_layout_view in it.
        setContentView(R.layout.new_layout);

        if (getResources().getBoolean(R.bool.keep_screen_on)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // platform and id must be set before gooseUpPremiumHelper, which passes platform to
        // PremiumHelper. finishInit assigns the same values again.
        fullRel = getResources().getBoolean(R.bool.i_fgm);
        platform = aap.getPlatform();
        id = getString(R.string.ape_market_id);

        // PremiumHelper has to exist before the license key is handled below and before
        // gooseUpWebView passes ph to WebAppInterface.
        gooseUpPremiumHelper();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The flag is cleared before the key file is passed to PremiumHelper together with the
        // market id and app name.
        if (launchedWithLicenseKey) {
            launchedWithLicenseKey = false;
            ph.handleLicenseKeyFile(fih.file, id, getString(R.string.app_name));
        }

        // This local path shadows the appFolder field, which is set from it in finishInit.
        String appFolder = getFilesDir().getAbsolutePath();

        // Copies the previous data folder into the current files directory, once. It runs when the
        // has_init_folder flag is set and the stored path differs from the current one. Top-level
        // entries named "cache" and "audio" are skipped. Any entry that copyFile cannot copy is
        // printed and skipped.
        boolean hasInitFolder = sh.getBoolean("has_init_folder", false);
        String initFolderPath = sh.getString("init_folder_path", "0");

        if (hasInitFolder) {
            if (!initFolderPath.contentEquals(appFolder)) {
                File initFolder = new File(initFolderPath);
                File[] files = initFolder.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File fl = files[i];

                        String name = fl.getName();
                        if (!name.contentEquals("cache") && !name.contentEquals("audio")) {
                            File dstPath = new File(appFolder + "/" + fl.getName());

                            try {
                                copyFile(fl, dstPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The flag is cleared even when the paths matched, so the copy is attempted only once
            // for each time the flag is set.
            SharedPreferences.Editor edit = sh.edit();
            edit.putBoolean("has_init_folder", false);
            edit.apply();
        }

        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why both result launchers are registered during onCreate.
        setupImportExportHandlers();
        finishInit(appFolder, appTheme);
    }

    /**
     * Registers the document-picker launcher used by onShowFileChooser. On RESULT_OK it opens the
     * chosen content and reads it to the end, then returns the URI to the page. If opening or
     * reading throws, or the user cancels, the stored callback receives null, so every chooser
     * request gets exactly one answer.
     */
    private void setupImportExportHandlers() {
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {

                            Intent data = result.getData();
                            try {
                                Uri returnUri = data.getData();
                                InputStream iStream = getContentResolver().openInputStream(returnUri);
                                BufferedReader r = new BufferedReader(new InputStreamReader(iStream));
                                String line;
                                while ((line = r.readLine()) != null) {
                                }
                                r.close();

                                webFilePathCallback.onReceiveValue(new Uri[]{returnUri});

                            } catch (Exception e) {
                                e.printStackTrace();
                                webFilePathCallback.onReceiveValue(null);
                            }
                        } else {
                            webFilePathCallback.onReceiveValue(null);
                        }
                    }
                });
    }

    /**
     * Copies src to dst in 1 KiB chunks and overwrites dst. Both streams are closed by
     * try-with-resources even when a read or write throws. The loop ends when read returns -1 at
     * end of file.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public ApeAppsHighScores getAahs() {
        return aahs;
    }

    /**
     * A granted camera permission completes a pending web camera request with the resources it
     * asked for. If no web request is pending, the request came from the image picker path, so the
     * picker is launched again. A denial rejects the pending web request. When grantResults is
     * empty, as on a cancelled dialog, nothing is granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (tmpWebCamAskRequest != null) {
                        tmpWebCamAskRequest.grant(tmpWebCamAskRequest.getResources());
                        tmpWebCamAskRequest = null;
                    } else {
                        if (wAI != null) {
                            wAI.launchImagePicker();
                        }
                    }
                } else if (grantResults.length > 0 && tmpWebCamAskRequest != null) {
                    tmpWebCamAskRequest.deny();
                    tmpWebCamAskRequest = null;
                }
            }
            break;
            // Same flow as the camera case, for the microphone request that onPermissionRequest
            // started.
            case PERMISSION_REQUEST_WEBMICROPHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (tmpWebMicAskRequest != null) {
                        tmpWebMicAskRequest.grant(tmpWebMicAskRequest.getResources());
                    }
                } else if (grantResults.length > 0 && tmpWebMicAskRequest != null) {
                    tmpWebMicAskRequest.deny();
                }
            }
            break;
            default:
                if (wAI != null) {
                    wAI.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                if (aap != null) {
                    aap.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /**
     * Builds PremiumHelper from the billing ids in string resources and attaches the upgrade and
     * coin listeners. Coin SKUs are registered for both stores with their coin counts. ph.onCreate
     * runs last, after the listeners and SKUs are in place.
     */
    private void gooseUpPremiumHelper() {
        String payPalID = getString(R.string.paypal_id);
        String gplaySubId = getString(R.string.gplay_sub_id);
        String gplayPremiumSku = getString(R.string.gplay_premium_sku);
        String amazonPremiumSku = getString(R.string.amazon_premium_sku);

        ph = new PremiumHelper(this, platform, payPalID, gplaySubId, gplayPremiumSku, amazonPremiumSku, aap.getApeMarketId(), aap.getAppName());
        ph.setOnPremiumUpgradedListener(new PremiumHelper.OnPremiumUpgradedListener() {
            @Override
            public void onPremiumUpgraded(String orderId) {
                completePremiumUpgrade(orderId);
            }
        });
        ph.setOnApeCoinsPurchasedListener(new PremiumHelper.OnApeCoinsPurchasedListener() {
            @Override
            public void onApeCoinsPurchased(int coinAmount) {

                // WebView calls must run on the UI thread, and the purchase listener may be called
                // from elsewhere. A 500-coin purchase becomes
                // "javascript:onApeCoinsPurchased(500)".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrlToWebview("javascript:onApeCoinsPurchased(" + coinAmount + ")");
                    }
                });
            }
        });

        ph.addGplayApecoinSku(getString(R.string.gplay_ape_coin_100_sku), 100);
        ph.addGplayApecoinSku(getString(R.string.gplay_ape_coin_500_sku), 500);
        ph.addGplayApecoinSku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
        ph.addGplayApecoinSku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
        ph.addGplayApecoinSku(getString(R.string.gplay_ape_coin_5000_sku), 5000);

        ph.addAmazonApecoinSku(getString(R.string.amazon_ape_coin_100_sku), 100);
        ph.addAmazonApecoinSku(getString(R.string.amazon_ape_coin_500_sku), 500);
        ph.addAmazonApecoinSku(getString(R.string.amazon_ape_coin_1000_sku), 1000);
        ph.addAmazonApecoinSku(getString(R.string.amazon_ape_coin_2000_sku), 2000);
        ph.addAmazonApecoinSku(getString(R.string.amazon_ape_coin_5000_sku), 5000);

        ph.onCreate();
    }

    /**
     * Runs at the end of onCreate, after the layout and PremiumHelper exist. It builds the
     * optional scores helper, the WebView, the ad helpers and the result listeners, then posts the
     * first page load.
     */
    private void finishInit(String appFolder, String theme) {
        platform = aap.getPlatform();
        id = getString(R.string.ape_market_id);
        admobApp = getString(R.string.admob_app);
        admob = getString(R.string.admob_id);
        admobPopup = getString(R.string.admob_interstitial);

        // A scores id of "0" means no scores helper. The submit and view methods then do nothing,
        // because they check aahs for null.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
            aahs = new ApeAppsHighScores(this, aap.getPlatform(), aap.getAppVersion(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), getIsTvDevice());
            aahs.setPlayGamesListener(playStatusListener);

            if (aaah != null) {
                if (aaah.getIsAccountLoggedIn()) {
                    aahs.setLoginCreds(aaah.getSidA(), aaah.getSidB(), aaah.getSidC(), aap.getApeMarketId());
                }
            }
        }

        this.appFolder = new File(appFolder);
        noAdsOnGplay = getResources().getBoolean(R.bool.gplay_no_ads_period);
        // Picks the upper or lower container from the layout. That view is used by every banner
        // show and remove call.
        if (getResources().getBoolean(R.bool.banner_ad_on_top)) {
            adContainer = findViewById(R.id.ad_container_upper);
        } else {
            adContainer = findViewById(R.id.ad_container);
        }

        if (getAllowTransparency()) {
            ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);
            baseLayout.setFitsSystemWindows(true);
            baseLayout.setClipToPadding(false);
        }

        // Finish setup
        gooseUpWebView();

        // The bundled asset page is the default. A run_from_server value other than "0" replaces
        // it with that server URL.
        appUrl = "file:///android_asset/html5/index.html";

        if (!getString(R.string.run_from_server).contentEquals("0")) {
            appUrl = getString(R.string.run_from_server);
        }

        // Orientation is locked to the current one only for non-premium users with banners enabled
        // (disable_banners equal to "N"). Premium users or a disable_banners value such as "Y"
        // keep free rotation.
        if (getIsPremium() || !getString(R.string.disable_banners).contentEquals("N")) {

        } else {
            lockOrientation();
        }

        // ConsentHelper must exist before gooseUpAdvertising, which passes it to BannerAdHelper.
        consentHelper = new ConsentHelper(this);
        gooseUpAdvertising();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        gooseUpResultListeners();

        // The first load is posted 100 ms later on the main thread, so it runs after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview(appUrl);
            }
        }, 100);
    }

    public void setFrameScriptDidLoad() {
        frameScriptDidLoad = true;
    }

    /**
     * Creates the WebView inside wvHolder, attaches the JavaScript bridge and the clients, and
     * sets the page settings. It runs once from finishInit and again after a renderer crash.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void gooseUpWebView() {
        // The ad container list is handed to WebAppInterface. adContainer is already assigned
        // because finishInit looks it up before calling this method.
        ArrayList<View> advs = new ArrayList<View>();
        advs.add(adContainer);


        FrameLayout flHolder = findViewById(R.id.wvHolder);
        wvMain = new CustomWebView(WebAppActivity.this);
        flHolder.addView(wvMain);

        if (getAllowTransparency()) {
            wvMain.setBackgroundColor(Color.TRANSPARENT);
            wvMain.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // On the first call ih and bah are still null, because gooseUpAdvertising runs afterwards
        // and then calls setAdHelpers. After a crash rebuild they are passed directly.
        wAI = new WebAppInterface(this, advs, appFolder, launchUri, ih, ph, bah);
        // The page reaches native methods as window.Android. onPageFinished also relies on this
        // name for Android.printCalled.
        wvMain.addJavascriptInterface(wAI, "Android");
        wvMain.setWebViewClient(new MyWebViewClient());
        wvMain.setWebChromeClient(new MyWebChromeClient());
        wvMain.setHapticFeedbackEnabled(false);
        wvMain.setFocusable(true);

        WebSettings webSettings = wvMain.getSettings();
        // JavaScript, DOM storage, database and file access are enabled for the page. Media
        // autoplay does not wait for a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // In server mode, cached responses are used when present and the network otherwise.
        if (!getString(R.string.run_from_server).contentEquals("0")) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        wvMain.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    public AnalyticsHelper getAh() {
        return ah;
    }

    public boolean getKidGloves() {
        return kidGloves;
    }

    /**
     * Premium users get no ad helpers, so ih and bah stay null and every caller null-checks them.
     * On platform "2", the kid_glove_advertising resource or the no-ads period turns on kidGloves
     * and forces noAdsOnGplay to true. On any other platform noAdsOnGplay is false.
     */
    private void gooseUpAdvertising() {
        if (getIsPremium()) return;

        boolean amazonBundled = false;
        if (aap.getPlatform().contentEquals("2")) {
            noAdsOnGplay = getResources().getBoolean(R.bool.gplay_no_ads_period);

            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsOnGplay) {
                kidGloves = true;
                noAdsOnGplay = true;
            }

            if (getResources().getBoolean(R.bool.admob_gplay_only)) {
                amazonBundled = true;
            }
        } else {
            noAdsOnGplay = false;
        }

        String pubName = null;
        if (aap.getPlatform().contentEquals("3")) {
            if (amazonBundled) {
                admobPopup = "0";
                admob = "0";
            }
        }

        // ih.onCreate must follow construction before any interstitial use.
        ih = new InterstitialHelper(this, aap.getPlatform(), admobPopup, pubName, aap.getApeMarketId());
        ih.onCreate();

        bah = new BannerAdHelper(this, aap.getPlatform(), aap.getApeMarketId(), admobApp, admob, kidGloves, consentHelper);
        bah.setAnalyticsHelper(ah);
        // A Facebook placement id of "0" means none is configured.
        String fbBannerId = getString(R.string.facebook_banner_placement_new);
        if (fbBannerId != null) {
            if (!fbBannerId.contentEquals("0")) {
                bah.setFacebookId(fbBannerId);
            }
        }

        // WebAppInterface was built with null ad helpers, so the real ones are handed over here.
        wAI.setAdHelpers(bah, ih);
    }

    /**
     * Removes banners when any blocking condition holds: premium, banners disabled, the no-ads
     * flag, or running from a server. Otherwise it shows them. For example, a free user on the
     * bundled page with disable_banners "N" gets banners.
     */
    public void showBannerAds() {
        if (getIsPremium() || !getString(R.string.disable_banners).contentEquals("N") || noAdsOnGplay || !getString(R.string.run_from_server).contentEquals("0")) {
            doRemoveBannerAd();
        } else {
            doShowBannerAd();
        }
    }

    /**
     * TVs never show banners. Elsewhere the banner is blended with a darkened copy of appTheme and
     * the container is made visible.
     */
    public void doShowBannerAd() {
        if (!isTvDevice) {
            Log.d("BAH", "DO SHOW BANNERS!");
            bah.showBannerAndBlend(adContainer, ThemeSetter.darkenColor(appTheme));
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    public void doRemoveBannerAd() {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Checks in order: the i_fgm resource, demo_mode equal to "Y", a PremiumHelper purchase, then
     * the account helper. The account helper's answer is returned as is, so false comes only after
     * every source says no.
     */
    public boolean getIsPremium() {
        if (fullRel) {
            return true;
        } else if (getString(R.string.demo_mode).contentEquals("Y")) {
            return true;
        }

        if (ph != null) if (ph.getIsPremium()) return true;
        if (aaah != null) return aaah.getIsAccountPremium();

        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public WebAppInterface getwAI() {
        return wAI;
    }

    /**
     * Results go to WebAppInterface, to the scores helper for code 114, and always to
     * PremiumHelper. super is called last so results still reach the ActivityResultRegistry
     * launchers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (wAI != null) {
            wAI.onActivityResult(requestCode, resultCode, intent);
        }

        if (requestCode == 114) {
            if (aahs != null) aahs.activityResult(requestCode, resultCode, intent);
        }
        ph.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Rebuilds the controller lists, which also resets every held-direction flag. Helpers and the
     * WebView are then resumed; the WebView is skipped on platform "3", and timers resume only
     * when pause_timers_on_pause is set. The page's onResume is called only after it is running
     * and the frame script has loaded. The theme is reapplied from freshly read preferences.
     */
    @Override
    public void onResume() {
        didResume = true;
        super.onResume();
        setGamepadId();

        if (bah != null) bah.onResume();
        if (ih != null) ih.onResume();
        if (ph != null) ph.onResume();
        if (wAI != null) wAI.onResume();
        if (aap != null) {
            if (!aap.getPlatform().contentEquals("3")) {
                if (wvMain != null) {
                    Log.d("WebAppCore", "resume webview");
                    wvMain.onResume();
                    if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
                        wvMain.resumeTimers();
                    }
                }
            }
        }

        if (appIsRunning) {
            if (frameScriptDidLoad) {
                loadUrlToWebview("javascript:onResume()");
            }
        }
        doWindowThemeInit(null);
    }

    public void setAppIsRunning(boolean appIsRunning) {
        this.appIsRunning = appIsRunning;
    }

    /**
     * The page hears onPause and audio focus is released before the activity's own pause.
     */
    @Override
    public void onPause() {
        didResume = false;
        if (bah != null) bah.onPause();
        if (ih != null) ih.onPause();
        loadUrlToWebview("javascript:onPause()");
        loseAudioFocus();

        if (wAI != null) wAI.onPause();

        super.onPause();

        if (aap != null) {
            if (!aap.getPlatform().contentEquals("3")) {
                if (wvMain != null) {
                    getResources().getBoolean(R.bool.pause_timers_on_pause);
                }
            }
        }
    }

    /**
     * Login credentials are pushed to the scores helper on each start, so a login made elsewhere
     * is picked up.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (wAI != null) wAI.onStart();
        if (aahs != null) {
            aahs.onStart();
            if (aaah != null) {
                if (aaah.getIsAccountLoggedIn()) {
                    aahs.setLoginCreds(aaah.getSidA(), aaah.getSidB(), aaah.getSidC(), aap.getApeMarketId());
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (wAI != null) wAI.onStop();
        if (aahs != null) aahs.onStop();
        super.onStop();
    }

    /**
     * Detaches the WebView, blanks it, removes the bridge, stops, clears, pauses and destroys it,
     * then exits the process with System.exit(0). The exit happens only when a WebView still
     * exists at that moment.
     */
    private void doWebviewDestruction() {
        if (wvMain != null) {
            FrameLayout flHolder = findViewById(R.id.wvHolder);
            if (flHolder != null) {

                if (wAI != null) {
                    wAI = null;
                }

                flHolder.removeView(wvMain);
                wvMain.loadUrl("about:blank");
                wvMain.removeAllViews();
                wvMain.removeJavascriptInterface("Android");
                wvMain.stopLoading();
                wvMain.clearHistory();
                wvMain.clearCache(true);
                wvMain.onPause();
                wvMain.destroyDrawingCache();
                wvMain.pauseTimers();
                wvMain.destroy();
                wvMain = null;
                flHolder.removeAllViews();
            }

            System.exit(0);
        }
    }

    /**
     * Helpers are destroyed at once, but WebView teardown and the process exit are posted 400 ms
     * later on the main thread.
     */
    @Override
    public void onDestroy() {

        if (wAI != null) wAI.onDestroy();
        if (bah != null) bah.onDestroy();
        if (ph != null) ph.onDestroy();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doWebviewDestruction();
            }
        }, 400);

        super.onDestroy();
    }

    public boolean getDidResume() {
        return didResume;
    }

    /**
     * Scales a BitmapDrawable to a square of 24 dp. At 480 dpi that is 72 px. Any other Drawable
     * type fails the cast.
     */
    private Drawable resize(Drawable image) {
        int width = 24; // Desired width
        int height = 24; // Desired height


        int appSize = dpToPx(24);
        if (appSize > 0) {
            width = appSize;
            height = appSize;
        }

        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * density = dpi / 160. At 240 dpi, 24 dp becomes round(24 × 1.5) = 36 px.
     */
    public int dpToPx(int dp) {
        float density = currentDPI / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }


    /**
     * Move events from registered controllers are consumed or passed on according to
     * joystickMoved. All other events get the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
            for (int gc : gameControllers) {
                if (gc == event.getDeviceId()) return joystickMoved(event, gc);
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back never reaches the WebView. Each ACTION_DOWN, including auto-repeats, calls the
        // page's interfaceBackPress, and ACTION_UP is swallowed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            loadUrlToWebview("javascript:interfaceBackPress()");
            return true;
        }

        // Controllers are checked before remotes, so a device in both lists is handled as a
        // controller first.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            for (int gc : gameControllers) {
                if (gc == event.getDeviceId()) {
                    if (gamepadDown(event.getKeyCode(), gc)) return true;
                }
            }

            boolean foundRemote = false;
            for (int rc : gameRemotes) {
                if (rc == event.getDeviceId()) {
                    foundRemote = true;
                    if (remoteDown(event.getKeyCode(), rc)) return true;
                }
            }

            // A D-pad keyboard key from a device not yet in the remote list triggers a rescan of
            // input devices.
            if (event.getSource() == (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)) {
                if (!foundRemote) setGamepadId();
            }

            // Menu toggles the page toolbar when use_toolbar is "1" and otherwise calls
            // onMenuPress.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (getString(R.string.use_toolbar).contentEquals("1")) {
                    loadUrlToWebview("javascript:toggleToolbar()");
                } else {
                    loadUrlToWebview("javascript:onMenuPress()");
                }

                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            for (int gc : gameControllers) {
                if (gc == event.getDeviceId()) {
                    if (gamepadUp(event.getKeyCode(), gc)) return true;
                }
            }

            for (int rc : gameRemotes) {
                if (rc == event.getDeviceId()) {
                    if (remoteUp(event.getKeyCode(), rc)) return true;
                }
            }
        }

        // Keys that no mapping consumed refocus the page's appFrame iframe and then get the
        // default dispatch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview("javascript:appFrame.contentWindow.focus()");
            }
        });
        return super.dispatchKeyEvent(event);
    }

    public WebView getMainWebview() {
        return wvMain;
    }

    public boolean getDidRecoverFromCrash() {
        return didRecoverFromCrash;
    }

    /**
     * Device classification: a device whose sources include both gamepad and joystick becomes a
     * controller with fresh direction flags. A device with D-pad and keyboard sources and a
     * non-alphabetic keyboard becomes a remote. One device can land in both lists.
     */
    private void setGamepadId() {
        gameControllers = new ArrayList<Integer>();
        gameRemotes = new ArrayList<Integer>();
        joystickMap = new TreeMap<Integer, JoystickStates>();

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice dev = InputDevice.getDevice(id);
            int sources = dev.getSources();

            boolean isGamepad = ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);
            boolean isJoystick = ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);

            if (isGamepad && isJoystick) {
                gameControllers.add(id);
                joystickMap.put(id, new JoystickStates());
            }

            boolean isRemote = ((sources & (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)) == (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD));
            boolean isKeyboardDevice = (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

            if (isRemote && isKeyboardDevice) {
                gameRemotes.add(id);
            }
        }
    }

    /**
     * Sends a key press to the page with the device id as the player id, for example
     * "javascript:gamepadDown('a','5')" for device 5. It is posted to the UI thread.
     */
    private void sendGamepadDown(final String key, final String playerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview("javascript:gamepadDown('" + key + "','" + playerId + "')");
            }
        });
    }

    private void sendGamepadUp(final String key, final String playerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview("javascript:gamepadUp('" + key + "','" + playerId + "')");
            }
        });
    }

    /**
     * Turns analog axes into edge events. Crossing the threshold sets a flag and sends one down
     * event, and returning inside the dead zone clears it and sends one up event. The method
     * returns after the first change it finds, so one move event reports at most one transition;
     * the rest are caught by later events. Example: AXIS_X at -0.6 sends "left" down, and a later
     * -0.2 sends "left" up.
     */
    private boolean joystickMoved(MotionEvent event, int deviceId) {
        if (joystickMap == null) return false;
        for (int id : gameControllers) {
            if (id == event.getDeviceId()) {
                // Left joystick
                if (event.getAxisValue(MotionEvent.AXIS_X) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).leftLeft) {
                        joystickMap.get(id).leftLeft = true;
                        sendGamepadDown("left", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).leftLeft) {
                    joystickMap.get(id).leftLeft = false;
                    sendGamepadUp("left", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_X) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).leftRight) {
                        joystickMap.get(id).leftRight = true;
                        sendGamepadDown("right", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).leftRight) {
                    joystickMap.get(id).leftRight = false;
                    sendGamepadUp("right", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).leftUp) {
                        joystickMap.get(id).leftUp = true;
                        sendGamepadDown("up", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).leftUp) {
                    joystickMap.get(id).leftUp = false;
                    sendGamepadUp("up", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).leftDown) {
                        joystickMap.get(id).leftDown = true;
                        sendGamepadDown("down", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).leftDown) {
                    joystickMap.get(id).leftDown = false;
                    sendGamepadUp("down", Integer.toString(id));
                    return true;
                }

                // Right joystick
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).rightLeft) {
                        joystickMap.get(id).rightLeft = true;
                        sendGamepadDown("rleft", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).rightLeft) {
                    joystickMap.get(id).rightLeft = false;
                    sendGamepadUp("rleft", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).rightRight) {
                        joystickMap.get(id).rightRight = true;
                        sendGamepadDown("rright", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).rightRight) {
                    joystickMap.get(id).rightRight = false;
                    sendGamepadUp("rright", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).rightUp) {
                        joystickMap.get(id).rightUp = true;
                        sendGamepadDown("rup", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).rightUp) {
                    joystickMap.get(id).rightUp = false;
                    sendGamepadUp("rup", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).rightDown) {
                        joystickMap.get(id).rightDown = true;
                        sendGamepadDown("rdown", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).rightDown) {
                    joystickMap.get(id).rightDown = false;
                    sendGamepadUp("rdown", Integer.toString(id));
                    return true;
                }

                // Either trigger axis family can fire "lt". "rt" likewise accepts the right
                // trigger, throttle or gas axes.
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_BRAKE) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).leftTrigger) {
                        joystickMap.get(id).leftTrigger = true;
                        sendGamepadDown("lt", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).leftTrigger) {
                    joystickMap.get(id).leftTrigger = false;
                    sendGamepadUp("lt", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_THROTTLE) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_GAS) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(id).rightTrigger) {
                        joystickMap.get(id).rightTrigger = true;
                        sendGamepadDown("rt", Integer.toString(id));
                        return true;
                    }
                } else if (joystickMap.get(id).rightTrigger) {
                    joystickMap.get(id).rightTrigger = false;
                    sendGamepadUp("rt", Integer.toString(id));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The D-pad shares flags with the left stick, so pressing a direction that the stick already
     * holds sends nothing new but is still consumed. Face, shoulder, stick and menu buttons keep
     * no state and send on every ACTION_DOWN. Unmapped keys return false so dispatchKeyEvent keeps
     * trying.
     */
    private boolean gamepadDown(int keyCode, int deviceId) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!joystickMap.get(deviceId).leftUp) {
                    sendGamepadDown("up", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftUp = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!joystickMap.get(deviceId).leftDown) {
                    sendGamepadDown("down", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftDown = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!joystickMap.get(deviceId).leftLeft) {
                    sendGamepadDown("left", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftLeft = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!joystickMap.get(deviceId).leftRight) {
                    sendGamepadDown("right", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftRight = true;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadDown("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadDown("b", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadDown("x", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadDown("y", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadDown("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadDown("rb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadDown("ls", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadDown("rs", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadDown("select", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadDown("start", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Mirrors gamepadDown. A D-pad up event is sent only if the shared flag was set, so a release
     * after the stick already sent "up" is not sent twice.
     */
    private boolean gamepadUp(int keyCode, int deviceId) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (joystickMap.get(deviceId).leftUp) {
                    sendGamepadUp("up", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftUp = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (joystickMap.get(deviceId).leftDown) {
                    sendGamepadUp("down", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (joystickMap.get(deviceId).leftLeft) {
                    sendGamepadUp("left", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftLeft = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (joystickMap.get(deviceId).leftRight) {
                    sendGamepadUp("right", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftRight = false;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadUp("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadUp("b", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadUp("x", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadUp("y", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadUp("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadUp("rb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadUp("ls", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadUp("rs", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadUp("select", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadUp("start", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Remotes keep no state. Arrows map to directions, center to "a", play/pause to "start", and
     * rewind and fast-forward to "lb" and "rb". Other keys return false.
     */
    private boolean remoteDown(int keyCode, int deviceId) {
        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadDown("up", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadDown("down", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadDown("left", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadDown("right", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadDown("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadDown("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadDown("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadDown("rb", Integer.toString(deviceId));
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

    private boolean remoteUp(int keyCode, int deviceId) {
        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadUp("up", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadUp("down", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadUp("left", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadUp("right", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadUp("a", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadUp("start", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadUp("lb", Integer.toString(deviceId));
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadUp("rb", Integer.toString(deviceId));
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * Runs from the PremiumHelper upgrade listener. The sale is logged only when both loggers
     * exist, and premium_price must parse as a number or Double.parseDouble throws.
     */
    private void completePremiumUpgrade(String orderId) {
        Toast.makeText(WebAppActivity.this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        clearOutAdContainer();

        if (amsl != null) {
            if (ah != null) {
                amsl.logSale(getString(R.string.premium_price));
                ah.trackProductTransaction(getString(R.string.app_name) + " Premium Upgrade", orderId, Double.parseDouble(getString(R.string.premium_price)));
            }
        }
    }

    /**
     * Clears native banners and tells the page to remove its own banner space.
     */
    public void clearOutAdContainer() {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        loadUrlToWebview("javascript:finalizePremiumAndRemoveBannerAds()");
    }

    /**
     * Locks the orientation the screen has now, using rotation and size together. ROTATION_90 with
     * 1920×1080 gives landscape, and ROTATION_90 with a taller screen gives reverse portrait. The
     * default case covers ROTATION_0.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    /**
     * am is null until finishInit, so earlier calls do nothing. The flag is set only when the
     * request is granted.
     */
    public void gainMusicFocus() {
        if (am == null) return;
        int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        }
    }

    public void loseAudioFocus() {
        if (am == null) return;
        int result = am.abandonAudioFocus(afChangeListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = false;
        }
    }

    /**
     * A transient loss only clears the flag and keeps the listener registered for the return of
     * focus. A permanent loss also abandons the request. Other changes, such as ducking, leave the
     * flag as it is.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                hasAudioFocus = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasAudioFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                am.abandonAudioFocus(afChangeListener);
                hasAudioFocus = false;
            }
        }
    };

    public boolean getHadAudioFocus() {
        return hasAudioFocus;
    }

    public boolean getIsTvDevice() {
        return isTvDevice;
    }

    /**
     * Events are dropped when running from a server or before the analytics helper exists.
     */
    public void trackEvent(String category, String action, String label, boolean sendGlobal) {
        if (getString(R.string.run_from_server).contentEquals("0")) {
            if (ah != null) {
                ah.trackEvent(category, action, label, sendGlobal);
            }
        }
    }

    /**
     * The market label defaults to one value and is replaced for platforms "2" and "3" before the
     * product impression is tracked.
     */
    public void trackPremiumImpression() {
        String market = "PayPal";

        if (aap.getPlatform().contentEquals("2")) {
            market = "Google Play";
        }

        if (aap.getPlatform().contentEquals("3")) {
            market = "Amazon Appstore";
        }

        ah.trackProductImpression(getString(R.string.app_name) + " Premium Upgrade", market);
    }

    public String getAppVersion() {
        return aap.getAppVersion();
    }

    public String getShareURL() {
        return aap.getShareURL();
    }

    public void clearLaunchFile() {
        launchUri = null;
    }

    /**
     * null restores the bundled splash drawable. Otherwise the PNG data-URL prefix is stripped and
     * spaces are turned back into '+', since form-style encoding can turn '+' into a space, before
     * Base64 decoding. Input that is not valid Base64 makes Base64.decode throw.
     */
    public void setSplashImage(String data) {
        ImageView iv = findViewById(R.id.ivSplashScreenImage);

        if (data == null) {
            Drawable dr = getResources().getDrawable(R.drawable.splash);
            iv.setImageDrawable(dr);
        } else {
            data = data.replace("data:image/png;base64,", "");
            data = data.replace(" ", "+");

            byte[] decodedString = Base64.decode(data.getBytes(), Base64.DEFAULT);
            InputStream inputStream = new ByteArrayInputStream(decodedString);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            iv.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the text to the calling activity as EXTRA_TEXT with RESULT_OK, then finishes.
     */
    public void exitWithResult(String data) {
        Intent res = new Intent();
        res.putExtra(Intent.EXTRA_TEXT, data);
        setResult(Activity.RESULT_OK, res);
        finish();
    }

    public void justHardExit() {
        finish();
    }

    /**
     * A null title shows "Loading...".
     */
    public void showSplash(String title) {
        if (title == null) title = "Loading...";

        View rlSplash = findViewById(R.id.rlSplashScreen);
        rlSplash.setVisibility(View.VISIBLE);
        TextView tvSplashLoading = findViewById(R.id.tvSplashLoading);
        tvSplashLoading.setText(title);
    }

    /**
     * Hiding the splash the first time also shows or removes banners. In bundled mode, on non-TV
     * devices, it may also show the rate and update prompts, and for non-premium users the
     * store-switch nag. Later calls only hide the splash.
     */
    public void clearSplash() {
        View rlSplash = findViewById(R.id.rlSplashScreen);
        rlSplash.setVisibility(View.GONE);

        if (initialClear) {
            if (getString(R.string.run_from_server).contentEquals("0")) {
                if (!isTvDevice) {
                    aap.presentRateIfTime(this);
                }

                if (!isTvDevice) {
                    if (aap.updateReady()) {
                        aap.presentUpdate(this);
                    }
                }

                if (!getIsPremium()) {
                    aap.checkNagForGplaySwitch(this);
                }
            }
            showBannerAds();
        }

        initialClear = false;
    }

    public boolean getNoAdsOnGplay() {
        return noAdsOnGplay;
    }

    public ApeAppsAccountHelper getAccountHelper() {
        return aaah;
    }

    /**
     * Returns false for premium users and for platforms whose store SKUs are all "0". The
     * paypal_id check applies on every platform, so a "0" there always returns false. Example:
     * platform "2" with a subscription id set and paypal_id "0" returns false.
     */
    public boolean checkIfUpgradeAvailable() {

        if (getIsPremium()) return false;
        if (aap.getPlatform().contentEquals("2")) {
            String gplaySub = getString(R.string.gplay_sub_id);
            String gplayPrem = getString(R.string.gplay_premium_sku);

            if (gplaySub.contentEquals("0") && gplayPrem.contentEquals("0")) {
                return false;
            }
        }

        if (aap.getPlatform().contentEquals("3")) {
            String amzPrem = getString(R.string.amazon_premium_sku);
            if (amzPrem.contentEquals("0")) {
                return false;
            }
        }

        String pId = getString(R.string.paypal_id);
        if (pId.contentEquals("0")) {
            return false;
        }

        return true;
    }

    /**
     * null and empty strings are ignored, and nothing happens while no WebView exists, as during a
     * crash rebuild or teardown. WebView requires the UI thread, which is why callbacks from other
     * threads wrap this call in runOnUiThread.
     */
    public void loadUrlToWebview(final String s) {
        if (s == null) return;
        if (s.contentEquals("")) return;
        if (wvMain != null) {
            wvMain.loadUrl(s);
        }
    }

    /**
     * Platform "3" runs code through a javascript: URL. Others use evaluateJavascript and discard
     * the result.
     */
    public void callWebviewFunction(final String function) {
        if (aap.getPlatform().contentEquals("3")) {
            loadUrlToWebview("javascript:" + function);
        } else {
            if (wvMain != null) {
                wvMain.evaluateJavascript(function, null);
            }
        }
    }

    /**
     * Credentials are refreshed before each submission so a recent login is used.
     */
    public void submitHighScore(String leaderboardId, String value, String valueText) {
        if (aahs != null) {
            if (aaah != null) {
                if (aaah.getIsAccountLoggedIn()) {
                    aahs.setLoginCreds(aaah.getSidA(), aaah.getSidB(), aaah.getSidC(), aap.getApeMarketId());
                }
            }

            aahs.submitScore(leaderboardId, value, valueText);
        }
    }

    public void submitAccountHighScore(String leaderboardId, String value, String valueText) {
        if (aahs != null) {
            if (aaah != null) {
                if (aaah.getIsAccountLoggedIn()) {
                    aahs.setLoginCreds(aaah.getSidA(), aaah.getSidB(), aaah.getSidC(), aap.getApeMarketId());
                }
            }
            aahs.submitAccountScore(leaderboardId, value, valueText);
        }
    }

    public void viewHighScores(String leaderboard) {
        if (aahs != null) {
            aahs.viewHighScores(leaderboard);
        }
    }

    public void submitAchievement(String achievementId, int steps) {
        if (aahs != null) {
            aahs.submitAchievement(achievementId, steps);
        }
    }

    public void submitAccountAchievement(String achievementId, int steps, String banner) {
        if (aahs != null) {
            aahs.submitAccountAchievement(achievementId, steps, banner);
        }
    }

    public void viewAchievements() {
        if (aahs != null) {
            aahs.viewAchievements();
        }
    }

    public String getExternalParameter() {
        return externalParameter;
    }

    /**
     * Every sign-in change re-evaluates the Play Games button.
     */
    private ApeAppsHighScores.onPlayGamesStatusChangeListener playStatusListener = new ApeAppsHighScores.onPlayGamesStatusChangeListener() {
        @Override
        public void onPlayGamesStatusChanged(Boolean isSignedIn) {
            checkAndSetPlayButtonVisible();
        }
    };

    /**
     * The button is shown ("true") only when all hold: a non-TV device, platform "2", a configured
     * game id, an existing scores helper and no sign-in yet. The value is sent as a bare
     * JavaScript boolean, and only once the page is running.
     */
    public void checkAndSetPlayButtonVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String visible = "false";
                if (!isTvDevice) {
                    if (aap != null) {
                        if (aap.getPlatform().contentEquals("2")) {
                            if (!getString(R.string.google_play_game_id).contentEquals("0")) {
                                if (aahs != null) {
                                    if (!aahs.getGplaySignIn()) {
                                        visible = "true";
                                    }
                                }
                            }
                        }
                    }
                }

                if (appIsRunning) {
                    loadUrlToWebview("javascript:setPlayGamesButtonVisible(" + visible + ")");
                }
            }
        });
    }

    public void doPlayGamesSignIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (aap != null) {
                    if (aap.getPlatform().contentEquals("2")) {
                        if (!getString(R.string.google_play_game_id).contentEquals("0")) {
                            if (aahs != null) {
                                aahs.gplaySignIn();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Logging failures are printed and dropped, so a failing logger does not throw into the page
     * bridge.
     */
    public void logError(String line, String message, String fileName) {
        if (amsl != null) {
            try {
                amsl.logError(aap.getAppVersion(), line, message, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * TVs are always dark. With sys_def_theme set, API 29 and later follow the system night mode
     * and older versions use the dark_theme resource.
     */
    public boolean getThemeDark() {
        if (isTvDevice) return true;
        boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);

        if (getResources().getBoolean(R.bool.sys_def_theme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
        }

        return darkTheme;
    }

    public boolean getAllowTransparency() {
        if (getResources().getBoolean(R.bool.allow_transparency)) {
            Log.d("WAC_TRANSPARENCY", "MAKING TRANSPARENCY FALSE NOW FOR ALL UNTIL IT CAN BE MADE TO LOOK OK");
        }

        return false;
    }

    /**
     * Called with the preferences before super.onCreate, and with null from onResume so the
     * preferences are read fresh. TVs get the fullscreen TV theme. On other devices,
     * hide_statusbar "1" selects a fullscreen theme, with the dark case using the TV variant.
     * hide_softkeys "1" adds sticky immersive flags and lays content behind the system bars.
     */
    public void doWindowThemeInit(SharedPreferences inSh) {
        SharedPreferences sh = null;
        if (inSh == null) {
            sh = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        } else {
            sh = inSh;
        }

        appTheme = sh.getString("app_theme", "#000000");
        if (getAllowTransparency()) {
            ThemeSetter.setThemeTransparentNoTitlebar(this, appTheme);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            if (getIsTvDevice()) {
                ThemeSetter.setThemeFullscreenTV(this, appTheme);
            } else {
                if (getString(R.string.hide_statusbar).contentEquals("1")) {
                    if (getThemeDark()) {
                        ThemeSetter.setThemeFullscreenTV(this, appTheme);
                    } else {
                        ThemeSetter.setThemeFullscreen(this, appTheme);
                    }
                } else {
                    if (getThemeDark()) {
                        ThemeSetter.setThemeNoTitlebarDark(this, appTheme);
                    } else {
                        ThemeSetter.setThemeNoTitlebar(this, appTheme);
                    }
                }

                if (getString(R.string.hide_softkeys).contentEquals("1")) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                }
            }
        }
    }

    // Makes a value safe to embed inside a single-quoted JavaScript string passed through loadUrl.
    static String escapeJsString(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. '%' becomes "%25" because javascript: URLs are percent-decoded. Example:
        // 50% it's → 50%25 it\'s.
        if (value == null) return null;
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("%", "%25");
    }

    /**
     * Handles the song picker result. The chosen URI goes to WebAppInterface for looping, and its
     * title tag is read and passed to the page's wacCustomSongPicked. Any exception, such as
     * missing result data after a cancelled pick, is printed and reported as an analytics event
     * when it has a message.
     */
    private void gooseUpResultListeners() {
        songPickerResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    Uri uri = result.getData().getData();
                    Log.d("WAC", "GOT URI: " + uri.getPath());
                    wAI.loopAudioFromUri(uri);

                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    metadataRetriever.setDataSource(WebAppActivity.this, uri);
                    final String title = escapeJsString(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    metadataRetriever.release();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUrlToWebview("javascript:wacCustomSongPicked('" + title + "');");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) trackEvent("Android WAC Error", "pickSong A", e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Requires gooseUpResultListeners to have run, since songPickerResult is null until then.
     */
    public void launchSongPicker() {
        Log.d("WAC", "LAUNCH THE SONG PICKER!");
        Intent ipick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songPickerResult.launch(ipick);
    }

    /**
     * WebView subclass used as the app view; it declines joystick move events and always reports
     * itself as a text editor.
     */
    public class CustomWebView extends WebView {

        public CustomWebView(Context context) {
            super(context);
        }

        public CustomWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            // Declining joystick moves lets them bubble up to the activity's onGenericMotionEvent,
            // where the stick mapping lives.
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
                if ((event.getAction() == MotionEvent.ACTION_MOVE)) return false;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Claims to be a text editor, so the system keyboard can attach to the page.
            return true;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A page load resets JavaScript globals, so window.print is replaced again after every
            // load to call the bridge's printCalled.
            super.onPageFinished(view, url);
            if (getAllowTransparency()) {
                wvMain.setBackgroundColor(Color.TRANSPARENT);
            }

            wvMain.loadUrl("javascript:window.print = function() { Android.printCalled(); };");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getString(R.string.run_from_server).contentEquals("0")) {
                return false;
            }

            if (!url.startsWith(getString(R.string.run_from_server))
                    || !Objects.equals(Uri.parse(url).getHost(), Uri.parse(getString(R.string.run_from_server)).getHost())) {
                try {
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Returning true marks the renderer loss as handled, so the app process keeps running. The
         * splash is shown, the dead WebView is detached and destroyed and the crash reason is
         * tracked. A new WebView and bridge are built and the app URL is reloaded.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            didRecoverFromCrash = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSplash("Reloading...");
                }
            });

            wAI = null;
            if (wvMain != null) {
                FrameLayout flHolder = findViewById(R.id.wvHolder);
                flHolder.removeView(wvMain);
                wvMain.destroy();
                wvMain = null;

                if (ah != null) {
                    String reason = "Low Mem?";
                    try {
                        if (detail != null) {
                            reason = detail.toString();
                        }
                    } catch (Exception e) {

                    }
                    ah.trackEvent("Android WAC Error", "WebView Crash", reason, false);
                }
            }

            gooseUpWebView();
            loadUrlToWebview(appUrl);
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output is logged with its source and line, and returning true marks it as
            // handled.
            String message = consoleMessage.message();
            message += " -- From line " + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId();
            Log.d("Web App Core", message);
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Below API 23 there are no runtime permissions, so camera and microphone are granted
            // at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }

            // The first capture resource in the list starts the matching Android permission
            // request and returns. The web request is finished later in
            // onRequestPermissionsResult. Requests listing neither resource fall through to the
            // grant below.
            for (String p : request.getResources()) {
                Log.d("WAC PERMISSION", p);
                switch (p) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        tmpWebCamAskRequest = request;
                        String[] cmPermissions = {Manifest.permission.CAMERA};
                        WebAppActivity.this.requestPermissions(cmPermissions, PERMISSION_REQUEST_CAMERA);
                        return;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        tmpWebMicAskRequest = request;
                        String[] micPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
                        WebAppActivity.this.requestPermissions(micPermissions, PERMISSION_REQUEST_WEBMICROPHONE);
                        return;

                    default:

                        break;
                }
            }

            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            String[] accepts = fileChooserParams.getAcceptTypes();
            String type = null;
            if (accepts != null) {
                for (String s : accepts) {
                    type = ExtToMime.getMime(s);
                    Log.d("WAC", "WITH TYPE: " + type);
                }
            }

            if(type == null) type = ExtToMime.getMime("");
            Log.d("WAC", "PICKED MIME: " + type);

            webFilePathCallback = filePathCallback;

            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            try {
                fileChooserLauncher.launch(i);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("WEB APP CORE", "NO ACTIVITY FOUND, SON!");
            }

            // Returning true tells the WebView the callback will be answered, which the
            // fileChooserLauncher result does.
            return true;
        }
    }

    /**
     * Per-controller held state. The direction and trigger flags let joystickMoved, gamepadDown
     * and gamepadUp send exactly one down and one up for each hold.
     */
    private class JoystickStates {
        public boolean leftUp = false;
        public boolean leftDown = false;
        public boolean leftLeft = false;
        public boolean leftRight = false;

        public boolean rightUp = false;
        public boolean rightDown = false;
        public boolean rightLeft = false;
        public boolean rightRight = false;

        public boolean leftTrigger = false;
        public boolean rightTrigger = false;

        public boolean a = false;
        public boolean b = false;
        public boolean x = false;
        public boolean y = false;

        public boolean rs = false;
        public boolean ls = false;

        public boolean lb = false;
        public boolean rb = false;

        public boolean start = false;
        public boolean select = false;
    }

    /**
     * Always returns null, so callers must handle a missing navbar.
     */
    public NavbarFragment getNavbar() {
        return null;
    }

    public String getFacebookLoggedId() {
        return null;
    }

    public String getFacebookAccessToken() {
        return null;
    }

    public String getFacebookLoggedName() {
        return null;
    }

    public boolean getFacebookLoginStatus() {
        return false;
    }
}
