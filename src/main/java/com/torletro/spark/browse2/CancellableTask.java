/*
 * Base for runnable tasks sharing an atomic cancel flag that run() polls; reset() clears it again.
 */
package com.torletro.spark.browse2;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellableTask implements Runnable {
	public AtomicBoolean cancelFlag = new AtomicBoolean(false);

	public void cancel() {
		cancelFlag.set(true);
	}

	public final boolean isCancelled() {
		return cancelFlag.get();
	}

	public void reset() {
		cancelFlag.set(false);
	}
}
