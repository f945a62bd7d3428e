/*
 * Gives AudioService the soundboard's action-name prefix; that prefix is all it changes.
 */
package com.cyrivel.sounds.cat;

/** The AudioService that the soundboard screen binds; its actions live under com.cyrivel.sounds.cat.soundboard.action. */
public class SoundboardService extends AudioService {
	@Override
	protected String getActionPrefix() {
		return "com.cyrivel.sounds.cat.soundboard.action.";
	}
}
