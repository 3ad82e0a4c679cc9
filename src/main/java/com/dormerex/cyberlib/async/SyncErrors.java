/*
 * Sync failure reasons for task results; only Unknown is defined.
 */
package com.dormerex.cyberlib.async;

public enum SyncErrors {
	Unknown
}
