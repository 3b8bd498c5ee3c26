/*
 * Implements a floating navigation bar run by an accessibility service. MainActivity starts
 * BarService, whose onServiceConnected adds two bottom overlay windows: a 48dp bar inflated from a
 * layout, and a 16dp empty strip that stays while the bar is hidden. One shared touch listener
 * reveals the bar on a move gesture. A 3000 ms callback on a main-looper handler slides it out
 * again and restores the strip, and each button press performs a global action and restarts that
 * timer. NavigationButton animates its own rounded highlight, and AutoSizeUtil reads or rewrites
 * the display density that sizes the windows.
 */
package com.talratra.navigations;

import android.accessibilityservice.AccessibilityService;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

public class Main
{
    /**
     * Static density helpers; the private constructor keeps the class from being instantiated.
     */
    public static class AutoSizeUtil {
        private AutoSizeUtil() {
        }

        public static void setDesignWidthInDp(Context context, int designWidth) {
            // The float cast happens before the division, so fractions survive: a 1080 px wide
            // screen with designWidth 400 gives 2.7, not 2.
            float targetDensity = (float) context.getResources()
                    .getDisplayMetrics().widthPixels
                    / designWidth;
            setDensity(context, targetDensity);
        }

        public static void setDensity(Context context, float targetDensity) {
            DisplayMetrics displayMetrics = context.getResources()
                    .getDisplayMetrics();
            // Writes into the DisplayMetrics object held by the context's resources, so later dp
            // conversions through those resources use the new value. densityDpi follows as 160
            // times density, so 2.7 gives 432.
            displayMetrics.density = targetDensity;
            displayMetrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
            displayMetrics.scaledDensity = targetDensity;
        }

