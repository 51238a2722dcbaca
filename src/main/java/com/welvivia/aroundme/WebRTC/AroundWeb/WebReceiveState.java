/*
 * Marks whether the next incoming buffer is a JSON request or raw file bytes.
 */
package com.welvivia.aroundme.WebRTC.AroundWeb;

enum WebReceiveState {
	HEADER,
	FILE_TRANSFER,
}
