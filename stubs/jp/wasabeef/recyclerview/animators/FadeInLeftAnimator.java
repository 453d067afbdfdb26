// Stand-in for jp.wasabeef.recyclerview.animators.FadeInLeftAnimator of wasabeef's
// recyclerview-animators: the served 1.x lacks RecyclerView 23's ItemAnimator methods.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInLeftAnimator extends DefaultItemAnimator {
}
