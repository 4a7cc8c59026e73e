/*
 * Holds a city's name, ID, latitude and longitude as strings, written through setters; no getters
 * are declared here.
 */
package com.torranor.global;

/**
 * 当前城市
 */
public class userCity {

	private String city;
	private String cityID;
	private String cityLat;
	private String cityLon;

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public void setCityLat(String cityLat) {
		this.cityLat = cityLat;
	}

	public void setCityLon(String cityLon) {
		this.cityLon = cityLon;
	}

}
