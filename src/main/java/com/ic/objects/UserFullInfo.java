/*
 * User entry whose equality depends on whether both users count as anonymous.
 */
package com.ic.objects;

import com.ic.helper.HelperCommon;

public class UserFullInfo extends UserShortInfo {

	@Override
	public boolean equals(Object o) {

		// o is cast without a check and must be a UserFullInfo. Position is compared only when
		// both users are anonymous; otherwise, even if only one is, UI equality decides, and
		// this.UI must be non-null.
		UserFullInfo comparableUser = (UserFullInfo) o;

		if (HelperCommon.isUserAnonymous(this.UI) && HelperCommon.isUserAnonymous(comparableUser.UI)) {
			return HelperCommon.isSimilarPositon(this.getLocationInfo().getLatLng(), comparableUser.getLocationInfo()
					.getLatLng());
		}
		// anonymous users are compared by their lat and long coordinates
		else
			return this.UI.equals(comparableUser.UI);
	}
}
