/*
 * Final sync event passing its CloudManager source and type code to MediaEvent.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

/**
 * The sync event.
 */
public final class SyncEvent extends MediaEvent {
    public SyncEvent(CloudManager source, int type) {
        super(source, type);
    }
}
