/*
 * Holds a bundle's name and unit count, which the constructor takes from two of its five
 * arguments.
 */
package com.welvoto.framework;

public class NativePaymentBundle{

    public NativePaymentBundle(String product, String sku, String name, int quantity, int units){
        this.name = name;
        this.units = units;
    }

    public String name;
    public int units;
}
