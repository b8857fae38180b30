/*
 * Login event, open to subclassing, holding its CloudManager source and type code.
 */
package com.torletro.mediacloud.events;

import com.torletro.mediacloud.CloudManager;

/**
 * The login event.
 */
public class LoginEvent extends MediaEvent {
    public LoginEvent(CloudManager source, int type) {
        super(source, type);
    }
}
