/*
 * Single callback that MediaObserverRegistry invokes when media content changes.
 */
package com.torletro.spark.bucket;

public interface ChangeListener {
    public void onChange();
}
