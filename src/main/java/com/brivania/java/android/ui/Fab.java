package com.brivania.java.android.ui;

import android.content.res.Resources;
import android.view.View;

/**
 * Animations of the floating "+" button and its dialer buttons. The dialer buttons sit at their
 * open places below the "+" button; their visibility is the dialer's open state.
 */
public class Fab {

	private static final int DIALER_STEP_DP = 56;

	/** Vertical offset (px) from the dialer button at the given position to the "+" button. */
	public static float computePositionIndex(int position) {
		return -position * DIALER_STEP_DP * Resources.getSystem().getDisplayMetrics().density;
	}

	/** Opens (VISIBLE, slides out of the "+" button) or closes (GONE) a dialer button. */
	public static void animateFabDialerButton(View button, float offset) {
		button.animate().cancel();
		if (button.getVisibility() == View.VISIBLE) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setTranslationY(offset);
			button.setAlpha(0f);
			button.setVisibility(View.VISIBLE);
			button.animate().translationY(0f).alpha(1f);
		}
	}

	/** Turns the "+" into an "x" when the dialer opens and back when it closes. */
	public static void animateMainFab(View fab, boolean wasVisible) {
		fab.animate().rotation(wasVisible ? 0f : 45f);
	}
}
