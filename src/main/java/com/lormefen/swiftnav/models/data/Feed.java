/*
 * Plain data holder with no behaviour; callers read and write its only field directly.
 */
package com.lormefen.swiftnav.models.data;

/**
 * A transit information page from the feeds table; details holds its HTML body.
 */
public class Feed {
	public String details;
}
