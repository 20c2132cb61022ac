/*
 * Animates a view's layout height between zero and a fixed target by rewriting its layout params
 * on every frame and asking for a new layout.
 */
package globe.trotter.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view from no height up to the given height (expand true), or closes it from that height
 * down to none (expand false).
 */
public class DropDownAnim extends Animation {

	private final int targetHeight;
	private final View view;
	private final boolean expand;

	public DropDownAnim(View view, int targetHeight, boolean expand) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.expand = expand;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight;
		// With a target of 200 at interpolatedTime 0.25, expanding gives 50 and collapsing gives
		// 150; the int cast rounds down.
		if (expand)
			newHeight = (int) (targetHeight * interpolatedTime);
		else
			newHeight = (int) (targetHeight * (1 - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
