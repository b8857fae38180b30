/*
 * Stores one header or parameter as a public, mutable name and value pair; ParameterList holds
 * these.
 */
package com.torletro.dms.spark.http;

/**
 * A name and value pair: a query parameter or a header line.
 */
public final class HttpParameter {
    public String name;
    public String value;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
