/*
 * Holds a mutable key string and value string with no checks; either may be null.
 */
package com.dordador.imagetalk.model;

public final class StringPair
{
    public String key;
    public String value;
    
    public StringPair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
