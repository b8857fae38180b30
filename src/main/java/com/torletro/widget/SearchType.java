/*
 * Kinds of content a search adapter covers; only Music changes filtering.
 */
package com.torletro.widget;

enum SearchType {
	Video, Music, Photo,
}
