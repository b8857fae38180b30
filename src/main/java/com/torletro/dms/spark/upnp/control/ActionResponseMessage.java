/*
 * Builds the SOAP body of a successful action reply: an element named after the action plus
 * "Response" in the service type's namespace, holding one element per argument in list order.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;

/**
 * The SOAP response of a successful action. Argument values are written as given: callers pass
 * values that are already XML-escaped where needed.
 */
public final class ActionResponseMessage extends ControlResponse {

    public final void setResponse(String actionName, String serviceType, ArgumentList arguments) {
        // Always status 200; errors go through ControlResponse.setError instead.
        statusCode = 200;
        StringBuilder body = new StringBuilder("<u:").append(actionName).append("Response xmlns:u=\"")
                .append(serviceType).append("\">");
        for (int i = 0; i < arguments.size(); i++) {
            Argument argument = arguments.getArgument(i);
            // Names and text are inserted raw, so an argument named Result with text 1 gives
            // <Result>1</Result>.
            body.append('<').append(argument.getName()).append('>').append(argument.getValue().text)
                    .append("</").append(argument.getName()).append('>');
        }
        body.append("</u:").append(actionName).append("Response>");
        setEnvelope(body.toString());
    }
}
