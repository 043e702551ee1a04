/*
 * Plain data holder for one attendee's profile and links, with no behaviour. Callers fill and read
 * its public fields directly, and favorite is the user's own mark rather than server data.
 */
package com.lormefen.swiftnav.models.data.premium;

/**
 * An attendee; userId is the server's id for the person.
 */
public class Attendee {
	public int userId;
	public String first_name;
	public String last_name;
	public boolean favorite;
	public String details;
	public String title;
	public String company;
	public String contact_info;
	public String photo_url;
	public String facebook_photo;
	public String linkedin_page;
	public String facebook_page;
	public String twitter_name;
	public String blog_url;
	public String web_url;
	public String co_url;
}
