/*
 * The HTTP methods a request can be sent with; NetworkTask uses POST when a body is present.
 */
package com.tellalin.sdk.net;

public enum RequestMethodType {
    GET, POST
}
