// Stand-in for com.daimajia.swipe.util.Attributes of daimajia's AndroidSwipeLayout (not served here).
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        Single, Multiple
    }
}
