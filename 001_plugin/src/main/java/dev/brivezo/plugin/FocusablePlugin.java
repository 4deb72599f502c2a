package dev.brivezo.plugin;

/**
 * Each plugin must implement this interface in order to notify a core app about its status
 * 
 * If plugin isn't focused then the app can "throttle down" the event loop of the plugin
 * 
 *
 */
public interface FocusablePlugin {

	/**
	 * Called when the plugin is focuses and the events loop needs to wake up and work at OS level FPS what being said that some events can be throttled while app isn't using this plugin
	 */
	void onFocusGained();
	
	/**
	 * Called after the plugin is was blocked and the events loop can be throttled down
	 */
	void onFocusLost();
	
}
