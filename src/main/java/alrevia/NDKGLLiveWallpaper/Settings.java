/*
 * Declares an activity that adds nothing to the Activity defaults.
 */
package alrevia.NDKGLLiveWallpaper;

import android.app.Activity;

public class Settings extends Activity
{
}
