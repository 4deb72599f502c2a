package dev.brivezo.plugin;

import lombok.Data;

/**
 * A menu item that a plugin offers for a resource
 */
@Data
public class MenuResource {

	private String name;

	private String key;

	private String action;

}
