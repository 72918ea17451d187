/*
 * Plain holder for one social network user's id, name, screen name, avatar URL and network type,
 * filled by SinaWeiboAccount.getUserInfo.
 */
package com.dordador.sns.connection;

public final class SnsUser {

	public String id;
	public String name;
	public String screenName;
	public String avatarUrl;

	public SnsConnectionHelper.SnsType snsType;

	public SnsUser(String id, String name, String screenName,
			SnsConnectionHelper.SnsType snsType, String avatarUrl) {
		this.id = id;
		this.name = name;
		this.screenName = screenName;
		this.snsType = snsType;
		this.avatarUrl = avatarUrl;
	}

}
