/*
 * One callback carries the ended task's ticket back to its owner.
 */
package com.torletro.spark.browse2;

/**
 * Told by a BrowseTask when it has ended, so the owner can drop it from its active tasks.
 */
public interface BrowseListener {
    void onBrowseTerminated(String ticket);
}
