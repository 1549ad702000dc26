/*
 * Chat row kinds whose ordinals, 0 and 1, serve as view type numbers.
 */
package com.ic.chat;

public enum RowType {
    FIRST_INTERLOCUTOR,
    SECOND_INTERLOCUTOR
}
