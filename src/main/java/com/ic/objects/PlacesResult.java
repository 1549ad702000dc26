/*
 * Pulls a city name and a street name out of the address components of a Google Places result,
 * using ranked type keys. Each level's street key and city key are tried together, moving to
 * broader levels until both names are found. Any name still missing becomes "Unknown".
 */
package com.ic.objects;

import com.ic.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class PlacesResult {

	public static final String UNKNOWN = "Unknown";
	
	private static final String ROUTE = "route";
	private static final String SUBLOCALITY_LEVEL_1 = "sublocality_level_1";
	private static final String SUBLOCALITY_LEVEL_2 = "sublocality_level_2";
	private static final String SUBLOCALITY_LEVEL_3 = "sublocality_level_3";
	private static final String LOCALITY = "locality";
	private static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
	private static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
	private static final String ADMINISTRATIVE_AREA_LEVEL_3 = "administrative_area_level_3";
	private static final String COUNTRY = "country";
	private static final String POLITICAL = "political";
	
	public PlacesGeometry geometry;
	public ArrayList<AddressComponents> address_components;
	public String formatted_address;
	
	/**
	 * The two arrays are paired by index, and getCityStreet indexes both with streetKeys.length,
	 * so they must stay the same length. Level 0 pairs route with locality, and the last level
	 * pairs locality with country.
	 */
	public static String[] streetKeys = {ROUTE, SUBLOCALITY_LEVEL_1, SUBLOCALITY_LEVEL_2, SUBLOCALITY_LEVEL_3, LOCALITY};
	public static String[] cityKeys = {LOCALITY, ADMINISTRATIVE_AREA_LEVEL_1, ADMINISTRATIVE_AREA_LEVEL_2,  ADMINISTRATIVE_AREA_LEVEL_3, COUNTRY};
	
	/**
	 * Returns long_name of the first component typed both locality and political, or null when
	 * none matches or the list is empty.
	 */
	public static String getFirstCity(List<AddressComponents> addresses){
		String city = null;
		for(AddressComponents adress : addresses){
			if(adress.types.contains(LOCALITY) && adress.types.contains(POLITICAL)){
				city = adress.long_name;
				break;
			}
		}
		
		return city;
	}
	
	public static String[] getCityStreet(PlacesResult placesResult){
		// Slot 0 holds the city and slot 1 the street. The list address_components must be
		// non-null.
		String[] result = new String[]{"", ""};
		
		int length = streetKeys.length;
		String currentStreetKey;
		String currentCityKey;
		
		// At each level the first matching component fills an empty slot, and a filled slot is
		// never overwritten. With only locality "Springfield" and country components, level 0 sets
		// the city, levels 1 to 3 find no street, and level 4 reuses "Springfield" as the street.
		streetCycle:
		for(int i=0;i<length;i++){
			currentStreetKey = streetKeys[i];
			currentCityKey = cityKeys[i];
			for(AddressComponents adress : placesResult.address_components){
				if(AppUtil.isEmpty(result[0]) && adress.types.contains(currentCityKey)){
					result[0] = adress.long_name;
				}
				
				if(AppUtil.isEmpty(result[1]) && adress.types.contains(currentStreetKey)){
					result[1] = adress.long_name;
				}
			}
			
			// Stops as soon as both names are set, so broader keys cannot replace a more specific
			// match.
			if(!AppUtil.isEmpty(result[0]) && !AppUtil.isEmpty(result[1])){
				break streetCycle;
			}
		}
		
		// With no components at all, both slots become "Unknown".
		if(AppUtil.isEmpty(result[1])){
			result[1] = UNKNOWN;
		}
		
		if(AppUtil.isEmpty(result[0])){
			result[0] = UNKNOWN;
		}
		
		return result;
	}
}
