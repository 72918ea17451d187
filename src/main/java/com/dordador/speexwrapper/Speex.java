/*
 * Exposes native Speex encoding and decoding of whole files through one lazily created instance.
 * The static block loads the speex native library when the class initializes.
 */
package com.dordador.speexwrapper;

public class Speex {

	 public native int  encodeFile(String srcFile, String desFile);  
	 
	 public native int  decodeFile(String srcFile, String desFile);  
	  
	 private static Speex _instance;
	 
	 public static Speex getInstance() {
		 if (_instance == null) {
			 _instance = new Speex();
		 }
		 return _instance;
	 }
	 
	 private Speex(){  
		 
	 }  
	 
	 static{  
		 System.loadLibrary("speex"); //告诉系统要加载libspeex.so  
	 }
}
