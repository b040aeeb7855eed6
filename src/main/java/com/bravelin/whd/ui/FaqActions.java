/*
 * Feed of the public, approved FAQs of a subscriber: rss?type=rss|atom&id=<subscriber id>,
 * linked in the page head by FaqViewer; and one of those FAQs: view?faqId=<id>, the link that
 * FaqLinkFormatter puts in notes and answers for "FAQ 12".
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.FAQ;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FaqActions extends WODirectAction {

    public FaqActions(WORequest aRequest) {
        super(aRequest);
    }

    /**
     * Escapes text for the feed XML, and turns null into an empty string so that a FAQ without a
     * question or answer still gives an empty element.
     */
    private static String _x(String s) {
        return s == null ? "" : WOResponse.stringByEscapingHTMLString(s);
    }

    /** The public, approved FAQs of the subscriber; null binds all subscribers. */
    private static NSArray _publicFaqs(Integer subscriberId) {
        // The current time is passed under "today" to the PublicApprovedFAQs fetch specification,
        // and each call fetches in a new editing context.
        NSMutableDictionary bindings = new NSMutableDictionary();
        if (subscriberId != null) {
            bindings.setObjectForKey(subscriberId, "subscriberId");
        }
        bindings.setObjectForKey(new NSTimestamp(), "today");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(new EOEditingContext(), "FAQ", "PublicApprovedFAQs", bindings);
    }

    /** One public FAQ on its FaqPopupPage, in the language of the request; 404 for any other id. */
    public WOActionResults viewAction() {
        // The search covers the public FAQs of every subscriber, because the subscriber id is not
        // bound here.
        for (Object o : _publicFaqs(null)) {
            FAQ faq = (FAQ) o;
            // The id is matched as text, for example faqId 12 against "12". A request without
            // faqId gives null, which never matches, so it ends in the 404 below.
            if (String.valueOf(faq.faqId()).equals(request().formValueForKey("faqId"))) {
                return new FaqPopupPage(context(), faq, LocalizationUtils.translationDictForRequest(request()));
            }
        }
        WOResponse response = new WOResponse();
        response.setStatus(404);
        return response;
    }

    public WOActionResults rssAction() {
        WOResponse response = new WOResponse();
        Integer subscriberId;
        try {
            // A missing id makes Integer.valueOf throw NumberFormatException, and so does an id
            // that is not a number. Either way the catch falls back to subscriber 1.
            subscriberId = Integer.valueOf((String) request().formValueForKey("id"));
        } catch (RuntimeException e) {
            subscriberId = Integer.valueOf(1);
        }
        // Only type=rss gives RSS 2.0; any other type, or none, gives Atom.
        boolean rss = "rss".equals(request().formValueForKey("type"));
        NSArray faqs = _publicFaqs(subscriberId);

        // Locale.US keeps the day and month names in English whatever the server's locale. Z
        // writes the numeric offset of the server's default time zone, for example +0000.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // The 'Z' is a literal letter, so it is correct only because the time zone is set to UTC
        // on the next line.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (rss) {
            sb.append("<rss version=\"2.0\"><channel><title>FAQs</title><description>Frequently asked questions</description>");
            for (Object o : faqs) {
                FAQ faq = (FAQ) o;
                sb.append("<item><title>").append(_x(faq.question())).append("</title><description>").append(_x(faq.answer()))
                  .append("</description><guid isPermaLink=\"false\">faq-").append(faq.faqId()).append("</guid>");
                // RSS items with no date leave out pubDate.
                if (faq.date() != null) {
                    sb.append("<pubDate>").append(rfc822.format(faq.date())).append("</pubDate>");
                }
                sb.append("</item>");
            }
            sb.append("</channel></rss>");
            response.setHeader("application/rss+xml; charset=UTF-8", "content-type");
        } else {
            // The feed id and every entry id are built from the numbers alone, as
            // urn:faqs:<subscriber> and urn:faq:<faqId>.
            sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>FAQs</title><id>urn:faqs:").append(subscriberId)
              .append("</id><updated>").append(iso.format(new NSTimestamp())).append("</updated>");
            for (Object o : faqs) {
                FAQ faq = (FAQ) o;
                // An entry with no date takes the current time as its updated value.
                sb.append("<entry><title>").append(_x(faq.question())).append("</title><id>urn:faq:").append(faq.faqId())
                  .append("</id><updated>").append(iso.format(faq.date() != null ? faq.date() : new NSTimestamp()))
                  .append("</updated><content type=\"text\">").append(_x(faq.answer())).append("</content></entry>");
            }
            sb.append("</feed>");
            response.setHeader("application/atom+xml; charset=UTF-8", "content-type");
        }
        response.setContent(sb.toString());
        return response;
    }
}
