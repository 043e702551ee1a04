/*
 * Plain data holder whose only field is the note's text.
 */
package com.lormefen.swiftnav.models.data.premium;

/**
 * A note the user wrote on an attendee or a sponsor.
 */
public class Note {
	public String body;
}
