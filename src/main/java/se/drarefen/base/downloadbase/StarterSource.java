/*
 * Contract for supplying an ActivityLauncher and for a stop call.
 */
package se.drarefen.base.downloadbase;

public interface StarterSource {

	ActivityLauncher getStarter();
	public void stop();
}
