package com.brivania.java.android.ui;

import android.view.View;

/**
 * Animations of the floating "+" button and its dialer buttons; the dialer buttons' visibility
 * is the dialer's open state.
 */
public class Fab {

	/** Start delay (ms) of the dialer button at that position: the buttons pop out one after the other. */
	public static long computeStartDelay(int position) {
		return (position - 1) * 50L;
	}

	/** Opens (VISIBLE, pops out) or closes (GONE) a dialer button. */
	public static void animateFabDialerButton(View button, long startDelay) {
		button.animate().cancel();
		if (button.getVisibility() == View.VISIBLE) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setScaleX(0.5f);
			button.setScaleY(0.5f);
			button.setVisibility(View.VISIBLE);
			button.animate().scaleX(1f).scaleY(1f).setStartDelay(startDelay);
		}
	}

	/** Turns the "+" into an "x" when the dialer opens and back when it closes. */
	public static void animateMainFab(View fab, boolean wasVisible) {
		fab.animate().rotation(wasVisible ? 0f : 45f);
	}
}
