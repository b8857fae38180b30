/*
 * Final logout event that passes its CloudManager source and type code upward.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

/**
 * The logout event.
 */
public final class LogoutEvent extends MediaEvent {
    public LogoutEvent(CloudManager source, int type) {
        super(source, type);
    }
}
