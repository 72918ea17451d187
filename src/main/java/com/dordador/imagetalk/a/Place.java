/*
 * Plain holder for one suggested place, filled through the constructor; all fields are public and
 * mutable, and selected is not a constructor argument, so every new Place starts unselected.
 */
package com.dordador.imagetalk.a;

/**
 * A recommended place (random_places): its picture urls, photo count and whether it is picked
 * to be followed.
 */
public final class Place {
	public String id;
	public String name;
	public String address;
	public String originUrl;
	public String smallUrl;
	public int photoCount;
	public boolean selected = false;

	public Place(String id, String name, String address, String originUrl, String smallUrl, int photoCount) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.originUrl = originUrl;
		this.smallUrl = smallUrl;
		this.photoCount = photoCount;
	}

	public String getId() {
		return id;
	}
}
