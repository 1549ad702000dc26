/*
 * Names the pending Facebook request that is rerun after a successful login.
 */
package com.ic.social;

public enum FacebookActionType {
    LOGIN, GETID, FRIENDSLIST, SHARE
}
