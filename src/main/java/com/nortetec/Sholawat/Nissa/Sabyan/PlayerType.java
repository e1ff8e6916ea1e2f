/*
 * A plain two-value choice with no behaviour of its own.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/**
 * How remote audio is played: streamed as it arrives, or downloaded to the cache first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
