/*
 * Empty marker interface with no methods for implementers to provide.
 */
package com.dordador.widget;

public interface PagingMarker {
}
