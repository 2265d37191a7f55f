/*
 * Declares an abstract class in the sound package that has no fields or methods.
 */
package com.evteren.songsanddragons.classes.sound;

public abstract class CopyOfMusicList {

}
