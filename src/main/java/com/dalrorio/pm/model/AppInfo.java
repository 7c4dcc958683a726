/*
 * Mutable holder of app fields; strings default to empty and ints to zero.
 */
package com.dalrorio.pm.model;

public class AppInfo {
	public String name="";
	public String value="";
	public String label="";
	public int version;
	public int id;
	public String packageName="";
	public String fakePhotoPath="";
}
