/*
 * Declares a single callback that receives an Animation once it has ended.
 */
package com.ralsalin.utils.animations;

import android.view.animation.Animation;

public interface AnimationListener {
    public abstract void onAnimationEnd(Animation animation);
}
