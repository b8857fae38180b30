/*
 * Final open event passing its CloudManager source and type code upward.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

public final class OpenEvent extends MediaEvent {
    public OpenEvent(CloudManager source, int type) {
        super(source, type);
    }
}
