/*
 * Event carrying the error code reported when creating a control session fails.
 */
package com.ixtavik.event;

public class CreateCtrlSessionFailedEvent {
    private int errorCode;
    public int getErrorCode() {
        return errorCode;
    }

    public CreateCtrlSessionFailedEvent(int errorCode){
        this.errorCode = errorCode;
    }
}
