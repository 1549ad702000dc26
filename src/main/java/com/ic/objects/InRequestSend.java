/*
 * Carries a request, its location, the city and the street, plus the token; the constructor also
 * copies request.address.full into request.Address, so request and its address must not be null.
 */
package com.ic.objects;

public class InRequestSend extends In {
	public RequestInfo request;
	public LocationFullInfo location;
	public String City;
	public String Street;

	public InRequestSend(RequestInfo request, LocationFullInfo location, String city, String street) {
		this.request = request;
		this.location = location;
		this.City = city;
		this.Street = street;
		request.Address = request.address.full;
	}
}
