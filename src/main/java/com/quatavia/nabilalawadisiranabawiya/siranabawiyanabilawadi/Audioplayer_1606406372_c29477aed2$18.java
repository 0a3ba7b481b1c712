package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * Shows the info dialog with only title and path, as $17 does for null info.
 */
final class Audioplayer_1606406372_c29477aed2$18
  implements Runnable
{
  final Audioplayer_1606406372_c29477aed2 outer;
  final AudioItem item;

  Audioplayer_1606406372_c29477aed2$18(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1606406372_c29477aed2.clearInfoReader(this.outer);
    // Unlike $17, this runs before the fields are filled and before showInfo is set.
    Audioplayer_1606406372_c29477aed2.removeInfoDialog(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.artistName = "";
    this.outer.albumName = "";
    this.outer.genreName = "";
    this.outer.lyricsUrl = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1606406372_c29477aed2.makeInfoText(this.outer);
    this.outer.showInfo = true;
    this.outer.showDialog(2);
  }
}
