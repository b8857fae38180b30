/*
 * An HTTP request whose method is UNSUBSCRIBE, built on the entity-enclosing base; the string
 * constructor sets the target URI.
 */
package com.torletro.upnp;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

final class UnsubscribeRequest extends HttpEntityEnclosingRequestBase {
    public UnsubscribeRequest() {
        super();
    }

    public UnsubscribeRequest(String str) 
    {
        super();
        setURI(URI.create(str)); // This will parse & assign URL.
    }

    @Override
    public final String getMethod() 
    {
        return "UNSUBSCRIBE";
    }
}
