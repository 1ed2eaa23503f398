// Stand-in for the casting SDK, which can't be had: see stubs/ in the README.
package com.ixtavik.project.sender;

/** What the sender reports, from its own threads. */
public interface BJCastSenderListener {
    void onCaptureStop();

    void onDiscoverRender(BJCastRender render);

    void onLostRender(BJCastRender render);

    void onCreateCtrlSessionFailed(int errorCode);

    void onNotifyFullScreenStatus(int status);
}
