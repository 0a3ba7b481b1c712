package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * Passes load results for one AudioItem back to the outer class.
 */
final class Audioplayer_1606406372_c29477aed2$16
  implements TrackLoader.Listener
{
  final Audioplayer_1606406372_c29477aed2 outer;
  final AudioItem item;

  Audioplayer_1606406372_c29477aed2$16(Audioplayer_1606406372_c29477aed2 paramAudioplayer_1606406372_c29477aed2, AudioItem paramAudioItem) {
    this.outer = paramAudioplayer_1606406372_c29477aed2;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackData paramResult)
  {
    Audioplayer_1606406372_c29477aed2.playTrack(this.outer, this.item, paramResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only ERROR_FAILED and ERROR_NOT_STARTED record the file name as pending. Other codes are ignored.
    if ((paramInt == TrackLoader.ERROR_FAILED) || (paramInt == TrackLoader.ERROR_NOT_STARTED)) {
      this.outer.pendingFileName = paramString;
    }
  }
}
