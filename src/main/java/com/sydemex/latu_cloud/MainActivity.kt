/*
 * Hosts the Flutter engine as an Android activity, adding nothing itself.
 */
package com.sydemex.latu_cloud

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
