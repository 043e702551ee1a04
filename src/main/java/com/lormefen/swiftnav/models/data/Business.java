/*
 * Plain data holder for one business, with no behaviour; callers fill and read its public fields
 * directly.
 */
package com.lormefen.swiftnav.models.data;

/**
 * A nearby business; latitude and longitude are in microdegrees.
 */
public class Business {
	public int serverId;
	public String title;
	public String subtitle;
	public String details;
	public int latitude;
	public int longitude;
}
