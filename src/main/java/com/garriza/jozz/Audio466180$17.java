package com.garriza.jozz;

/**
 * Fills the track info fields from fetched metadata and shows dialog 2.
 */
final class Audio466180$17 implements TrackMetadataCallback {
  final Audio466180 this$0;
  
  final AudioItem val$item;
  
  Audio466180$17(Audio466180 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.this$0.removeDialog(3);
    Audio466180.access$5300(this.this$0);
    // Title and description always come from the item. Null metadata leaves artist, album and year
    // empty.
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null) {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio466180.access$5100(this.this$0);
    // All fields and this flag are set before showDialog(2), which runs last.
    this.this$0.showingTrackInfo = true;
    Audio466180.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
