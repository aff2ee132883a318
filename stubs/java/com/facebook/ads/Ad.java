/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad as its listeners see it.
 */
package com.facebook.ads;

public interface Ad {
}
