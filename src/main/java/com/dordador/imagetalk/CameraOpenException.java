/*
 * Checked wrapper that carries the cause of a camera-open failure.
 */
package com.dordador.imagetalk;

final class CameraOpenException extends Exception {
	
    public CameraOpenException(Throwable cause) { 
    	super(cause);
    } 
    
}
