/*
 * Device kinds, each carrying the label string given to its constructor.
 */
package com.torletro.spark.browse2;

public enum DeviceType {

    DLNA_DMS  ("remote"),
    CL_ClOUD  ("clcloud");

    public String label;
    DeviceType (String label)
    {
        this.label = label;
    }
}
