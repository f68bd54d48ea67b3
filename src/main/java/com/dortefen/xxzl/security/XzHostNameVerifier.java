/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortefen.xxzl.security;

public class XzHostNameVerifier{
}
