// Stand-in for the Unity engine's IUnityPlayerLifecycleEvents: the callbacks that the player makes
// to its host Activity. The real engine is not part of this build.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
