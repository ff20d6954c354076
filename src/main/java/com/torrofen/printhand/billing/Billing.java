package com.torrofen.printhand.billing;

/**
 * The older billing service that Kernel keeps a place for. Billing is now app.billing (Play Billing
 * through BillingConnection) and the web store through WebPurchaser; no older class calls a member of it.
 */
public class Billing {
}
