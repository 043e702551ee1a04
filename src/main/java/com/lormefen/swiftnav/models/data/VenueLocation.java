/*
 * Plain data holder for a point on a floor map; floor picks the image that xCoord and yCoord
 * belong to.
 */
package com.lormefen.swiftnav.models.data;

/**
 * A booth or room on a floor map; the coordinates are pixels of that floor's image.
 */
public class VenueLocation {
	public int floor;
	public int xCoord;
	public int yCoord;
}
