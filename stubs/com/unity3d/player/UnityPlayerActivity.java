// Stand-in for Unity's UnityPlayerActivity (the engine's Java side, served by no registry): the
// activity the engine runs in; here a plain Activity with no engine view.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
