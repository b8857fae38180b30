package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

import java.util.EventObject;

/**
 * Base event that carries an event type code.
 */
public abstract class MediaEvent extends EventObject {
    /**
     * Event type code; the subclass alone does not tell which code it carries.
     */
    public final int type;
    public MediaEvent(CloudManager source, int type) {
        super(source);
        this.type = type;
    }
}
