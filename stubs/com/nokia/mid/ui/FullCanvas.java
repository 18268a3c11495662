// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas): a Canvas that uses the
// whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    // Set before subclass fields read getWidth() and getHeight().
    setFullScreenMode(true);
  }
}
