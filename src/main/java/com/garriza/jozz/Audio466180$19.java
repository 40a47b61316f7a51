package com.garriza.jozz;

import android.widget.Toast;

final class Audio466180$19 implements Runnable {
  final Audio466180 this$0;
  
  Audio466180$19(Audio466180 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast; no track info fields change.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
