// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/** Resolution of the cast stream. */
public enum Resolution {
    RESOLUTION_1080P,
    RESOLUTION_720P
}
