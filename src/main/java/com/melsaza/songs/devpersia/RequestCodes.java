package com.melsaza.songs.devpersia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so no two pending intents share one.
 */
final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return next.getAndIncrement();
	}
}
