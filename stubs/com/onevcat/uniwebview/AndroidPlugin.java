/*
 * Stand-in for the UniWebView plugin's activity: the engine's activity with no web view.
 */
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}
