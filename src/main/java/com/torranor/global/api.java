/*
 * Declares an empty public class with no fields or methods.
 */
package com.torranor.global;

public class api {

}
