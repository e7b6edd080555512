package com.twotoasters.hoot2tweet.customview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.twotoasters.hoot2tweet.R;

import java.util.Random;
import java.util.WeakHashMap;

/**
 * Hootie is the representation of our beloved owl mascot.  This class is responsible for the owl
 * randomly blinking in a sequence of different animation loops.
 *
 */
public class Hootie extends ImageView {
	
	static final String TAG = "Hootie";
	
	/**
	 * Shared by all Hootie views, keyed 0 to 3 by the animation constants below.
	 */
	static WeakHashMap<Integer, AnimationDrawable> drawables = new WeakHashMap<Integer, AnimationDrawable>();
	private boolean hootieAwake = true;
	/**
	 * -1 means nothing chosen yet. Because nextAnim starts at 0 and the loop only draws while it
	 * matches, the first pick is always BLINK.
	 */
	private int lastAnim = -1;
	private int secondToLast = -1;
	private Handler handler = new Handler();
	private static final int BLINK = 0;
	private static final int GLANCE = 1;
	private static final int HALF_BLINK = 2;
	private static final int TWITCH = 3;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public Hootie(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public Hootie(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Hootie(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The blink cycle starts as soon as the view is built.
		blinkHootieBlink();
	}
	
	/**
	 * Tells hootie to stop blinking
	 */
	public void sleepHootie() {
		hootieAwake = false;
	}
	
	/**
	 * Tells hootie to start blinking
	 */
	public void wakeUpHootie() {
		hootieAwake = true;
		blinkHootieBlink();
	}
	
	/**
	 * Awakes hootie if true, else tells hootie to sleep
	 * @param shouldHootieWake
	 */
	public void wakeUpHootie(boolean shouldHootieWake){
		if(shouldHootieWake){
			wakeUpHootie();
		} else {
			sleepHootie();
		}
	}
	
	/**
	 * Runnable that makes hootie blink blink again
	 */
	Runnable runHootieAgain = new Runnable() {
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// keep blinking only while awake and the window has focus;
			// otherwise show Hootie with closed eyes
			if(hootieAwake && hasWindowFocus()){
				blinkHootieBlink();
			} else {
				setImageResource(R.drawable.ic_hootie_anim2_closed);
			}
		}
	};
	
	/**
	 * Runs a random animation and schedules the next one after it finishes
	 */
	private void blinkHootieBlink() {		
		int duration = runAnimation();
		blinkAgain(duration);
	}

	/**
	 * Retrieves the random hootie animation and runs it
	 * 
	 * @return	the entire duration of the animation, which may be all of the frames
	 * collectively
	 */
	private int runAnimation(){
		setImageDrawable(blinkRandomizer());
		// Null when the animation could not be loaded.
		AnimationDrawable anim = (AnimationDrawable) getDrawable();
		if(anim != null) { 
			int duration = 0;
			for ( int i = 0; i < anim.getNumberOfFrames(); i++ ) {
				duration += anim.getDuration(i);
			}
			// Stopping first makes start run again from the first frame if the drawable is already
			// running.
			anim.stop();
			anim.start();
			return duration;
		}
		
		// With no animation Hootie goes to sleep; the scheduled run then shows the closed-eyes
		// image after 100 ms.
		sleepHootie();
		return 0;
	}
	
	/**
	 * Chooses a random animation between 0 and 3, differing from the last two chosen
	 * 
	 * @return	hootie animated drawable
	 */
	private Drawable blinkRandomizer() {
		int nextAnim = 0;
		// At most two of the four values are excluded, so the loop ends. For example, with last 1
		// and second-to-last 3, the result is 0 or 2.
		while (nextAnim == lastAnim || nextAnim == secondToLast) {
			nextAnim = new Random().nextInt(4);
		}
		secondToLast = lastAnim;
		lastAnim = nextAnim;
		
		return getNextAnimation(nextAnim);
	}
	
	/**
	 * Reruns the hootie animation periodically with the delay provided
	 * 
	 * @param duration 	time to wait until hootie should blink again
	 */
	private void blinkAgain(int duration) {
		// The next run waits for the whole animation plus 100 ms. For frames of 200, 100 and 200
		// ms that is 600 ms. The Handler posts to the looper of the thread that built the view, and
		// a run still pending is dropped so that only one chain goes on.
		handler.removeCallbacks(runHootieAgain);
		handler.postDelayed(runHootieAgain, duration + 100);					
	}
	
	/**
	 * Retrieve the animation from a weak hash map
	 * 
	 * @param i	integer key of the drawable
	 * @return	the next hootie animation
	 */
	private Drawable getNextAnimation(int i){
		Drawable d = drawables.get(i);
		if(d == null){
			try {
				populateMap();
				d = drawables.get(i);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// After an OutOfMemoryError, d stays null and the caller puts Hootie to sleep.
				System.gc();
			}
		}
		return d;
	}
	
	/**
	 * Populates the map with next animation
	 * @throws OutOfMemoryError
	 */
	private void populateMap() throws OutOfMemoryError {
		// The keys match the values blinkRandomizer draws, 0 to 3.
		drawables.put(BLINK, (AnimationDrawable) getResources().getDrawable(R.anim.hootie_blink));
		drawables.put(GLANCE, (AnimationDrawable) getResources().getDrawable(R.anim.hootie_glance));
		drawables.put(HALF_BLINK, (AnimationDrawable) getResources().getDrawable(R.anim.hootie_half_blink));
		drawables.put(TWITCH, (AnimationDrawable) getResources().getDrawable(R.anim.hootie_twitch));
	}
}
