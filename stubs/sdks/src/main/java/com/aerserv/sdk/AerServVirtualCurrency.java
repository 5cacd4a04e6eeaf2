/*
 * Stand-in for the AerServ SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.aerserv.sdk;

import java.math.BigDecimal;

public class AerServVirtualCurrency {

    private final BigDecimal amount;

    AerServVirtualCurrency(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
