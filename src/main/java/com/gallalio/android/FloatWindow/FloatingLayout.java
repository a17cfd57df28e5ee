/*
 * Hosts the USB camera preview and an HTTP video view in an overlay window that can be dragged and
 * pinch-scaled. show() adds the inflated layout through WindowManager. On attach the layout
 * restores saved geometry, registers status and hide receivers and binds USBCameraService; on
 * detach it saves geometry, unregisters and unbinds. Helper classes in this package share its
 * package-private fields: CameraServiceConnection fills cameraService, ServiceStatusReceiver wires
 * previewSurface, and the size and pinch listeners change aspectRatio or scale and resize through
 * layoutParams. A quick second tap removes the overlay and opens MainActivity.
 */
package com.gallalio.android.FloatWindow;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.gallalio.android.fuav.HttpVideoView.DualVideoView;
import com.gallalio.android.fuav.MainActivity;
import com.gallalio.android.fuav.R;
import com.gallalio.android.fuav.USBCameraService;
import com.gallalio.android.fuav.ZoomableTextureView;

public class FloatingLayout extends FrameLayout {
    /**
     * Drag anchor in raw screen coordinates: on each move the window offset becomes touchX -
     * touchStartX, and likewise for y.
     */
    private float touchStartY;
    private float touchStartX;
    private float touchY;
    private float touchX;
    /**
     * Copies of the previous down and up events, used to spot a quick second tap.
     */
    private MotionEvent lastDownEvent, lastUpEvent;
    WindowManager.LayoutParams layoutParams;
    /**
     * Set on the first touch and persisted, so the anchors are seeded from a down event only once.
     */
    private boolean viewInitialized = false;
    final WindowManager windowManager;
    private final Context context;
    private ServiceStatusReceiver localReceiver;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Pinch zoom relative to the 640-pixel base width, kept by PinchScaleListener between 1 and a
     * maximum that depends on the display.
     */
    float scale = 1.0f;
    /**
     * Height divided by width of the current picture, so 0.75 is 4:3; it is updated from the
     * camera preview size or the HTTP video size.
     */
    float aspectRatio = 0.75f;
    /**
     * Surface made from textureView's SurfaceTexture for the camera preview; each place that drops
     * or replaces it releases it first.
     */
    Surface previewSurface;

    USBCameraService cameraService;
    ZoomableTextureView textureView;
    DualVideoView videoView;
    private final ServiceConnection serviceConnection = new CameraServiceConnection(this);
    private final TextureView.SurfaceTextureListener surfaceListener = new SurfaceReleaseListener(this);

    /**
     * Sizes the window from scale and aspectRatio: scale 1.5 with ratio 0.75 gives 960 x 720. The
     * view must already be attached to windowManager, because updateViewLayout throws otherwise.
     */
    final void applyScale() {
        layoutParams.width = (int) (640.0f * scale);
        layoutParams.height = (int) (640.0f * scale * aspectRatio);
        windowManager.updateViewLayout(FloatingLayout.this, layoutParams);
    }

