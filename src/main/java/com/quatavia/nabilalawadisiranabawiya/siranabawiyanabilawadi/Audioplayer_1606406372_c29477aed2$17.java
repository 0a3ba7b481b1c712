package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * Fills the outer track fields from the received info, then shows dialog 2.
 */
final class Audioplayer_1606406372_c29477aed2$17
  implements TrackInfoCallback
{
  final Audioplayer_1606406372_c29477aed2 outer;
  final AudioItem item;

  Audioplayer_1606406372_c29477aed2$17(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1606406372_c29477aed2.clearInfoReader(this.outer);
    this.outer.trackTitle = this.item.title;
    // A null info clears artist, album and genre, so values from the previous track are not shown.
    if (trackInfo != null)
    {
      this.outer.artistName = trackInfo.artist;
      this.outer.albumName = trackInfo.album;
      this.outer.genreName = trackInfo.genre;
    }
    else
    {
      this.outer.artistName = "";
      this.outer.albumName = "";
      this.outer.genreName = "";
    }
    // The lyrics URL is always cleared, whether or not info arrived.
    this.outer.lyricsUrl = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1606406372_c29477aed2.makeInfoText(this.outer);
    // showInfo is set before showDialog(2).
    this.outer.showInfo = true;
    Audioplayer_1606406372_c29477aed2.removeInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
