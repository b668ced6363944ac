/*
 * Receives finished data and progress values for a queued download.
 */
package com.peltavio.heros.version.loader;

public interface MassNetLoaderCallback<T, P> {
	void onLoaded(T data);
	void onProgressUpdate(P percent);
}
