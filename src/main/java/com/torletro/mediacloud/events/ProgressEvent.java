/*
 * Progress event, open to subclassing, passing its source and type code upward.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

/**
 * The progress event.
 */
public class ProgressEvent extends MediaEvent {
    public ProgressEvent(CloudManager source, int type) {
        super(source, type);
    }
}
