// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/** How the receiver plays the stream. */
public enum PlayMode {
    REALTIME,
    MEDIA,
    NORMAL
}
