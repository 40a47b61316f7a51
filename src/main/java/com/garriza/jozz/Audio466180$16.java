package com.garriza.jozz;

/**
 * Track info callback bound to the activity and the item being looked up.
 */
final class Audio466180$16 implements TrackInfoFetcher.Callback {
  final Audio466180 this$0;
  final AudioItem val$item;
  
  Audio466180$16(Audio466180 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message; other errors are dropped.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = message; 
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    Audio466180.access$3300(this.this$0, this.val$item, trackInfo);
  }
}
