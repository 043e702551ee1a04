/*
 * Plain data holder for one event, carrying only its name.
 */
package com.lormefen.swiftnav.models.data;

/**
 * An event from the events table.
 */
public class Event {
	public String name;
}
