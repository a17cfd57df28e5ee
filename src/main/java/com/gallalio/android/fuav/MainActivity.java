/*
 * Main screen for a USB camera preview and its image controls, backed by USBCameraService.
 * onCreate checks the package's signing certificate, reads preferences to choose between a single
 * zoomable preview and a side-by-side view, wires up the buttons and seek bars, and checks the
 * storage and phone-state permissions. onStart binds the service and registers a local broadcast
 * receiver, and onStop undoes both. Seek bar changes reach the service's UART controller when one
 * is present and are saved to the default shared preferences when a drag ends. Static helpers let
 * the listener classes in this package reach private members, and the exiting and
 * floatingLayoutPending flags carry their requests into onDestroy and onStop.
 */
package com.gallalio.android.fuav;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.fuav.HttpVideoView.DualVideoView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
                                                               View.OnClickListener,
                                                               CameraDialog.CameraDialogParent {

    /**
     * The single-image preview, shown while cardboardMode is off; cardboardView is shown
     * otherwise.
     */
    ZoomableTextureView normalView;
    /**
     * Package-visible; onStop releases it and sets it to null.
     */
    Surface previewSurface;

    DualTextureView cardboardView;
    DualVideoView dualVideoView;

    private SeekBar exposureBar, brightnessBar, contrastBar, hueBar, saturationBar;
    private CheckBox autoExposureBox;

    /**
     * overlayVisible tracks whether ControlView is shown, exiting tells onDestroy to leave the
     * service running, and cardboardMode mirrors the enable_cardboard_view preference.
     */
    boolean overlayVisible, exiting = false, cardboardMode = false;
    private PowerManager.WakeLock wakeLock;
    private CameraStatusReceiver broadcastReceiver;
    /**
     * Every use in this class checks it for null first, because the reference comes from the
     * service connection.
     */
    USBCameraService cameraService;

    /**
     * Set by requestFloatingLayout; the next onStop clears it and shows the floating layout once.
     */
    boolean floatingLayoutPending = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 0 the display preferences are read again and applied the same way as in
        // onCreate, and then the service is started.
        if (requestCode == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            cardboardMode = sharedPreferences.getBoolean("enable_cardboard_view", false);
            // The device's rotation is followed only when rotation is not ignored and cardboard
            // mode is off; in every other case the screen is locked to sensor landscape.
            setRequestedOrientation((!sharedPreferences.getBoolean("ignore_device_rotation", false) && !cardboardMode) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            normalView.setVisibility(cardboardMode ? View.GONE : View.VISIBLE);
            cardboardView.setVisibility(cardboardMode ? View.VISIBLE : View.GONE);
            dualVideoView.setFullscreen(!cardboardMode);
            startService(new Intent(this, USBCameraService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // A visible control table is hidden and the back press stops there; otherwise a
        // confirmation dialog opens, and its No button does nothing.
        if (findViewById(R.id.ControlTable).getVisibility() == View.VISIBLE) {
            findViewById(R.id.ControlTable).setVisibility(View.GONE);
            return;
        }
        new AlertDialog.Builder(MainActivity.this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.alert_exit)
        .setPositiveButton(android.R.string.yes, new RestartClickListener(MainActivity.this))
        .setNegativeButton(android.R.string.no, null)
        .show();
    }

    /**
     * onBackPressed is overridden and superOnBackPressed is private, so listener classes use this
     * static path to reach the default back behaviour.
     */
    static void callSuperBackPressed(MainActivity activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Manual exposure can be edited only while auto exposure is off; the new state is sent to
        // the camera and saved right away.
        case R.id.CheckBoxAutoExposure: {
            findViewById(R.id.SeekBarExposure).setEnabled(!((CheckBox) view).isChecked());
            applyExposure();
            saveSettings();
            break;
        }
        case R.id.fabShowControls: {
            final View table = findViewById(R.id.ControlTable);
            // Each tap on this button flips the control table between shown and gone.
            table.setVisibility(table.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            break;
        }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() is requested when the digest of the package's certificate matches neither
        // stored value.
        if(!verifySignature(this)) {
            finish();
        }

        // At launch, the same preference reads as in onActivityResult decide the preview mode and
        // the orientation.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        cardboardMode = sharedPreferences.getBoolean("enable_cardboard_view", false);
        setRequestedOrientation((!sharedPreferences.getBoolean("ignore_device_rotation", false) && !cardboardMode) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        exiting = false;

        // Fullscreen and keep-screen-on stay set on the window for the activity's whole life.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        if ("fy".equalsIgnoreCase("fy"))
            com.xiaomi.market.sdk.aj.a(MainActivity.this);
        // Created once here, registered in onStart and unregistered in onStop.
        broadcastReceiver = new CameraStatusReceiver(this);
        // The service is started and not only bound, so it outlives the unbind in onStop;
        // onDestroy stops it unless exiting is set.
        startService(new Intent(this, USBCameraService.class));
        overlayVisible = true;

        normalView = findViewById(R.id.MainTextureView);
        normalView.setSurfaceTextureListener(textureListener);
        // A tap on the bare content area goes to ResetClickListener.
        findViewById(android.R.id.content).setOnClickListener(new ResetClickListener(MainActivity.this));

        cardboardView = findViewById(R.id.dual_surface);
        normalView.setVisibility(cardboardMode ? View.GONE : View.VISIBLE);
        cardboardView.setVisibility(cardboardMode ? View.VISIBLE : View.GONE);

        // Each preview surface gets its own touch listener class, so touches are handled per mode.
        normalView.setOnTouchListener(new PrimaryTouchListener(this));
        cardboardView.setOnTouchListener(new SecondaryTouchListener(this));


        dualVideoView = findViewById(R.id.video_view);
        dualVideoView.setFullscreen(!cardboardMode);

        dualVideoView.setSizeListener(new VideoSizeCallback(this));
        dualVideoView.setOnTouchListener(new TertiaryTouchListener(this));
        

        findViewById(R.id.fabSettings).setOnClickListener(new SettingsClickListener(this));

        findViewById(R.id.fabShowControls).setOnClickListener(this);
        findViewById(R.id.more_menu_btn).setOnClickListener(new MenuClickListener(this));

        findViewById(R.id.fabRecord).setOnClickListener(new PrimaryClickListener(this));
        findViewById(R.id.fabCharts).setOnClickListener(new SecondaryClickListener(this));

        findViewById(R.id.fabPermission).setOnClickListener(new OverlayPermissionClickListener(this));
        findViewById(R.id.fabDisable).setOnClickListener(new DisableClickListener(this));
        findViewById(R.id.fabProcess).setOnClickListener(new ProcessClickListener(this));
        findViewById(R.id.fabAbout).setOnClickListener(new AboutDialogClickListener(this));
        findViewById(R.id.ButtonHide).setOnClickListener(new HideViewClickListener(this));


        // Exposure ranges from 0 to 140; applyExposure turns the progress into a power of two.
        exposureBar = findViewById(R.id.SeekBarExposure);
        autoExposureBox = findViewById(R.id.CheckBoxAutoExposure);
        exposureBar.setOnSeekBarChangeListener(this);
        exposureBar.setEnabled(false);
        exposureBar.setMax(140);
        autoExposureBox.setOnClickListener(this);
        brightnessBar = findViewById(R.id.SeekBarBrightness);
        contrastBar = findViewById(R.id.SeekBarContrast);
        hueBar = findViewById(R.id.SeekBarHue);
        saturationBar = findViewById(R.id.SeekBarSaturation);
        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        // The four color bars share a 0 to 100 range, and 50 is their default below.
        brightnessBar.setMax(100);
        contrastBar.setMax(100);
        hueBar.setMax(100);
        saturationBar.setMax(100);
        
        // Restoring progress can call onProgressChanged, whose null checks on cameraService guard
        // these early calls.
        exposureBar.setProgress(sharedPreferences.getInt("_key_exposure", 70));
        brightnessBar.setProgress(sharedPreferences.getInt("_key_brightness", 50));
        contrastBar.setProgress(sharedPreferences.getInt("_key_contrast", 50));
        hueBar.setProgress(sharedPreferences.getInt("_key_hue", 50));
        saturationBar.setProgress(sharedPreferences.getInt("_key_saturation", 50));
        // setChecked does not run the click listener, so the exposure bar keeps the disabled state
        // set above.
        autoExposureBox.setChecked(sharedPreferences.getBoolean("_key_auto_exposure", true));

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);  
        // A partial wake lock keeps the CPU running; onStart acquires it and onStop releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());  
        checkPermissions();
    }

    @Override
    public void onDialogResult(boolean canceled) {
        // Connects only when the camera dialog was confirmed and the service reference is present.
        if (!canceled && cameraService != null) {
            cameraService.connectCamera();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter and the 4 key click the process and disable buttons, reusing those buttons'
        // listeners; other keys fall through to the default handling.
        int buttonId = 0;
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
            buttonId = R.id.fabProcess;
            break;
        case KeyEvent.KEYCODE_4:
            buttonId = R.id.fabDisable;
            break;
        default:
            return super.onKeyUp(keyCode, event);
        }
        findViewById(buttonId).performClick();
        return true;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Entering picture-in-picture hides the controls. Leaving it shows them again and brings
        // this activity back to the front.
        if (isInPictureInPictureMode) hideOverlay();
        else {
            showOverlay();
            // CLEAR_TOP and SINGLE_TOP reuse the instance already on top of the task instead of
            // stacking a new copy.
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setClass(this, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launchIntent);
        }
    }


    @Override
    protected void onUserLeaveHint() {
        // The SDK check below guards enterPictureInPictureMode, which needs Android N.
        super.onUserLeaveHint();
        // Leaving the activity shows the video in picture-in-picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            enterPictureInPictureMode();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any color bar change sends all four current values together, so the controller always
        // gets a full set. An exposure change goes through applyExposure, which also reads the
        // checkbox.
        switch (seekBar.getId()) {
        case R.id.SeekBarContrast:
        case R.id.SeekBarBrightness:
        case R.id.SeekBarHue:
        case R.id.SeekBarSaturation: {
            if(cameraService != null && cameraService.getUartController() != null)
                cameraService.getUartController().setColorParams(brightnessBar.getProgress(), contrastBar.getProgress(), hueBar.getProgress(), saturationBar.getProgress());
            break;
        }
        case R.id.SeekBarExposure: {
            applyExposure();
            break;
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code that checkPermissions uses.
        if (requestCode == 200) {
            // Only indexes present in both arrays are checked. A refused permission other than
            // READ_PHONE_STATE opens a non-cancelable dialog and ends the handling here, so phone
            // state alone may be refused.
            for (int index = 0; index < Math.min(permissions.length, grantResults.length); index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED && !permissions[index].equals(Manifest.permission.READ_PHONE_STATE)) {
                    new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage("FUAV需要上述权限才能正常工作")
                    .setPositiveButton(android.R.string.ok, new MainActionClickListener(MainActivity.this))
                    .setNegativeButton(android.R.string.cancel, new FinishClickListener(MainActivity.this)).create().show();
                    return;
                }
            }
            // unbindService throws when nothing is bound, so a failure is only logged.
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatFs fs = new StatFs(SettingsActivity.storageDirectory());
            // Warns when external storage is not mounted or when less than 1024*1024*1024 =
            // 1073741824 bytes are free in the storage directory.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || fs.getAvailableBytes() < 1024 * 1024 * 1024) {
                new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.no_space_left)
                .setPositiveButton(android.R.string.ok, null).create().show();
            }
            // The service is restarted after the grant and then bound again.
            stopService(new Intent(this, USBCameraService.class));
            startService(new Intent(this, USBCameraService.class));
            // Binds with the same connection object that onStop later unbinds.
            bindService(new Intent(this, USBCameraService.class), this.serviceConnection, Context.BIND_IMPORTANT);
        }
    }

    @Override
    public void onStart() {
        // Hides the floating layout through a local broadcast while the activity is visible;
        // onStop may show it again.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("_FloatingLayout_action_hide"));
        // Acquired only when not already held, because onStart runs on every return to the
        // foreground.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        // The license check runs on its own thread, off the main thread.
        new Thread(new LicenseCheckRunnable(MainActivity.this)).start();
        // The controls start disabled until a listener calls updateControls with true.
        setControlsEnabled(false);
        IntentFilter intentFilter = new IntentFilter();
        // The receiver only gets local broadcasts whose action is the package name.
        intentFilter.addAction(getPackageName());
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        bindService(new Intent(this, USBCameraService.class), this.serviceConnection, Context.BIND_IMPORTANT);
        super.onStart();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While a bar is dragged, every other row of the control table is hidden, so only the row
        // holding that bar stays visible.
        showOnlyView((View) seekBar.getParent(), false);
    }

    @Override
    public void onStop() {
        // Undoes onStart: the preview is detached before the service is unbound, and the preview
        // surface is released after that.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (broadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (cameraService != null) {
            cameraService.detachPreview();
        }
        // Pairs with the bindService call in onStart.
        unbindService(serviceConnection);
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        // A floating layout requested while the activity was visible is shown only now, as the
        // activity leaves the screen, and once per request.
        if (floatingLayoutPending) {
            floatingLayoutPending = false;
            FloatingLayout.show(getApplicationContext());
        }
        super.onStop();
        setControlsEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the dual view's renderer. The service keeps running only when
        // finishKeepingService has set exiting.
        cardboardView.release();
        if (!exiting)
            stopService(new Intent(this, USBCameraService.class));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Shows all rows again and saves every setting once per drag, not on each progress step.
        showOnlyView((View) seekBar.getParent(), true);
        saveSettings();
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Below Android N this reports false without calling the platform method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    /**
     * Hides or shows every row except view. INVISIBLE keeps each row's space, so the dragged row
     * does not move. The dark background moves to that row while the others are hidden, and back
     * to the whole table when they return.
     */
    private void showOnlyView(View view, boolean show) {
        TableLayout tableLayout = findViewById(R.id.ControlTableLayout);
        int childCount = tableLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = tableLayout.getChildAt(index);
            if (!childAt.equals(view)) {
                childAt.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
        view.setBackgroundColor(show ? Color.TRANSPARENT : getResources().getColor(R.color.colorBlackAlpha));
        findViewById(R.id.ControlTable).setBackgroundColor(show ? getResources().getColor(R.color.colorBlackAlpha) : Color.TRANSPARENT);
    }

    /**
     * Field initializers run during construction, so this listener exists before onCreate attaches
     * it.
     */
    private final TextureView.SurfaceTextureListener textureListener = new MainSurfaceTextureListener(this);

    /**
     * setControlsEnabled is private, so the package's listener classes reach it through this
     * static method.
     */
    static void updateControls(MainActivity activity, boolean enabled) {
        activity.setControlsEnabled(enabled);
    }

    /**
     * Enabled turns on the disable and process buttons and hides the no-device text and the About
     * button; disabled does the reverse and also closes the control table. Any exception ends the
     * update quietly, possibly partway through.
     */
    private void setControlsEnabled(boolean enabled) {
        try {
            findViewById(R.id.fabDisable).setEnabled(enabled);
            findViewById(R.id.fabProcess).setEnabled(enabled);

            findViewById(R.id.textNoDevice).setVisibility(enabled ? View.GONE : View.VISIBLE);
            findViewById(R.id.fabAbout).setVisibility(enabled ? View.GONE : View.VISIBLE);

            if(!enabled)
            	findViewById(R.id.ControlTable).setVisibility(View.GONE);
            invalidateOptionsMenu();
        } catch (Exception ignored) {

        }
    }




    /**
     * commit writes synchronously on the calling thread, and all six values are saved in one edit.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        editor.putInt("_key_brightness", brightnessBar.getProgress());
        editor.putInt("_key_contrast", contrastBar.getProgress());
        editor.putInt("_key_hue", hueBar.getProgress());
        editor.putInt("_key_saturation", saturationBar.getProgress());
        editor.putInt("_key_exposure", exposureBar.getProgress());
        editor.putBoolean("_key_auto_exposure", autoExposureBox.isChecked());
        editor.commit();
    }

    final void hideOverlay() {
        findViewById(R.id.ControlView).setVisibility(View.GONE);
        overlayVisible = false;
    }

    @SuppressLint("InlinedApi")
	final void showOverlay() {
        findViewById(R.id.ControlView).setVisibility(View.VISIBLE);
        overlayVisible = true;
    }

    /**
     * Flips ControlView based on overlayVisible, which hideOverlay and showOverlay keep in step.
     */
    static void toggleOverlay(MainActivity activity) {
        if (activity.overlayVisible) {
            activity.hideOverlay();
            return;
        }
        activity.showOverlay();
    }

    /**
     * Always returns true; the floating layout itself appears only in the next onStop.
     */
    static boolean requestFloatingLayout(MainActivity activity) {
        activity.floatingLayoutPending = true;
        return true;
    }

    // Finishes without stopping the camera service in onDestroy
    static void finishKeepingService(MainActivity activity) {
        // exiting must be set before finish(), so onDestroy sees it and leaves the service
        // running.
        activity.exiting = true;
        activity.finish();
    }

    // SHA-1 fingerprints of the accepted signing certificates
    private static final int[] signatureSha1 = {135, 26, 145, 56, 7, 168, 102, 245, 199, 215, 216, 78, 56, 97, 221, 204, 174, 202, 254, 139}, signatureSha1Alt = {222, 93, 246, 175, 51, 59, 64, 247, 144, 39, 245, 5, 81, 186, 62, 119, 35, 148, 78, 176};

    /**
     * Hashes the encoded first signing certificate with SHA-1 and compares it byte by byte with
     * signatureSha1Alt, then with signatureSha1. Any exception during lookup or parsing, or a
     * length mismatch, yields false.
     */
    private static boolean verifySignature(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo;
        byte[] signatureCharsSha1;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate c = cf.generateCertificate(input);
            signatureCharsSha1 = MessageDigest.getInstance("SHA1").digest(c.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (signatureCharsSha1.length != signatureSha1.length) return false;
        boolean alt = true;
        for (int i = 0; i < signatureCharsSha1.length; ++i) {
            // & 0xff reads the signed Java byte as 0 to 255, so a byte of -1 compares as 255
            // against the int table.
            if (signatureSha1Alt[i] != (signatureCharsSha1[i] & 0xff)) {
                alt = false;
                break;
            }
        }
        if (alt) {
            return true;
        }
        for (int i = 0; i < signatureCharsSha1.length; ++i) {
            if (signatureSha1[i] != (signatureCharsSha1[i] & 0xff)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a GET and returns true only for HTTP 200. A malformed URL, a network error or any
     * other status gives false. Network calls on Android's main thread throw, and that exception
     * would also just yield false here.
     */
    public static boolean checkUrlReachable(String urltoPing) {
        URL url;
        try {
            url = new URL(urltoPing);
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setRequestMethod("GET");
            urlConnect.connect();
            int resp = urlConnect.getResponseCode();
            urlConnect.disconnect();
            return (resp == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Every bind and unbind in this class uses this single instance, so the calls match.
     */
    private final ServiceConnection serviceConnection = new MainServiceConnection(this);

    private void applyExposure() {
        if (cameraService != null && cameraService.getUartController() != null) {
            // Progress is divided by ten with integer division before the power: 0 to 9 give 1, 70
            // gives 2^7 = 128 and 140 gives 16384; the auto-exposure state is sent along with it.
            cameraService.getUartController().setAutoExposure((int) Math.pow(2, exposureBar.getProgress() / 10), autoExposureBox.isChecked());
        }
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Returns null while cameraService is null.
        return cameraService != null ? cameraService.getUsbMonitor() : null;
    }

    public final void checkPermissions() {
        // READ_PHONE_STATE is requested too, but onRequestPermissionsResult tolerates its refusal.
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };

        ArrayList<String> permissionRequiresList = new ArrayList<String>();
        boolean needed = false;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                permissionRequiresList.add(permission);
                needed = true;

            }

        }
        // Missing permissions are requested with code 200, and the storage check then runs in the
        // result callback instead of here.
        if(needed) {
            String[] requested = new String[permissionRequiresList.size()];
            permissionRequiresList.toArray(requested);
            ActivityCompat.requestPermissions(this, requested, 200);
            return;
        }
        StatFs fs = new StatFs(SettingsActivity.storageDirectory());
        // With every permission already granted, the storage warning uses the same mounted and
        // 1073741824-byte threshold as the result callback.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || fs.getAvailableBytes() < 1024*1024*1024)
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_space_left)
                    .setPositiveButton(android.R.string.ok, null).create().show();
    }
}
