// Stand-in for the Tapjoy SDK (offerwall and currency service): a purchase or reward that content asks for.
package com.tapjoy;

public interface TJActionRequest {
}
