package com.dev.sacot41.scviewpager;

/**
 * Stand-in for SCViewAnimation, the one class of the SCViewPager library (not served) that the
 * tree's SCViewPager lacks. SCViewPager hands each page scroll to the animations added to it; the
 * app adds none of its own, so this one has no views to move.
 */
public class SCViewAnimation {
    /**
     * Empty: the library's version moves its added views with the page scroll.
     */
    public void applyAnimation(int page, float positionOffset) {
    }
}
