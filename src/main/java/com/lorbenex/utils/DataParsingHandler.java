package com.lorbenex.utils;

import java.util.ArrayList;

/**
 * Base class process parse data result net request
 */
public abstract class DataParsingHandler<T> {

    /**
     * Subclasses return parsed items; getSizeData and getData index into the same data.
     */
    public abstract ArrayList<T> parsingData();

    public abstract int getSizeData();

    public abstract T getData(int index);

}
