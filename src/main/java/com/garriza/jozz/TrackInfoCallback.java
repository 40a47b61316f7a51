package com.garriza.jozz;

/**
 * Passes a TrackInfoFetcher result to the Audio466180 activity: track info is shown for the item
 * given at construction, and some error messages are kept.
 */
final class TrackInfoCallback implements TrackInfoFetcher.Callback {
  final Audio466180 activity;
  final AudioItem item;
  
  TrackInfoCallback(Audio466180 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message in lastBadHtml; all other codes are ignored.
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = message; 
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
