/*
 * Stand-in for Unity's UnityPlayerActivity, the engine's activity. It renders nothing: a plain
 * activity for the project's activities to extend.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
