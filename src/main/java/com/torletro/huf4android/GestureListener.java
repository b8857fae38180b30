/*
 * Receives TouchGestureDetector events: type 0 when a second pointer lands, 1 on each move, 2 when
 * one lifts.
 */
package com.torletro.huf4android;

public interface GestureListener
{
    public void onGesture(int type, float scale, float degree, float locX, float locY);
}
