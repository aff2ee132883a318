/*
 * Stand-in for the billing client's record of a purchase (see BillingProcessor): the app reads
 * none of its fields.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
