/*
 * Plain data holder for one tweet; the constructor fills it in one step, storing each argument
 * unchanged in the field of the same name, and the fields stay public and writable afterwards.
 */
package com.lormefen.swiftnav.models.data;

/**
 * One tweet of a Twitter search result.
 */
public class Tweet {
	public String id;
	public String fromUser;
	public String profileImageUrl;
	public String createdAt;
	public String text;

	public Tweet(String id, String fromUser, String profileImageUrl, String createdAt, String text) {
		this.id = id;
		this.fromUser = fromUser;
		this.profileImageUrl = profileImageUrl;
		this.createdAt = createdAt;
		this.text = text;
	}
}
