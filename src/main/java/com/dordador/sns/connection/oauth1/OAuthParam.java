/*
 * Holds one name/value pair for OAuth signing, ordered by its percent-encoded name and then by its
 * encoded value, which is the order the signature base string needs.
 */
package com.dordador.sns.connection.oauth1;

/**
 * OAuth 1.0a 签名用的一个参数；按名称、再按值排序。
 */
public class OAuthParam implements Comparable<OAuthParam> {

	public final String name;
	public final String value;

	public OAuthParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public int compareTo(OAuthParam another) {
		int ret = OAuthUtil.percentEncode(this.name).compareTo(
				OAuthUtil.percentEncode(another.name));
		if (0 == ret) {
			ret = OAuthUtil.percentEncode(this.value).compareTo(
					OAuthUtil.percentEncode(another.value));
		}
		return ret;
	}
}
