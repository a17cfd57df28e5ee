/*
 * Touch listener for the cardboard view. A touch that lifts less than 10 pixels from its down
 * point on both axes toggles the overlay. Every event, tap or drag, is still sent to
 * cardboardView, and true is returned so the whole gesture keeps arriving here.
 */
package com.gallalio.android.fuav;

import android.view.MotionEvent;
import android.view.View;

final class SecondaryTouchListener implements View.OnTouchListener {
    private float downX;
    private float downY;

    final MainActivity activity;

    SecondaryTouchListener(MainActivity activity) {
        this.activity = activity;

        downX = 0;
        downY = 0;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch(event.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN:
		        downX = event.getX();
		        downY = event.getY();
		        break;
	        case MotionEvent.ACTION_UP:
		        // A touch that barely moved counts as a tap
		        if(Math.abs(event.getX() - downX) < 10.0f && Math.abs(event.getY() - downY) < 10.0f) {
			        MainActivity.toggleOverlay(activity);
		        }
		        break;
	        default:
		        break;
        }

        activity.cardboardView.dispatchTouch(event);

	    return true;
    }
}
