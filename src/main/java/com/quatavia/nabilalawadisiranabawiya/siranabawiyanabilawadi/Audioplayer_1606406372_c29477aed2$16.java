package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * Passes load results for one AudioItem back to the outer class.
 */
final class Audioplayer_1606406372_c29477aed2$16
  implements TrackLoader.Listener
{
  final Audioplayer_1606406372_c29477aed2 outer;
  final AudioItem item;

  Audioplayer_1606406372_c29477aed2$16(Audioplayer_1606406372_c29477aed2 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackData trackData)
  {
    Audioplayer_1606406372_c29477aed2.playTrack(this.outer, this.item, trackData);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only ERROR_FAILED and ERROR_NOT_STARTED record the file name as failed. Other codes are
    // ignored.
    if ((code == TrackLoader.ERROR_FAILED) || (code == TrackLoader.ERROR_NOT_STARTED)) {
      this.outer.failedFileName = message;
    }
  }
}
