/*
 * Lets HttpClient send a SUBSCRIBE request. The base class handles headers and entity, and only
 * the method name and the target URI are set here.
 */
package com.torletro.upnp;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Apache HttpClient request whose method line is SUBSCRIBE, for GENA event subscriptions.
 */
final class SubscribeRequest extends HttpEntityEnclosingRequestBase {

    /**
     * The string goes through URI.create, so a malformed address throws IllegalArgumentException
     * here.
     */
    public SubscribeRequest(String str)
    {
        super();
        setURI(URI.create(str));
    }

    @Override
    public final String getMethod()
    {
        return "SUBSCRIBE";
    }
}
