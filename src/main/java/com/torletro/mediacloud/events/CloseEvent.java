/*
 * Close event holding its CloudManager source and an int type code.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

public final class CloseEvent extends MediaEvent {
    public CloseEvent(CloudManager source, int type) {
        super(source, type);
    }
}
