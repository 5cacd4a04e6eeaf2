/*
 * Stand-in for the NativeX SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement gets no ad.
 */
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
}
