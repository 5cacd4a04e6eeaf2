package com.tellalin.ad.hotspot;

import java.io.Serializable;

/**
 * A hotspot of a 360 video campaign.
 */
public class Hotspot implements Serializable {
}
