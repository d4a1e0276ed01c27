// Stand-in for the Unity game's activity (the engine is not rebuilt): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
