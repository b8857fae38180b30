package com.torletro.dms.spark.upnp;

import java.util.Vector;

/**
 * State variables in order.
 */
public final class StateVariableList extends Vector<StateVariable> {
}
