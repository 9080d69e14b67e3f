/*
 * Holds close-button settings from the ad's close element; the no-argument constructor gives a
 * hidden button at top right.
 */
package com.zenrevan.adshift.sdk.models;

public class ButtonClose{
	public boolean disp;
	public String text, halign, valign, color;
	public int delay;
	
	public ButtonClose(){
		disp = false;
		text = "[Fermer]";
		halign = "right";
		valign = "top";
		color = "#FFeeeeee"; 
	}
	
	public ButtonClose(String disp, String text, String halign, String valign, String color, String delay){
		// Only the string "1" shows the button; a missing or non-numeric delay leaves it at 0.
		this.disp = disp != null && disp.equals("1");
		this.text = text;
		this.halign = halign;
		this.valign = valign;
		this.color = color; 
		
		if (delay != null){
			try{ 
				this.delay = Integer.parseInt(delay);
			}catch (NumberFormatException nfe)  {
				nfe.printStackTrace();
			} 
		}
	}
	
}
