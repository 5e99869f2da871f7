/*
 * Declares three operations of a payment channel, typed by RO and O.
 */
package com.eltator.twsdk.order;

import android.support.annotation.NonNull;

public interface IOrderService<RO, O> {

    void createOrder(@NonNull RO requestOrder);
    void interrupt();
    void invokePay(@NonNull O order);

}
