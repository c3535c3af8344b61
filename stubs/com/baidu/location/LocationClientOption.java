/*
 * Stand-in for the Baidu location SDK's LocationClientOption, written from this app's calls only.
 * The setters accept their values and nothing reads them; LocationClient ignores its options.
 */
package com.baidu.location;

public class LocationClientOption {

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }
}
