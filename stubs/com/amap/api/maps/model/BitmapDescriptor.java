/*
 * Stand-in for the map SDK's marker image (package com.amap.api.maps.model).
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
}
