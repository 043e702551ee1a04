package com.lormefen.swiftnav.models.data;

/**
 * An event from the events table.
 */
public class Event {
	public int serverId;
	public String name;
	public boolean premium;
}
