package com.lanvivel.missedcallalertplus;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the ad banner: ads are not rebuilt here. It holds the members MainActivity calls and
 * leaves the banner slot empty, so onMyAdOpended is never called.
 */
public class MyAdView {
    public MyAdView(AppCompatActivity activity) {
    }

    public void onMyAdOpended() {
    }

    public void create(int layoutId) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
