/*
 * Replays an Animation on a View by listening for each end of the animation and starting it again
 * on the same view. The two-argument constructor sets count to -1, which repeats without end;
 * otherwise count is how many replays follow the first run, and it drops by one at each end.
 * Nothing runs until start() is called, which both starts the animation and registers this object
 * as its listener.
 */
package com.ralsalin.utils.animations;

import android.view.View;
import android.view.animation.Animation;

public class AnimationRepeater implements Animation.AnimationListener {

    private View view;
    private Animation animation;
    private int count;

    public AnimationRepeater(View view, Animation animation) {

        this.view = view;
        this.animation = animation;
        this.count = -1;
    }

    public AnimationRepeater(View view, Animation animation, int count) {

        this.view = view;
        this.animation = animation;
        this.count = count;
    }

    public void start() {

        view.startAnimation(animation);
        // Registering this object sends each end of the animation to onAnimationEnd below, which
        // drives all the replays.
        this.animation.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {


    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // a count of -1 repeats forever
        if (count==-1) {
            view.startAnimation(animation);
        } else if ((count-1)>=0) {
            view.startAnimation(animation);
            count = count - 1;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
