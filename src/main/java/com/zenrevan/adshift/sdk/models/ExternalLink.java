/*
 * Holds a named media reference with external and internal addresses; get prefers external and
 * falls back to internal.
 */
package com.zenrevan.adshift.sdk.models;

public class ExternalLink{
	public String name, internal, external;

	
	public ExternalLink(String name, String external, String internal){
		this.name = name;
		this.external = external;
		this.internal = internal;
	}
	
	public String get(){
		return external != null?external:internal;
	}
	
}
