/*
 * Builds a layout animation in which each child of a view group fades in while sliding up into
 * place, both over one configurable duration, with each child's start staggered after the previous
 * one.
 */
package globe.trotter.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class GoogleNowAmin  {
	 
	 /**
	  * Duration in milliseconds, shared by the fade and the slide so both finish together.
	  */
	 private int time;

	public GoogleNowAmin(int _time){
		 this.time=_time;
	 }

	public LayoutAnimationController getController()
	 {
	  // Passing true makes both animations in the set use the set's interpolator.
	  AnimationSet set = new AnimationSet(true);
	   
	  Animation animation = new AlphaAnimation(0.0f, 1.0f); 
	  animation.setDuration(this.time);
	  set.addAnimation(animation);
	   
	  // children slide up from five times their own height
	  animation = new TranslateAnimation(
	  TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 
	  0.0f,TranslateAnimation.RELATIVE_TO_SELF, 5.0f,
	  TranslateAnimation.RELATIVE_TO_SELF, 0.0f); 
	  animation.setDuration(this.time);
	  set.addAnimation(animation);
	   
	  // The delay is a fraction of the child animation's duration; with 400 ms each child starts
	  // 100 ms after the one before it.
	  return new LayoutAnimationController(set, 0.25f);
	 }
	
}
