// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics): image drawing with a
// horizontal flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  /** manipulation 8192 flips the image horizontally, 0 draws it as it is */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
