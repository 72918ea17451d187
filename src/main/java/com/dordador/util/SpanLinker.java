/*
 * Scans a Spannable for "@name(id)" mentions and covers each whole match with a clickable span
 * built from the activity, the id and the name. The two methods run the same scan and differ only
 * in the span class they attach, LinkSpan or AltLinkSpan.
 */
package com.dordador.util;

import android.app.Activity;
import android.text.Spannable;
import android.text.Spanned;

import com.dordador.widget.AltLinkSpan;
import com.dordador.widget.LinkSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @description 解析内容中的链接
 *
 */
public final class SpanLinker {

	// Matches "@name(id)" with a name of 2 to 20 characters and a numeric id
	public static final Pattern PATTERN = Pattern.compile("@([^@]{2,20})\\(([0-9]+)\\)");
	
    /**
     * Spans are added to the spannable in place; running it twice on the same text stacks a second
     * span over each match.
     */
    public static void applyLinks(final Spannable spannable, final Activity context) {
		  final Matcher matcher = PATTERN.matcher(spannable);
		    
		  while (matcher.find()) {
			  final int start = matcher.start();
			  final int end = matcher.end();
		            
			  final String matchStr = matcher.group();
		            
			  // name runs from after the first '@' to the last '(' of the match, id from there to
			  // the last ')'; "@Tom(42)" gives "Tom" and "42".
			  final String name = matchStr.substring(matchStr.indexOf("@") + 1, matchStr.lastIndexOf("("));
			  final String id = matchStr.substring(matchStr.lastIndexOf("(") + 1, matchStr.lastIndexOf(")"));
		           
			  // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a mention out of
			  // its link.
			  spannable.setSpan(new LinkSpan(context, id, name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
			
	}
    
	/**
	 * Same scan and name/id split as applyLinks, but each match gets an AltLinkSpan instead.
	 */
	public static void applyAltLinks(final Spannable spannable, final Activity context) {
		final Matcher matcher = PATTERN.matcher(spannable);
		
		while (matcher.find()) {
			
			final int start = matcher.start();
			final int end = matcher.end();
		            
			final String matchStr = matcher.group();
		            
			final String name = matchStr.substring(matchStr.indexOf("@") + 1, matchStr.lastIndexOf("("));
			final String id = matchStr.substring(matchStr.lastIndexOf("(") + 1, matchStr.lastIndexOf(")"));
		           
			spannable.setSpan(new AltLinkSpan(context, id, name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
	}
}
