package dev.brivezo.plugin.event;

/**
 * Best match event, each plugin listening to this event can add a resource to the list of resource that it can handle,
 * then the system finds the best match for the event and calls only this plugin
 */
public class PluginShowHelpEvent extends PluginEvent {

}
