/*
 * Empty public class with no fields, methods or constructors declared.
 */
package com.alvinia.video;

public class Live {

}
