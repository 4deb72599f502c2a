package dev.brivezo.plugin.event;

/**
 * Emitted by a plugin when main application wants to close
 */
public class PluginApplicationExitEvent extends PluginEvent {

}
