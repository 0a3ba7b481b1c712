package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure in a long toast. The track fields stay as they were.
 */
final class Audioplayer_1606406372_c29477aed2$19
  implements Runnable
{
  final Audioplayer_1606406372_c29477aed2 outer;

  Audioplayer_1606406372_c29477aed2$19(Audioplayer_1606406372_c29477aed2 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
