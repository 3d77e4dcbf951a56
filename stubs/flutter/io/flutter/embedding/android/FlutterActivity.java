// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in: the Activity that hosts a Flutter app.
 */
public class FlutterActivity extends Activity {
}
