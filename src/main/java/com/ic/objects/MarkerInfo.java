/*
 * Read-only view implemented by RequestFullInfo, exposing a location, an identifier, user
 * standing, distance and address.
 */
package com.ic.objects;

public interface MarkerInfo {
	public LocationShortInfo getLocationInfo();

	public String getUI();

	public String getUsername();

	public double getDistance();

	public int getKarma();

	public String getAvatar();

	public double getRating();

	public int getFulfilled();

	public String getAddress();
}
