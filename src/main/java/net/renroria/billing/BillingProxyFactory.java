/*
 * Returns the shared BillingProxy and re-initializes the logger at DEBUG level on every call; only
 * the first adapter name ever passed takes effect.
 */
package net.renroria.billing;

import net.renroria.billing.googleplay.util.Logger;

public class BillingProxyFactory {

    private static BillingProxy billingProxy;

    public static BillingProxy getBillingProxy(String androidAdapterGameObjectName) {
        Logger.initialize(Logger.DEBUG, "PeakBilling");
        if(billingProxy == null) {
            billingProxy = BillingProxy.getInstance(androidAdapterGameObjectName);
        }
        return billingProxy;
    }

}
