/*
 * Lets callers filter elements with accepts and score them as doubles.
 */
package com.torletro.face.stats;

public interface Evaluator<T> {

    boolean accepts(T element);

    double evaluate(T element);

}
