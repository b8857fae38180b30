package com.torletro.network.request;

import com.torletro.network.NetworkManager;

/**
 * This class used to store error or exception.
 */
public final class ErrorResult {
	/**
	 * Either field may be null; tasks pass a status or an exception, not both.
	 */
	private final NetworkManager.ResultStatus status;
	public final Exception exception;

	public ErrorResult(NetworkManager.ResultStatus status, Exception exception) {
		this.status = status;
		this.exception = exception;
	}

	/**
	 * A non-OK status is reported before the exception.
	 */
	@Override
	public final String toString() {
		// An OK status with no exception falls through to the final message.
		if (null != status && status != NetworkManager.ResultStatus.OK) {
			return "mStatus is not OK: " + status.toString();
		}
		if (null != exception) {
			return exception.toString();
		}
		return "Both mStatus and mException are null";
	}
}
