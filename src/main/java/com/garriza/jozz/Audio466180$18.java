package com.garriza.jozz;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio466180$18 implements Runnable {
  final Audio466180 this$0;
  
  final AudioItem val$item;
  
  Audio466180$18(Audio466180 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio466180.access$5300(this.this$0);
    // Unlike the metadata path, access$5500 runs here before the fields and the flag are set.
    Audio466180.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio466180.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
