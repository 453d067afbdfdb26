package com.ralsalin.utils.animations;

/**
 * Receives the animation once it has ended.
 */
public interface AnimationListener {
    public abstract void onAnimationEnd(Animation animation);
}
