package com.ralsalin.tinder;

public class Orientations {

    /**
     * Ordered stacks the cards straight; Disordered tilts each one a little.
     */
    public enum Orientation {
        Ordered, Disordered
    }
}
