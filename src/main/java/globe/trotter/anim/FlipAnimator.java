/*
 * Rotates whatever it is started on about the Y axis with a camera, over 500 ms, easing in and
 * out. At the halfway point it hides one child view and shows the other. applyTransformation
 * builds each frame's matrix, and a flag makes the swap run a single time.
 */
package globe.trotter.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view round its vertical axis like a card: the first half turns fromView
 * away, then toView takes its place and the second half turns it to the front.
 * Start it on the layout holding both views.
 */
public class FlipAnimator extends Animation {

	private Camera camera;
	private View fromView;
	private View toView;
	private float centerX;
	private float centerY;
	/**
	 * Stays true after the first swap; nothing resets it.
	 */
	private boolean swapped = false;

	public FlipAnimator(View fromView, View toView, float centerX, float centerY) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		setDuration(500);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Created in initialize rather than the constructor, so it exists before the first
		// applyTransformation.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// 0 to 90 degrees on the first half, then -90 to 0, so the new face is never mirrored.
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			if (!swapped) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
				swapped = true;
			}
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The camera turns about the origin, so the given centre is moved to the origin first and
		// back afterwards, which turns the view about (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
