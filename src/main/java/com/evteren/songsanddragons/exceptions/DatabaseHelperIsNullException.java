/*
 * Checked exception that declares no fields or constructors, so it carries only its type.
 */
package com.evteren.songsanddragons.exceptions;

public class DatabaseHelperIsNullException extends Exception {
}
