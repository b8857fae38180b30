/*
 * Keeps a set of player State flags that threads change and wait on. add, remove and clear change
 * the set under the object's monitor and then call notifyAll, which wakes every thread blocked in
 * waitFor so it checks its condition again. The wait helpers wrap a test of the set in a Callable,
 * and waitFor runs that test while it holds the same monitor.
 */
package com.torletro.media;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

final class StateSet {
	enum State {
		PLAYING,
		FIRST_FRAME,
		PREPARING,
		PREPARED, 

		AT_EOS,
		AUDIO_AT_EOS,
		VIDEO_AT_EOS,
		INPUT_AT_EOS,
		PREPARE_CANCELLED,
		SEEK_PREVIEW,
		AUDIO_RUNNING,
		AUDIOPLAYER_STARTED,
		WANT_SURFACE,
		SKIP_AUDIO
	}

	private final Set<State> mStates = EnumSet.noneOf(State.class);
	private final Set<State> mReadOnlyStates = Collections.unmodifiableSet(mStates);

	public final synchronized boolean add(State state) {
		boolean result = mStates.add(state);
		notifyAll();
		return result;
	}

	public final synchronized boolean remove(State state) {
		boolean result = mStates.remove(state);
		notifyAll();
		return result;
	}

	public final synchronized void clear() {
		mStates.clear();
		notifyAll();
	}

	public final synchronized boolean contains(State state) {
		return mStates.contains(state);
	}

	public final Set<State> view() {
		return mReadOnlyStates;
	}

	public final boolean waitAllOf(long timeout, State targetState, State... targetStates) {
		final Set<State> states = EnumSet.of(targetState, targetStates);
		return waitFor(timeout, new Callable<Boolean>() {
							@Override
							public Boolean call() {
								return mStates.containsAll(states);
							}
						});
	}

	public final boolean waitAnyOf(long timeout, State targetState, State... targetStates) {
		final Set<State> states = EnumSet.of(targetState, targetStates);
		return waitFor(timeout, new Callable<Boolean>() {
							@Override
							public Boolean call() {
								// removeAll returns true when states shares at least one flag with
								// mStates. It also takes those flags out of the local copy, but a
								// true result ends the wait.
								return states.removeAll(mStates);
							}
						});
	}

	public final boolean waitNoneOf(long timeout, final State state0, final State... otherStates) {
		return waitFor(timeout, new Callable<Boolean>() {
							@Override
							public Boolean call() {
								Set<State> states = EnumSet.of(state0, otherStates);
								states.retainAll(mStates);
								return states.isEmpty();
							}
						});
	}

	public final boolean waitNoneOf(long timeout, final State state) {
		return waitFor(timeout, new Callable<Boolean>() {
							@Override
							public Boolean call() {
								return !mStates.contains(state);
							}
						});
	}

	public final boolean waitFor(long timeout, Callable<Boolean> trigger) {
		final long start = System.nanoTime();
		try {
			long now = start;
			// timeout is in milliseconds and is scaled to nanoseconds, and zero or negative means
			// no limit; e.g. a timeout of 50 sets the deadline 50,000,000 ns after start.
			final long deadline = timeout > 0? (start + timeout * 1000000): Long.MAX_VALUE;
			synchronized (this) {
				while (now < deadline) {
					if (trigger.call()) {
						return true;
					}
					try {
						// wait(0) would block without limit, so wait at least 1 ms
						wait(Math.max(1L, (deadline - now) / 1000000));
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						return false;
					}
					now = System.nanoTime();
				}
				// One last check after the deadline, so a change made just as time ran out still
				// counts.
				return trigger.call();
			}
		} catch (Throwable ignored) { }
		return false;
	}
}
