/*
 * URL prefixes the web client recognises in page and resource URLs.
 */
package com.elladex.web;

interface Marker {
    public static final String CHAT_TARGET = "chat_target://";
    public static final String CHAT_PIC = "chat_pic:";
    public static final String SETTINGS = "settings://";
}
