// Stand-in for the phone's Nokia UI API (no registry serves it): a MIDP Canvas that covers
// the whole screen, with no soft-key labels of its own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
