package com.ixrilia.zc.j2me;

/**
 * Cannot be instantiated; the private constructor prevents instances.
 */
public final class Utils
{    

    /**
     * Hide the default constructor.
     */
    private Utils()
    {
        super();
    }

}
