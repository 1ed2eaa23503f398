// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/**
 * The sender's name and its first settings, handed to BJCastSender.init. Encoding is not rebuilt,
 * so hardwareEncode is not kept.
 */
public class BJCastSenderPara {
    final String name;
    final TranType tranType;
    final PlayMode playMode;
    final int fps;
    final int bitrate;
    final Resolution resolution;

    public BJCastSenderPara(String name, TranType tranType, PlayMode playMode, int fps, int bitrate,
                            Resolution resolution, boolean hardwareEncode) {
        this.name = name;
        this.tranType = tranType;
        this.playMode = playMode;
        this.fps = fps;
        this.bitrate = bitrate;
        this.resolution = resolution;
    }
}
