package com.lanvivel.missedcallalertplus.lib;

/**
 * The app's preferences: the default file of Lanvivel2FileDB under the name that L and Lanvivel2Dialer use.
 */
public class Lanvivel2Pref extends Lanvivel2FileDB {
}
