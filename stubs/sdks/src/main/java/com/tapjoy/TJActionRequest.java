/*
 * Stand-in for the Tapjoy SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement name has no content.
 */
package com.tapjoy;

public interface TJActionRequest {
}
