// Stand-in for the channel SDK's Extend: the channel numbers of this stand-in channel. The real
// SDK is not part of this build.
package com.quicksdk;

public class Extend {
    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    public int getChannelType() {
        // Fixed at 1 here; the channel SDK returns the type of the channel the game is packaged
        // for.
        return 1;
    }

    public int getParentChannelType() {
        return 1;
    }
}
