/*
 * Holds one playback position that DWReplayPlayer posts for playback retries.
 */
package com.bokecc.sdk.mobile.live.replay;

class PlaybackPosition {
	
	private long position = 0;
	
	public PlaybackPosition(long position) { 
		this.position = position;
	}
	
	public long getPosition() {
		return position;
	}
	
 }