    /**
     * All four constructors set the same final fields; layoutParams starts from the saved geometry
     * and is replaced by the window's own params in onLayout.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FloatingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener(this));
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams(context);
    }

    public FloatingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener(this));
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams(context);
    }

    public FloatingLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener(this));
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams(context);
    }

    public FloatingLayout(@NonNull Context context) {
        super(context);

        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new PinchScaleListener(this));
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams(context);
    }

    /**
     * Adds a new overlay, but on Android 6.0 and later it returns silently if overlay permission
     * is missing. The hide broadcast is sent first so that an overlay already attached removes
     * itself through HideReceiver.
     */
    @SuppressWarnings("WeakerAccess")
    public static void show(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return;
            }
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_FloatingLayout_action_hide"));
        WindowManager.LayoutParams layoutParams = createLayoutParams(context);
        windowManager.addView(layoutInflater.inflate(R.layout.layout_float_window,null), layoutParams);
    }

    /**
     * Builds the window params used by show() and by the constructors. Left-top gravity makes x
     * and y offsets from the top-left corner, which is what the drag clamping in onTouchEvent
     * expects. Not focusable leaves key input to the app underneath.
     */
    private static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // With nothing saved yet this gives 640 x 480 at the origin, which is the 640-pixel base
        // at the default 0.75 ratio.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        layoutParams.width = prefs.getInt("_float_window_width", 640);
        layoutParams.height = prefs.getInt("_float_window_height", 480);
        layoutParams.x = prefs.getInt("_float_window_x", 0);
        layoutParams.y = prefs.getInt("_float_window_y", 0);
        return layoutParams;
    }

    @Override
    protected void onAttachedToWindow() {
        // Restores the zoom and drag state that onDetachedFromWindow saved; when a key is absent,
        // the current value is the default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        scale = prefs.getFloat("_float_window_save_scale", scale);
        touchStartX = prefs.getFloat("_float_window_touch_start_x", touchStartX);
        touchStartY = prefs.getFloat("_float_window_touch_start_y", touchStartY);
        touchX = prefs.getFloat("_float_window_touch_x", touchX);
        touchY = prefs.getFloat("_float_window_touch_y", touchY);
        viewInitialized = prefs.getBoolean("_float_window_init_view", viewInitialized);

        super.onAttachedToWindow();
        // Starts ServerCheckTask on a new thread each time the view is attached.
        new Thread(new ServerCheckTask(this)).start();

        if (localReceiver == null) {
            localReceiver = new ServiceStatusReceiver(this);
        }
        IntentFilter intentFilter = new IntentFilter();
        // Service status broadcasts use the package name as their action and go to
        // ServiceStatusReceiver.
        intentFilter.addAction(context.getPackageName());
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, intentFilter);
        IntentFilter hideFilter = new IntentFilter();
        hideFilter.addAction("_FloatingLayout_action_hide");
        LocalBroadcastManager.getInstance(context).registerReceiver(hideReceiver, hideFilter);
        // One hideReceiver instance is registered both with the local manager and with the context
        // for screen-off, so detaching must unregister it from both.
        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(hideReceiver, screenOffFilter);

        // CameraServiceConnection sets cameraService once the bind completes; until then the
        // receivers see null.
        context.bindService(new Intent(context, USBCameraService.class), serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Field initializers run before any constructor body, so this is set by the time
     * onAttachedToWindow registers it, even though it is declared here.
     */
    private final BroadcastReceiver hideReceiver = new HideReceiver(this);

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Drops the zoom back to the 640-pixel base width after a configuration change such as
        // rotation; with ratio 0.75 the window becomes 640 x 480.
        scale = 1.0f;
        applyScale();
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Must mirror onAttachedToWindow exactly, since Context.unregisterReceiver throws for a
        // receiver that is not registered.
        super.onDetachedFromWindow();
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(hideReceiver);
        context.unregisterReceiver(hideReceiver);

        // commit() writes synchronously, so the next createLayoutParams and onAttachedToWindow
        // read these values.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (layoutParams != null) {
            editor.putInt("_float_window_width", layoutParams.width);
            editor.putInt("_float_window_height", layoutParams.height);
            editor.putInt("_float_window_x", layoutParams.x);
            editor.putInt("_float_window_y", layoutParams.y);
        }
        editor.putFloat("_float_window_save_scale", scale);
        editor.putFloat("_float_window_touch_start_x", touchStartX);
        editor.putFloat("_float_window_touch_start_y", touchStartY);
        editor.putFloat("_float_window_touch_x", touchX);
        editor.putFloat("_float_window_touch_y", touchY);
        editor.putBoolean("_float_window_init_view", viewInitialized);
        editor.commit();

        // The preview is detached while cameraService is still set, before the unbind.
        if (cameraService != null) {
            cameraService.detachPreview();
        }
        context.unbindService(serviceConnection);

        if (previewSurface != null){
            previewSurface.release();
            previewSurface = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain views with ids texture, video_view and button_close; if
        // one is missing, a NullPointerException is thrown here.
        textureView = findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceListener);
        videoView = findViewById(R.id.video_view);
        videoView.setFullscreen(true);
        videoView.setSizeListener(new LayoutSizeListener(this));
        findViewById(R.id.button_close).setOnClickListener(new CloseClickListener(this));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Takes the params object that the window manager holds for this top-level view, so later
        // drag and scale edits change the live window params. The cast assumes the view was added
        // through WindowManager.
        layoutParams = (WindowManager.LayoutParams)getLayoutParams();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the pinch detector before the drag and tap handling below.
        scaleDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event within 200 ms of the previous up and under 100 pixels from it
                // (squared distance below 10000) counts as a tap. Example: up at (50, 50), then
                // down 150 ms later at (110, 90), gives 3600 + 1600 = 5200, so the overlay closes
                // and MainActivity opens.
                if (lastUpEvent != null && lastDownEvent != null) {
                    final long clickDuration = event.getEventTime() - lastUpEvent.getEventTime();
                    boolean click = false;
                    if (clickDuration <= 200) {
                        int xDis = ((int) lastUpEvent.getX()) - ((int) event.getX());
                        int yDis = ((int) lastUpEvent.getY()) - ((int) event.getY());

                        if ((xDis * xDis) + (yDis * yDis) < 10000) {
                            click = true;
                        }
                    }

                    if (click) {
                        // Removing the view leads to onDetachedFromWindow, which saves geometry
                        // and unbinds the service.
                        windowManager.removeView(FloatingLayout.this);
                        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setClass(context, MainActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);
                    }
                }
                lastDownEvent = MotionEvent.obtain(event);
                // On the first touch the anchor and the position coincide, so the offset starts at
                // 0.
                if (!viewInitialized) {
                    viewInitialized = true;
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                } else {
                    // Moves the anchor by the finger's jump so the window keeps its offset.
                    // Example: offset 100 (touchX 300, touchStartX 200) and a new down at 500 put
                    // touchStartX at 400; a move to 550 then gives x = 150.
                    touchStartX += (event.getRawX() - touchX);
                    touchStartY += (event.getRawY() - touchY);
                }
                break;
            case MotionEvent.ACTION_UP :
                lastUpEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getRawX();
                touchY = event.getRawY();
                // Keeps the offset between 0 and display size minus window size; on a display 1080
                // pixels wide with a 640-wide window, x stays within 0 to 440.
                if (touchX - touchStartX < 0) {
                    touchX = touchStartX;
                }
                if (touchY - touchStartY < 0) {
                    touchY = touchStartY;
                }
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                if (touchX - touchStartX > size.x - layoutParams.width) {
                    touchX = touchStartX + (size.x - layoutParams.width);
                }
                if (touchY - touchStartY > size.y - layoutParams.height) {
                    touchY = touchStartY + (size.y - layoutParams.height);
                }

                layoutParams.x = (int) (touchX - touchStartX) ;
                layoutParams.y = (int) (touchY - touchStartY) ;
                windowManager.updateViewLayout(FloatingLayout.this, layoutParams);
        }
        return true;
    }
}