        /**
         * BarService multiplies this by 48 and 16 to size its windows, so any earlier setDensity
         * call changes those sizes.
         */
        public static float getDensity(Context context) {
            return context.getResources().getDisplayMetrics().density;
        }
    }
/**
 * Draws a white rounded highlight under the icon, growing outward from the centre as
 * mTouchProgress goes from 0 to 1 and fading with mOverlayAlpha. ObjectAnimator reaches these
 * fields by the property names "touchProgress" and "overlayAlpha" through the public setters
 * below, so those setter names must not change.
 */
public static class NavigationButton
        extends ImageButton
    {
        /**
         * One animator of each kind is kept so a new animation can cancel the one still running.
         */
        private ObjectAnimator mExpandAnimator;
        private ObjectAnimator mAlphaAnimator;

        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(2f);

        public NavigationButton(Context context) {
            super(context);
            init(context);
        }

        public NavigationButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public NavigationButton(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public NavigationButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init(context);
        }

        /**
         * Clickable is forced on so the button receives the full touch sequence that
         * dispatchTouchEvent tracks.
         */
        protected void init(Context context)
        {
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            Paint paint = new Paint();
            Path path = new Path();
            // The highlight spans a centred fraction of the width: progress 0.5 on a 200 px button
            // gives left 50 and right 150. At progress 0, left equals right and nothing visible is
            // drawn.
            float left = getWidth() * (0.5f - mTouchProgress * 0.5f);
            float right = getWidth() * (0.5f + mTouchProgress * 0.5f);
            float top = 0;
            float bottom = getHeight();
            // Using half the smaller side as the corner radius turns the shape into a pill, or a
            // circle when it is square.
            float radius = Math.min(right - left, bottom - top) / 2;

            // Each straight edge stops one radius short of a corner, and quadTo uses the corner
            // itself as control point to round it off.
            path.moveTo(left + radius, 0);
            path.lineTo(right - radius, 0);
            path.quadTo(right, 0, right, top + radius);
            path.lineTo(right, bottom - radius);
            path.quadTo(right, bottom, right - radius, bottom);
            path.lineTo(left + radius, bottom);
            path.quadTo(left, bottom, left, bottom - radius);
            path.lineTo(left, top + radius);
            path.quadTo(left, top, left + radius, top);
            path.close();

            paint.setColor(Color.WHITE);
            // Maps the 0..1 opacity to a 0..255 alpha; 0.25 gives 63 after truncation.
            paint.setAlpha((int) (mOverlayAlpha * 255));
            canvas.drawPath(path, paint);
            // The superclass draws the icon after the highlight, so the icon sits on top.
            super.onDraw(canvas);
        }

        private float mTouchProgress = 0f;
        private float mOverlayAlpha = 0.25f;
        private boolean mTouching = false;
        /**
         * Becomes true once 350 ms have passed since ACTION_DOWN. Before that, a release does not
         * start the fade; the delayed runnable starts it instead, so the 350 ms expand finishes
         * first.
         */
        private boolean mMotionUpDelayedByDown = false;
        private Handler mAnimationDelayHandler = new Handler();
        /**
         * Runs 350 ms after a press. A tap released at 100 ms has already cleared mTouching, so
         * the fade starts here. A press held to 500 ms is still touching at 350 ms, so only the
         * flag is set and ACTION_UP starts the fade.
         */
        private Runnable mAnimationDelayRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!mTouching)
                alphaOutAnimate();
                mMotionUpDelayedByDown = true;
            }
        };
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A new press cancels any runnable left from an earlier tap before reposting,
                    // so only the latest press's timer fires.
                    mOverlayAlpha = 0.25f;
                    centerExpandAnimate();
                    mTouching = true;
                    mMotionUpDelayedByDown = false;
                    mAnimationDelayHandler.removeCallbacks(mAnimationDelayRunnable);
                    mAnimationDelayHandler.postDelayed(mAnimationDelayRunnable, 350);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Fades only after the 350 ms delay and only if this touch was still inside;
                    // otherwise the runnable handles it or the fade already ran.
                    if (mTouching && mMotionUpDelayedByDown)
                    alphaOutAnimate();
                    mTouching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sliding outside the bounds ends the touch and fades once. The AND below
                    // keeps mTouching false even if the finger comes back inside.
                    boolean touchRect = isTouchRect(ev);
                    if (mTouching && !touchRect && mMotionUpDelayedByDown)
                    alphaOutAnimate();
                    mTouching = mTouching & touchRect;
                    break;
            }
            // The superclass result is returned unchanged, so normal click and long-click handling
            // still runs.
            return super.dispatchTouchEvent(ev);
        }
        public boolean isTouchRect(MotionEvent ev)
        {
            // Coordinates are view-local; the right and bottom edges are excluded.
            return ev.getX() >= 0 && ev.getY() >= 0 && ev.getX() < getWidth() && ev.getY() < getHeight();
        }
        public void setTouchProgress(float value)
        {
            mTouchProgress = value;
            invalidate();
        }
        public void setOverlayAlpha(float value)
        {
            mOverlayAlpha = value;
            invalidate();
        }
        /**
         * Both animators are cancelled first so they never drive the fields at once. Opacity
         * resets to 0.25 and the width grows from 0 to full over 350 ms.
         */
        public void centerExpandAnimate()
        {
            if (mExpandAnimator != null)
                mExpandAnimator.cancel();
            if (mAlphaAnimator != null)
                mAlphaAnimator.cancel();

            mOverlayAlpha = 0.25f;
            mExpandAnimator = ObjectAnimator.ofFloat(this, "touchProgress", 0, 1);
            mExpandAnimator.setDuration(350);
            mExpandAnimator.setInterpolator(mInterpolator);
            mExpandAnimator.start();
        }

        /**
         * Width is pinned to full, without an invalidate, so the animator's first frame redraws a
         * full-width highlight fading from 0.25 to 0.
         */
        public void alphaOutAnimate()
        {
            if (mExpandAnimator != null)
                mExpandAnimator.cancel();
            if (mAlphaAnimator != null)
                mAlphaAnimator.cancel();

            mTouchProgress = 1;
            mAlphaAnimator = ObjectAnimator.ofFloat(this, "overlayAlpha", 0.25f, 0);
            mAlphaAnimator.setDuration(350);
            mAlphaAnimator.setInterpolator(mInterpolator);
            mAlphaAnimator.start();
        }
    }
