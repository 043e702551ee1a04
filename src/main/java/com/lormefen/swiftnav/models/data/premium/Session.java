/*
 * Plain data holder for one session; start is in the milliseconds that Utils.toSessionTime and
 * toSessionHeaderDate take.
 */
package com.lormefen.swiftnav.models.data.premium;

/**
 * A conference session; start is its start time in milliseconds.
 */
public class Session {
	public int serverId;
	public String name;
	public long start;
	public String room;
	public String details;
}
