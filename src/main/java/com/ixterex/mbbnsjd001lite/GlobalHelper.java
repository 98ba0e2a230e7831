/*
 * Builds the HTML for a page by wrapping its text with a style block made from the font size and
 * SydWrapper's CSS, with line breaks removed. Also provides regex helpers that remove
 * angle-bracket tags and parenthesised text.
 */
package com.ixterex.mbbnsjd001lite;

import tw.com.ralvotra.utility.SydWrapper;

public class GlobalHelper {


	private static GlobalHelper _sharedInstance = new GlobalHelper();

	public static GlobalHelper getSharedInstance() {
		return _sharedInstance;
	}

	public static String formulateWebText(String pageText, int fontSize) {

		SydWrapper syd = SydWrapper.getSharedInstance();

		String head = "<html><head>%s</head><body>";
		String tail = "</body></html>";
		String cssStyleFmt = "<style type=\"text/css\">body{font-size:%d%%;line-height:130%%;background-color:transparent;}%s</style>";

		String cssStyle = syd.getCssStyleData();
		cssStyle = cssStyle.replace("\r\n","");
		// %% yields a literal percent sign, e.g. fontSize 120 gives font-size:120%.
		cssStyle = String.format(cssStyleFmt, fontSize, cssStyle);

		String text = pageText;
		text = text.replace("\r\n", "");
		text = String.format(head, cssStyle) + text + tail;

		return text;
	}

    public static String stripBracketContent(String sourceString) {
        String resultString = sourceString.replaceAll("<([^>]+)>", "");

        return resultString;
    }

    public static String stripBraceContent(String sourceString) {
        // The lazy match removes each parenthesised span separately, e.g. "a(b)c(d)" becomes "ac".
        String resultString = sourceString.replaceAll("[(](.*?)[)]", "");

        return resultString;
    }

}
