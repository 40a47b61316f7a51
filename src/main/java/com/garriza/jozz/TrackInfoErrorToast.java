/*
 * Closes the activity's managed dialog 3, then shows a long toast saying the track info could not
 * be got.
 */
package com.garriza.jozz;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio466180 activity;
  
  TrackInfoErrorToast(Audio466180 audio) {
    this.activity = audio;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
