/*
 * Shows a track's own title and description as its info on the activity: run() removes dialog 3,
 * clears metadataTask and pendingTrackItem, fills the info fields and shows dialog 2.
 */
package com.garriza.jozz;

final class ItemInfoDisplay implements Runnable {
  final Audio466180 activity;
  
  final AudioItem item;
  
  ItemInfoDisplay(Audio466180 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    // Unlike the metadata path, pendingTrackItem is cleared here before the fields and the flag are set.
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Blanking the other fields keeps values from a track shown earlier out of this one's info.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The info opens scrolled to its top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
