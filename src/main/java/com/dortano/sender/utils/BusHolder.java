/*
 * Gives the whole process one shared Otto event bus through getBus.
 */
package com.dortano.sender.utils;

import com.squareup.otto.Bus;

public final class BusHolder
{
    private static final Bus bus = new Bus();

    public static Bus getBus()
    {
        return bus;
    }
}
