/*
 * Plain holder for values parsed from the SourceInfo.xml asset.
 */
package com.elsavia.moduel.init;

public class SourceInfo {

	public int sourceId;
	public int userId;
	public float version;
	
}