public static class BarService
	extends AccessibilityService
{
    private WindowManager mWindowManager;
    private View mNavigationView;
    private View mNavigationShowView;
    private NavigationButton mBackButton;
    private NavigationButton mHomeButton;
    private NavigationButton mRecentButton;
    /**
     * True from the reveal gesture until the hide runnable runs; while true, further move events
     * do nothing.
     */
    private boolean mShowing = false;
    private ObjectAnimator mBarAnimator;
    /**
     * This handler carries both the 3000 ms hide runnable and the 350 ms GONE runnable posted in
     * hideNavigationBar. Clearing all of its callbacks on reveal stops a pending GONE from hiding
     * a bar that was just shown again.
     */
    private Handler mHideNavigationHandler = new Handler(Looper.getMainLooper());
    private Runnable mHideNavigationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideNavigationBar();
            mNavigationShowView.setVisibility(View.VISIBLE);
            mShowing = false;
        }
    };
    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(2f);
    /**
     * Showing decelerates into place; hiding accelerates away.
     */
    private AccelerateInterpolator mInterpolatorHide = new AccelerateInterpolator(2f);
    /**
     * Shared by both overlays and all three buttons. Only ACTION_MOVE acts, so a tap on the strip
     * without movement does not reveal the bar. Returning false lets the buttons still receive
     * clicks and run their own touch handling.
     */
    private View.OnTouchListener mNavigationBarTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			switch(motionEvent.getAction())
			{
                case MotionEvent.ACTION_MOVE:
                    if (mShowing)
                    {
                    }
                    else
                    {
                        // The bar must be VISIBLE before it animates; the strip goes away while
                        // the bar is up.
                        mNavigationView.setVisibility(View.VISIBLE);
                        mNavigationShowView.setVisibility(View.GONE);
                        awakenNavigationBar();
                        mHideNavigationHandler.removeCallbacksAndMessages(null);
                        mHideNavigationHandler.postDelayed(mHideNavigationRunnable, 3000);
                        mShowing = true;
                    }
                    break;
            }
			return false;
		}


	};
    public void awakenNavigationBar()
    {
        if (mBarAnimator != null)
            mBarAnimator.cancel();
        // Starts from the current translationY, so a reveal during a hide reverses smoothly from
        // mid-slide.
        mBarAnimator = ObjectAnimator.ofFloat(mNavigationView, "translationY", mNavigationView.getTranslationY(), 0);
        mBarAnimator.setDuration(350);
        mBarAnimator.setInterpolator(mInterpolator);
        mBarAnimator.start();
    }

    public void hideNavigationBar()
    {
        if (mBarAnimator != null)
            mBarAnimator.cancel();
        // Sliding down by 48dp, the bar's own height, moves it fully past the bottom edge; at
        // density 3 that is 144 px.
        mBarAnimator = ObjectAnimator.ofFloat(mNavigationView, "translationY", mNavigationView.getTranslationY(), 48 * AutoSizeUtil.getDensity(this));
        mBarAnimator.setDuration(350);
        mBarAnimator.setInterpolator(mInterpolatorHide);
        mBarAnimator.start();
        // The delay matches the 350 ms slide, so the bar turns GONE and stops taking touches only
        // after it has left the screen.
        mHideNavigationHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mNavigationView.setVisibility(View.GONE);
                }
            }
            , 350);
    }

    @Override
  public void onServiceConnected()
  {
	super.onServiceConnected();
	showToast("服务连接");
	mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    mNavigationView = LayoutInflater.from(this).inflate(com.talratra.navigations.R.layout.navigation_bar, null);
    // Full width and 48dp high. On Android O and later it uses the accessibility overlay window
    // type, otherwise TYPE_PHONE. Not focusable and not touch modal, so touches outside the window
    // go to the apps beneath.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		 WindowManager.LayoutParams.MATCH_PARENT,
		 (int)(AutoSizeUtil.getDensity(this) * 48),
		 Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE,
		 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
		 PixelFormat.TRANSLUCENT 
	);
	params.gravity = Gravity.BOTTOM;
    mWindowManager.addView(mNavigationView, params);
    // Starts hidden at translationY 0, so the first reveal animates from 0 to 0 and the bar simply
    // appears.
    mNavigationView.setVisibility(View.GONE);

    // An empty 16dp view at the bottom edge that catches the move gesture while the bar is hidden.
    mNavigationShowView = new View(this);
    WindowManager.LayoutParams showParams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.MATCH_PARENT,
		(int)(AutoSizeUtil.getDensity(this) * 16),
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
		PixelFormat.TRANSLUCENT 
	);
	showParams.gravity = Gravity.BOTTOM;

    // The ids back, home and recent in the inflated layout must be NavigationButton views, or this
    // assignment fails.
    mBackButton = mNavigationView.findViewById(com.talratra.navigations.R.id.back);
    mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
               performGlobalAction(GLOBAL_ACTION_BACK);
               // Each press restarts the 3000 ms hide timer. Only the hide runnable is removed,
               // not a pending GONE runnable.
               mHideNavigationHandler.removeCallbacks(mHideNavigationRunnable);
               mHideNavigationHandler.postDelayed(mHideNavigationRunnable, 3000);
            }
		});
    mBackButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view)
            {
				try{
                	// If this app is the device owner, the long press clears its persistent
                	// preferred activities and empties the lock-task package list, then sends the
                	// broadcast in every case. Any exception is dropped, and returning true
                	// consumes the long press so no click follows.
                	DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                	ComponentName componentName = new ComponentName(BarService.this, MyDeviceAdminReceiver.class);
                	if(devicePolicy.isDeviceOwnerApp(getPackageName()))
                	{
                	    devicePolicy.clearPackagePersistentPreferredActivities(componentName, getPackageName());
                	    devicePolicy.setLockTaskPackages(componentName, new String[]{});
                	}
                	sendBroadcast(new Intent("android.intent.action.STOP_LOCK_TASK"));
                }
                catch(Exception e)
                {}
                return true;
            }
    });
    mHomeButton = mNavigationView.findViewById(com.talratra.navigations.R.id.home);
    mHomeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                performGlobalAction(GLOBAL_ACTION_HOME);
                mHideNavigationHandler.removeCallbacks(mHideNavigationRunnable);
                mHideNavigationHandler.postDelayed(mHideNavigationRunnable, 3000);
            }
		});
    mRecentButton = mNavigationView.findViewById(com.talratra.navigations.R.id.recent);
    mRecentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                performGlobalAction(GLOBAL_ACTION_RECENTS);
                mHideNavigationHandler.removeCallbacks(mHideNavigationRunnable);
                mHideNavigationHandler.postDelayed(mHideNavigationRunnable, 3000);
            }
		});
    mRecentButton.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View view)
				{
                   // A long press on recents toggles split screen and restarts the hide timer like
                   // a click.
                   performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                   mHideNavigationHandler.removeCallbacks(mHideNavigationRunnable);
                   mHideNavigationHandler.postDelayed(mHideNavigationRunnable, 3000);
				   return true;
				}
			});
    mWindowManager.addView(mNavigationShowView, showParams);
	// The same listener goes on the bar, the strip and each button, so a move anywhere over either
	// overlay can trigger the reveal.
	mNavigationView.setOnTouchListener(mNavigationBarTouchListener);
	mNavigationShowView.setOnTouchListener(mNavigationBarTouchListener);
    mBackButton.setOnTouchListener(mNavigationBarTouchListener);
    mHomeButton.setOnTouchListener(mNavigationBarTouchListener);
    mRecentButton.setOnTouchListener(mNavigationBarTouchListener);
  }

  /**
   * The service reacts to no accessibility events; it exists only for overlay windows and global
   * actions.
   */
  @Override
  public void onAccessibilityEvent(AccessibilityEvent event)
  {

  }

  @Override
  public void onInterrupt()
  {

  }

  @Override
  public void onDestroy()
  {
	super.onDestroy();
	showToast("服务摧毁");
	// Removes the two overlay windows added in onServiceConnected.
	mWindowManager.removeView(mNavigationView);
	mWindowManager.removeView(mNavigationShowView);
  }

  /**
   * Posting to the main looper lets the toast be shown from whatever thread calls this.
   */
  private void showToast(final String msg)
  {
	// 创建一个Handler对象，使用Looper.getMainLooper()获取主线程的Looper  
	new Handler(Looper.getMainLooper()).post(new Runnable() {  
        @Override  
        public void run() {  
            // 在主线程中执行的代码
			Toast.makeText(BarService.this, msg, Toast.LENGTH_SHORT).show();
        }  
    });  
  }
}
/**
 * Admin receiver named in the policy calls of the back button's long press; it supplies the
 * message shown when the user asks to disable the admin.
 */
