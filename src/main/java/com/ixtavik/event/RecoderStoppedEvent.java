/*
 * Carries no data; posting it is the whole signal to event-bus subscribers.
 */
package com.ixtavik.event;

/**
 * 屏幕录制结束信号
 */
public class RecoderStoppedEvent {
    public RecoderStoppedEvent(){

    }
}
