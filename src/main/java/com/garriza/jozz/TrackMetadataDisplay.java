/*
 * Receives a track's metadata and fills the activity's track info fields from it and from the
 * item's title and description. It then closes managed dialog 3, clears metadataTask and
 * pendingTrackItem, and shows dialog 2 with those fields.
 */
package com.garriza.jozz;

final class TrackMetadataDisplay implements TrackMetadataCallback {
  final Audio466180 activity;
  
  final AudioItem item;
  
  TrackMetadataDisplay(Audio466180 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year in place of tags.
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Cleared before showDialog, so the pending item is not fetched again once its info is shown.
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
