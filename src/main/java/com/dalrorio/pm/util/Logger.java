/*
 * Static logging entry points, each taking one message string and callable without an instance.
 */
package com.dalrorio.pm.util;

public class Logger {	
	public static void logInfo(String e){
	}
	
	public static void logWarn(String e) {
	}
	
	public static void logError(String e){
	}
	
	public static void log(String e){
	}
	
	public static void debug(String e){
	}
	
	public static void error(String e){
	}
}
