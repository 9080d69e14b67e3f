/*
 * Turns the string attributes of an ad format into typed fields: an enum type, a background color,
 * alignments, a special-content kind, an image flag and two ratios. The constructor sends each
 * string to one of the static parsers or to a platform parser. Each parser lower-cases its input,
 * and a null or unknown value falls back to CENTER or NONE. Bad color or number text is logged and
 * does not stop construction.
 */
package com.zenrevan.adshift.sdk.models;

import android.graphics.Color;

public class Format {
	public static enum Types {
		TEXT, BANNER, INTERSTITIAL, CORNER, CURTAIN, DRIFT, GATE, SCRATCH, SPOT, NONE
	}

	public static enum Positions {
		TOP, CENTER, BOTTOM, LEFT, RIGHT
	}

	public static enum SpecialContents {
		NONE , HTML5 , VIDEO
	}

	public Types type;
	public int bkg;
	public Positions halign;
	public Positions valign;
	public SpecialContents specialContent;
	public boolean forceImg;
	public Positions halignImg;
	public Positions valignImg;
	public float ratioScreen;
	public float ratioContent;

	public Format(String type, String bkg, String halign, String valign,
			String specialContent, String forceImg, String halignImg,
			String valignImg, String ratioScreen, String ratioContent) {

		this.type = getType(type);
		// White is the default, and it stays when bkg is null or Color.parseColor rejects the
		// text.
		this.bkg = Color.WHITE;
		if (bkg != null)
			try {
				this.bkg = Color.parseColor(bkg);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		this.halign = getPosition(halign);
		this.valign = getPosition(valign);
		this.specialContent = getSpecialContent(specialContent);
		this.forceImg = false;
		// Only the exact text "1" sets the flag, so "true" or "yes" leaves it false.
		if (forceImg != null)
			this.forceImg = forceImg.equals("1");
		this.halignImg = getPosition(halignImg);
		this.valignImg = getPosition(valignImg);
		// A ratio stays at its default 0f when its text is null or unparsable; for example "abc"
		// logs a NumberFormatException and the ratio remains 0f.
		if (ratioScreen != null)
			try {
				this.ratioScreen = Float.parseFloat(ratioScreen);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		if (ratioContent != null)
			try {
				this.ratioContent = Float.parseFloat(ratioContent);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Matching ignores case, so "TOP" gives TOP, while null or an unknown word such as "middle"
	 * gives CENTER.
	 */
	public static Positions getPosition(String value) {
		return (value == null) ? Positions.CENTER
				: value.toLowerCase().equals("top") ? Positions.TOP : value
						.toLowerCase().equals("center") ? Positions.CENTER
						: value.toLowerCase().equals("bottom") ? Positions.BOTTOM
								: value.toLowerCase().equals("left") ? Positions.LEFT
										: value.toLowerCase().equals("right") ? Positions.RIGHT
												: Positions.CENTER;
	}

	public static Types getType(String value) {
		return (value == null) ? Types.NONE : value.toLowerCase().equals(
				"text") ? Types.TEXT : value.toLowerCase()
				.equals("banner") ? Types.BANNER
				: value.toLowerCase().equals("interstitial") ? Types.INTERSTITIAL
						: value.toLowerCase().equals("corner") ? Types.CORNER
								: value.toLowerCase().equals("curtain") ? Types.CURTAIN
										: value.toLowerCase().equals("drift") ? Types.DRIFT
												: value.toLowerCase().equals(
														"gate") ? Types.GATE
														: value.toLowerCase()
																.equals("scratch") ? Types.SCRATCH
																: value.toLowerCase()
																		.equals("spot") ? Types.SPOT
																		: Types.NONE;
	}
	
	/**
	 * "none", null and any unknown text all map to NONE.
	 */
	public static SpecialContents getSpecialContent(String value) {
		return (value == null) ? SpecialContents.NONE : value.toLowerCase().equals(
				"none") ? SpecialContents.NONE : value.toLowerCase()
				.equals("html5") ? SpecialContents.HTML5
				: value.toLowerCase().equals("video") ? SpecialContents.VIDEO :
					SpecialContents.NONE;
	}
}
