/*
 * Names the stages of loading, expanding and saving a playlist, with a success, error and
 * cancelled outcome for each.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/**
 * The playlist managers' progress, stored by name in their preferences and sent in their
 * broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