public static class MyDeviceAdminReceiver extends DeviceAdminReceiver {
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return "禁用后将无法解除屏幕固定";
	}
}
/**
 * Shows the main layout and starts BarService.
 */
public static class MainActivity
  extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.talratra.navigations.R.layout.activity_main);
		startService(new Intent(this, BarService.class));
    }
}

/**
 * Build constants; DEBUG is parsed from a string literal.
 */
public static final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String PACKAGE_NAME = "com.talratra.navigations";
}

/**
 * Resource id constants grouped by resource type; their values must match the packaged resource
 * table.
 */
public static final class R {
    public static final class drawable {
        public static final int sysbar_back = 0x7f060000;
        public static final int sysbar_home = 0x7f060001;
        public static final int sysbar_recent = 0x7f060002;
    }

    public static final class id {
        public static final int back = 0x7f080000;
        public static final int home = 0x7f080001;
        public static final int recent = 0x7f080002;
    }

    public static final class color {
        public static final int AOSP_status_bar_color = 0x7f050000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int navigation_bar = 0x7f030001;
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int AppTheme_NoActionBar = 0x7f040001;
        public static final int AppTheme_NoActionBar_Fullscreen = 0x7f040002;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f070000;
        public static final int device_admin_config = 0x7f070001;
    }
}
}
