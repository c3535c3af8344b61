/*
 * Stand-in for the Baidu map SDK's coordinate type, written from this app's calls only.
 * Only the value the app names; nothing converts between coordinate systems.
 */
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
