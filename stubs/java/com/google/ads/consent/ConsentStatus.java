/*
 * Stand-in for the consent SDK (com.google.ads.consent): the user's choice of ads.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
