/*
 * Turns email addresses and web links in a string into ClickableSpans and shows the result. Each
 * span forwards its own matched text to mListener, which is read at click time, so the listener
 * can be set before or after the text.
 */
package com.ixmevex.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose email addresses and web links are clickable and reported to a
 * TextLinkClickListener with the clicked text.
 */
public class LinkEnabledTextView extends TextView {
	private static final String TAG = "LinkEnabledTextView";

	private TextLinkClickListener mListener = null;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets text with its links made clickable. Emails are found first, so the domain of an
	 * address is not taken again as a web link.
	 */
	public void gatherLinksForText(String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		addLinks(spannable, Patterns.EMAIL_ADDRESS);
		addLinks(spannable, Patterns.WEB_URL);
		setText(spannable);
	}

	private void addLinks(SpannableString spannable, Pattern pattern) {
		Matcher m = pattern.matcher(spannable);
		while (m.find()) {
			// getSpans returns any span that touches the range, so a match overlapping an earlier
			// link is skipped as a whole.
			if (spannable.getSpans(m.start(), m.end(), ClickableSpan.class).length > 0) {
				continue;
			}
			// The matched text is captured now; later changes to the view's text do not change
			// what this span reports.
			final String link = m.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (mListener != null) {
						mListener.onTextLinkClick(widget, link);
					}
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}
}
