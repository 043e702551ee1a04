/*
 * Plain data holder for one sponsor, with no behaviour; favorite is the user's own mark, and
 * repIds point at representatives by their attendee ids.
 */
package com.lormefen.swiftnav.models.data.premium;

/**
 * A sponsor with its booth; repIds are the attendee ids of its representatives.
 */
public class Sponsor {
	public int serverId;
	public String slug;
	public String booth;
	public boolean favorite;
	public String industry;
	public String logoFileName;
	public String details;
	public String blog_url;
	public String web_url;
	public boolean private_msg;
	public int[] repIds;
}
