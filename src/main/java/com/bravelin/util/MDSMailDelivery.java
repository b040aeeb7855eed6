/*
 * Builds JavaMail messages for outgoing mail, either as plain text or as a plain-text/HTML
 * alternative, ready for a caller to send. Each public compose method that takes addresses first
 * creates a message holding only headers (sender, recipients, subject, mailer and loop headers)
 * and then hands it to the overload that fills in the body. Attachment markers from
 * EmbeddedResourceRegistry split the body text into a multipart/mixed sequence of text and
 * resource parts. Image markers in HTML are replaced by cid: references backed by
 * multipart/related image parts. Bodies end with saveChanges and a fresh Message-ID, and failures
 * surface as MailDeliveryException.
 */
package com.bravelin.util;

import com.bravelin.whd.util.MDSMimeMessage;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class  MDSMailDelivery {

    protected static Logger _logger = LoggerUtils.getLogger( MDSMailDelivery.class );

    /**
     * Checked exception thrown by the compose and header-building paths; where it wraps another
     * exception, only that exception's toString() text is carried.
     */
    public static class  MailDeliveryException extends Exception {
        public MailDeliveryException(String msg) {
            super( msg );
        }
        public MailDeliveryException() {
        }
    }

    /**
     * Sets Message-ID to '<' + current milliseconds + '.webhelpdesk@' + the host name as returned
     * by MDSUtils.stripPortFromHostName + '>'.
     */
    private static void _setMessageId(MimeMessage message, String hostName)
    throws MessagingException {

        // -----------------------------------------------------------
        // saveChanges() assigns its own Message-ID, so the custom
        // header is set afterwards.
        //
        message.saveChanges();
        // -----------------------------------------------------------
        message.setHeader("Message-ID",
            "<" + new Date().getTime() + ".webhelpdesk@" + MDSUtils.stripPortFromHostName(hostName) + ">");
    }
    
    /**
     * Builds the header-only message from the addresses, then fills in the body through the
     * overload that takes an existing message; the sender, reply-to and recipient arguments only
     * reach the headers.
     */
    public static MDSMimeMessage composeHtmlEmail(
    		InternetAddress from, InternetAddress replyTo, NSArray toAddresses,
    		NSArray ccAddresses, NSArray bccAddresses, String subject, String htmlString,
    		String plainTextVersion, String charset, String contentTransferEncodingForPlainText,
    		String contentTransferEncodingForHtml, String hostName,
    		Session mailSession, boolean usePrecedenceBulk, String templateName, EmbeddedResourceRegistry embeddedResourceRegistry) 
    throws MailDeliveryException {		
    	// The HTML part is encoded as 7bit when the caller passes no encoding.
    	if ( contentTransferEncodingForHtml == null ) {
    		contentTransferEncodingForHtml = "7bit";
    	}
    	MDSMimeMessage message = createMimeMessageWithEmptyContent( from, replyTo, toAddresses, ccAddresses, bccAddresses, subject, charset,
    			hostName, mailSession, usePrecedenceBulk, templateName );
    	return composeHtmlEmail(htmlString, plainTextVersion, charset, contentTransferEncodingForPlainText, contentTransferEncodingForHtml,
    			hostName, message, embeddedResourceRegistry);
    }
    
    /**
     * Returns the HTML as a part whose image markers become cid: links. With a non-empty registry
     * and at least one image marker, the result wraps a multipart/related holding the rewritten
     * HTML first and one resource part per marker, in order of appearance. Otherwise, or when a
     * MessagingException is caught and logged, it falls back to a single text/html part of the
     * unchanged HTML. A marker that appears twice yields two resource parts with the same content
     * id.
     */
    public static MimeBodyPart mimePartForHtmlWithEmbeddedImages(
    		String htmlString, String charset, String contentTransferEncodingForHtml, EmbeddedResourceRegistry embeddedResourceRegistry) throws MessagingException {  
    	MimeBodyPart part = null;
    	
    	try {
    		if ( embeddedResourceRegistry != null && embeddedResourceRegistry.count() > 0 ) {
    			String replacedHtmlString = "";
    			NSMutableArray<MimeBodyPart> relatedParts = new NSMutableArray();

    			Matcher matcher = EmbeddedResourceRegistry.imageMarkerPattern().matcher( htmlString );
    			int startIdx;
    			int endIdx;
    			int lastEndIdx = 0;
    			int resourceId;

    			// Copies the text between the previous marker and this one, then the cid reference
    			// in place of the marker; for 'ab<M>c' with the marker at 2..5 the result so far
    			// is 'ab' + 'cid:' + contentId, and lastEndIdx becomes 5.
    			while ( matcher.find() ) {
    				startIdx = matcher.start();
    				endIdx = matcher.end();
    				// group(1) must parse as an int; a NumberFormatException is not a
    				// MessagingException, so it is not caught below and propagates.
    				resourceId = Integer.parseInt( matcher.group(1) );
    				replacedHtmlString +=
    					htmlString.substring( lastEndIdx, startIdx ) + "cid:" + embeddedResourceRegistry.resourceForId( resourceId ).contentId();
    				relatedParts.addObject( mimePartForResource( embeddedResourceRegistry.resourceForId( resourceId ) ) );
    				lastEndIdx = endIdx;
    			}

    			// Appends the tail after the last marker ('c' in the example). With no markers the
    			// whole string is copied here but then discarded, because no related parts exist.
    			if ( lastEndIdx < htmlString.length() ) {
    				replacedHtmlString += htmlString.substring( lastEndIdx );
    			}

    			if ( relatedParts.count() > 0 ) {
    				MimeMultipart relatedPart = new MimeMultipart( "related" );
    				relatedPart.addBodyPart( textMimePart( "text/html", replacedHtmlString, charset, contentTransferEncodingForHtml ) );
    				for ( MimeBodyPart bp : relatedParts ) {
    					relatedPart.addBodyPart( bp );
    				}
    				part = new MimeBodyPart();
    				part.setContent( relatedPart );
    			}
    		}
    	} catch ( MessagingException e ) {
    		_logger.error( "Error while adding embbeded images: " + e, e );
    	}
    	if ( part == null ) {
    		part = textMimePart( "text/html", htmlString, charset, contentTransferEncodingForHtml );
    	}
    	return part;
    }

    /**
     * Splits the HTML at attachment markers into an ordered list of parts: each non-blank HTML
     * section, with its image markers handled by mimePartForHtmlWithEmbeddedImages, followed by
     * the resource part for the marker. A single part is returned as is; any other count is
     * wrapped in a multipart/mixed. The registry must be non-null whenever an attachment marker is
     * present, since resourceForId is called on it.
     */
    private static MimeBodyPart mimeBodyPartForHtml(String htmlString, String charset, String contentTransferEncodingForHtml, EmbeddedResourceRegistry embeddedResourceRegistry) throws MessagingException {
    	NSMutableArray<MimeBodyPart> mimeParts = new NSMutableArray();
    	
        Matcher matcher = EmbeddedResourceRegistry.attachmentMarkerPattern().matcher(htmlString);
        int startIdx;
        int endIdx;
        int lastEndIdx = 0;
        int resourceId;
        boolean isPreviousHtmlSectionSplit = false;

        while ( matcher.find() ) {
            startIdx = matcher.start();
            endIdx = matcher.end();
            resourceId = Integer.parseInt( matcher.group(1) );
            String htmlSection = htmlString.substring( lastEndIdx, startIdx );
            // Blank sections add no part and leave the split flag unchanged, so whitespace between
            // two adjacent markers does not affect the wrapping of the next section.
            if(!htmlSection.trim().equals("")) {
            	// Sections cut from the middle get their own wrapper tags so that each part is
            	// complete HTML; '<html><body>A<M>B</body></html>' yields
            	// '<html><body>A</body></html>', then the resource part, then
            	// '<html><body>B</body></html>'.
            	if(isPreviousHtmlSectionSplit) {
            		htmlSection = "<html><body>" + htmlSection;
            	}
            	// A section is closed off only when its marker is not at the very end of the
            	// string; a marker that ends the string leaves the section as cut.
            	isPreviousHtmlSectionSplit = endIdx < htmlString.length();
            	if(isPreviousHtmlSectionSplit) {
            		htmlSection += "</body></html>";
            	}
            	mimeParts.addObject(mimePartForHtmlWithEmbeddedImages(htmlSection, charset, contentTransferEncodingForHtml, embeddedResourceRegistry));
            }
            mimeParts.addObject(mimePartForResource(embeddedResourceRegistry.resourceForId(resourceId)));
            lastEndIdx = endIdx;
        }
        if ( lastEndIdx < htmlString.length()) {
        	String htmlSection = htmlString.substring( lastEndIdx );
        	if(!htmlSection.trim().equals("")) {
        		if(isPreviousHtmlSectionSplit) {
            		htmlSection = "<html><body>" + htmlSection;
            	}
        		mimeParts.addObject(mimePartForHtmlWithEmbeddedImages(htmlSection, charset, contentTransferEncodingForHtml, embeddedResourceRegistry));
        	}
        }
        // No attachment markers and a non-blank body leave exactly one part, so the HTML (or
        // related) part is used without a mixed wrapper.
        if(mimeParts.count() != 1) {
        	MimeMultipart mixedPart = new MimeMultipart( "mixed" );
        	for(MimeBodyPart mimePart : mimeParts) {
        		mixedPart.addBodyPart(mimePart);
        	}
        	MimeBodyPart mimeBodyPart = new MimeBodyPart();
        	mimeBodyPart.setContent(mixedPart);
        	return mimeBodyPart;
        } else {
        	return mimeParts.objectAtIndex(0);
        }
    }

    /**
     * Fills a message whose headers are already set with a multipart/alternative body: the
     * plain-text part first and the HTML structure second, the MIME order that lists alternatives
     * from least to most preferred. Any exception is printed to standard output and rethrown as
     * MailDeliveryException carrying its text.
     */
    public static MDSMimeMessage composeHtmlEmail(String htmlString, String plainTextVersion, String charset, String contentTransferEncodingForPlainText,
    		String contentTransferEncodingForHtml, String hostName, MDSMimeMessage message, EmbeddedResourceRegistry embeddedResourceRegistry)  throws MailDeliveryException {		
    	System.out.println("composeHtmlEmail");
        try {
        	String invalidMailClientWarning =  "\nThis is a multi-part message in MIME format.\n" +
        	"If you can read this line, your email software does not support this format.\n";
        	message.addHeaderLine(invalidMailClientWarning);
        	MimeMultipart mp = new MimeMultipart( "alternative" );
        	MimeBodyPart plainPart = new MimeBodyPart();
        	plainPart.setText( plainTextVersion, charset );
        	// The explicit header lines carry the caller's charset and the plain-text transfer
        	// encoding.
        	plainPart.addHeaderLine( "Content-Type: text/plain; charset=" + charset );
        	plainPart.addHeaderLine( "Content-Transfer-Encoding: " + contentTransferEncodingForPlainText);
        	mp.addBodyPart( plainPart );            
        	mp.addBodyPart( mimeBodyPartForHtml( htmlString, charset, contentTransferEncodingForHtml, embeddedResourceRegistry) );
        	message.setContent(mp);
        	
        	// The whole message, attachments included, is serialized to the log only when info
        	// logging is on and the mail.debug system property equals 'true' in any letter case.
        	String debugStr = System.getProperty( "mail.debug" );
        	if ( _logger.isInfoEnabled() && debugStr != null && debugStr.toLowerCase().equals( "true" ) ) {
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        		message.writeTo( baos );
        		_logger.info( "Attempting to send mail message:\n" + baos.toString() );
        	}
        	// _setMessageId must run after this saveChanges, since it is the last step that sets
        	// the Message-ID.
        	message.saveChanges();
        	_setMessageId( message, hostName );
        } catch (Exception e) {
        	System.out.println("Caught exception while attempting to compose HTML email:" + e);
            throw new MailDeliveryException(e.toString());
        }
        System.out.println("message is: " + message);
        return message;
    }
    
    /**
     * Adds one resource part for each id from 0 to count() - 1, relying on resourceForId to accept
     * every one of those ids; an empty registry adds nothing.
     */
    private static void _addEmbeddedImageParts(MimeMultipart relatedPart, EmbeddedResourceRegistry embeddedResourceRegistry) throws MessagingException {
    	for ( int i = 0; i < embeddedResourceRegistry.count(); i++ ) {
    		relatedPart.addBodyPart( mimePartForResource( embeddedResourceRegistry.resourceForId( i ) ) );
    	}
    }
    
    /**
     * Wraps the resource bytes in a data source typed with the resource's content type; the
     * Content-Id header is what a 'cid:' reference in the HTML matches, and the disposition is
     * taken from the resource as given.
     */
    private static MimeBodyPart mimePartForResource(EmbeddedResourceRegistry.Resource resource) throws MessagingException {
    	MimeBodyPart resourcePart = new MimeBodyPart();
    	DataSource ds = new ByteArrayDataSource( resource.data().bytes(), resource.contentType() );
    	resourcePart.setDataHandler( new DataHandler( ds ) );
    	resourcePart.setHeader( "Content-Id", resource.contentId() );
    	resourcePart.setHeader( "Content-Disposition", resource.contentDisposition() );
    	return resourcePart;
    }

    /**
     * Builds one text part of the given content type and charset, adding explicit Content-Type and
     * Content-Transfer-Encoding header lines after setText.
     */
    private static MimeBodyPart textMimePart(String contentType, String contentString, String charset, String contentTransferEncoding) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(contentString, charset);
        part.addHeaderLine("Content-Type: " + contentType + "; charset=" + charset);
        part.addHeaderLine("Content-Transfer-Encoding: " + contentTransferEncoding);
    	return part;
    }
    
    /**
     * Uses the same header-then-body split as the HTML variant, passing the registry on for
     * attachment markers.
     */
    public static MDSMimeMessage composePlainTextEmail(
    		InternetAddress from, InternetAddress replyTo, NSArray toAddresses,
    		NSArray ccAddresses, NSArray bccAddresses, String subject, String contentString,
    		String charset, String contentTransferEncoding, String hostName,
    		Session mailSession, boolean usePrecedenceBulk, String templateName, EmbeddedResourceRegistry registry) 
    throws MailDeliveryException {
    	MDSMimeMessage message = createMimeMessageWithEmptyContent( from, replyTo, toAddresses, ccAddresses, bccAddresses, subject, charset,
    			hostName, mailSession, usePrecedenceBulk, templateName );
    	return composePlainTextEmail(contentString, charset, contentTransferEncoding, hostName, message, registry);
    }

    /**
     * With a null or empty registry, the message itself carries the text as a single part.
     * Otherwise the text is cut at attachment markers into a multipart/mixed of text/plain parts
     * and resource parts, in document order.
     */
    public static MDSMimeMessage composePlainTextEmail(
    		String contentString, String charset, String contentTransferEncoding, String hostName, MDSMimeMessage message,
    		EmbeddedResourceRegistry embeddedResourceRegistry) throws MailDeliveryException {

        try {
        	System.out.println("MDSMailDelivery.composePlainTextEmail(): resourceReg = " +  embeddedResourceRegistry);
        	if ( embeddedResourceRegistry == null || embeddedResourceRegistry.count() == 0 ) {
        		message.setText( contentString, charset );
        		message.setHeader( "Content-Transfer-Encoding", contentTransferEncoding );
        	} else {
        		MimeMultipart mp = new MimeMultipart( "mixed" );
        		Matcher matcher = EmbeddedResourceRegistry.attachmentMarkerPattern().matcher( contentString );
        		int startIdx;
        		int endIdx;
        		int lastEndIdx = 0;
        		int resourceId;
        		
        		// Unlike the HTML path, the text before each marker becomes a part even when
        		// empty; for 'x<M>' the parts are 'x' and the resource, with no trailing part
        		// because lastEndIdx equals the length.
        		while ( matcher.find() ) {
        			startIdx = matcher.start();
        			endIdx = matcher.end();
        			resourceId = Integer.parseInt( matcher.group(1) );
        			mp.addBodyPart( textMimePart( "text/plain", contentString.substring( lastEndIdx, startIdx ), charset, contentTransferEncoding ) );
        			mp.addBodyPart( mimePartForResource( embeddedResourceRegistry.resourceForId( resourceId ) ) );
        			lastEndIdx = endIdx;
        		}
        		
        		// If no marker matched, lastEndIdx is still 0, so the whole text becomes the
        		// single text part inside the mixed multipart.
        		if ( lastEndIdx < contentString.length()) {
        			mp.addBodyPart (textMimePart( "text/plain", contentString.substring(lastEndIdx), charset, contentTransferEncoding ) );
        		}
        		
        		message.setContent( mp );
        		
        	}
        	
        	String debugStr = System.getProperty( "mail.debug" );
        	if ( _logger.isInfoEnabled() && debugStr != null && debugStr.toLowerCase().equals( "true" ) ) {
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        		message.writeTo( baos );
        		_logger.info( "Attempting to send mail message:\n" + baos.toString() );
        	}
        	
        	message.saveChanges();
        	_setMessageId( message, hostName );
        	
        } catch (Exception e) {
            throw new MailDeliveryException(e.toString());
        }
    	
        return message;
    }

    /**
     * Parses each string into an InternetAddress, logging and skipping null or blank entries; the
     * first unparsable string aborts the whole conversion with MailDeliveryException. Null or
     * empty input returns null, while input made only of blank entries returns an empty array.
     * Each element must be a String, or the cast throws.
     */
    private static InternetAddress[] validAddressesFromNSArray(NSArray toAddresses)
    throws MailDeliveryException {
        InternetAddress[] addresses = null;

        if (toAddresses != null && toAddresses.count() != 0) {
            NSMutableArray validAddresses = new NSMutableArray();
            InternetAddress anAddress;
            Enumeration objEnum = toAddresses.objectEnumerator();
            String addressStr;

            while (objEnum.hasMoreElements()) {
                try {
                    addressStr = (String)objEnum.nextElement();
                    if (addressStr != null && ! "".equals(addressStr.trim())) {
                        anAddress = new InternetAddress(addressStr);
                        validAddresses.addObject(anAddress);
                    } else {
                        _logger.error("ERROR: Attempt to send to null or empty e-mail address.");
                    }
                } catch (AddressException e) {
                    String msg = "ERROR: Attempt to send to invalid internet address: " + e;
                    throw new MailDeliveryException(msg);
                }
            }

            addresses = new InternetAddress[validAddresses.count()];
            for (int i = 0; i < validAddresses.count(); i++) {
                addresses[i] = (InternetAddress)validAddresses.objectAtIndex(i);
            }
        }
        return addresses;
    }

    /**
     * Copies the objects directly into an InternetAddress array, so every element must already be
     * an InternetAddress, or arraycopy throws ArrayStoreException. Null or empty input gives null,
     * which the header builder treats as no recipients of that kind.
     */
    private static InternetAddress[] _convertToAddressArray(NSArray nsArray) {
    	InternetAddress[] addresses = (InternetAddress[])null;
        if ( nsArray != null && nsArray.count() > 0) {
            addresses = new InternetAddress[ nsArray.count() ];
            System.arraycopy(nsArray.objects(), 0, addresses, 0, nsArray.count());
        }
        return addresses;
    }

    /**
     * Converts the three recipient lists and falls back to from when replyTo is missing or has a
     * null address. The resolved address is what the next overload receives as its first argument
     * and sets as the From header, so it equals from only when no usable reply-to was given.
     */
    private static MDSMimeMessage createMimeMessageWithEmptyContent(
    		InternetAddress from, InternetAddress replyTo,
    		NSArray toAddr, NSArray ccAddr, NSArray bccAddr, String subject, String charset,
    		String hostName, Session mailSession, boolean usePrecedenceBulk, String templateName)
    throws MailDeliveryException {
    	
        InternetAddress [] addresses = _convertToAddressArray( toAddr );
        InternetAddress [] ccAddresses = _convertToAddressArray( ccAddr );
        InternetAddress [] bccAddresses = _convertToAddressArray( bccAddr );
        
        if ( replyTo == null || replyTo.getAddress() == null ) {
        	replyTo = from;
        }

        return createMimeMessageWithEmptyContent(replyTo, addresses, ccAddresses, bccAddresses, subject, charset, hostName, mailSession, usePrecedenceBulk, templateName);
    }

    /**
     * Creates a message with only headers set, in this order: SMS flag, a provisional Message-ID
     * line, sent date, From, the non-empty recipient lists, subject, and the fixed mailer and loop
     * headers. Any exception is printed and rethrown as MailDeliveryException.
     */
    private static MDSMimeMessage createMimeMessageWithEmptyContent(
    		InternetAddress from, InternetAddress[] addresses,
    		InternetAddress [] ccAddresses, InternetAddress [] bccAddresses,
    		String subject, String charset, String hostName, Session mailSession, boolean usePrecedenceBulk, String templateName) throws MailDeliveryException {
    	
    	System.out.println("createMimeMessageWithEmptyContent");
        MDSMimeMessage message = null;
        try {
        	System.out.println("trying to create empty message");
        	message = new MDSMimeMessage( mailSession );
            System.out.println("created new message: " + message);
        	// Template names are compared with every 'HTML' removed, so both
        	// 'TicketUpdateTechSMSMessageHTML' and 'TicketUpdateTechSMSMessage' mark the message
        	// as SMS; a null name means not SMS.
        	if(templateName != null) {
        		message.setIsSms(("TicketUpdateTechSMSMessage").equals(templateName.replaceAll("HTML", "")));
        	} else {
        		message.setIsSms(false);
        	}
        	
        	System.out.println("isSMS: " + message.isSms());

            String hostNameWithoutPort = MDSUtils.stripPortFromHostName(hostName);
            // This provisional Message-ID has no angle brackets; both compose paths replace it
            // through _setMessageId once the body is set.
            message.addHeaderLine("Message-ID: " + new Date().getTime() + ".webhelpdesk@" + hostNameWithoutPort);

            message.setSentDate( new NSTimestamp() );
            System.out.println("message1: " + message);
            message.setFrom(from);

            if (addresses != null && addresses.length > 0) {
                message.addRecipients(Message.RecipientType.TO, addresses);
            }

            if (ccAddresses != null && ccAddresses.length > 0) {
                message.addRecipients(Message.RecipientType.CC, ccAddresses);
            }

            if (bccAddresses != null && bccAddresses.length > 0) {
                message.addRecipients(Message.RecipientType.BCC, bccAddresses);
            }

            // A null subject becomes empty. Otherwise newlines become spaces so the subject stays
            // one header line, and MimeUtility.encodeText then encodes it in the given charset,
            // returning ASCII-only text unchanged.
            if (subject == null) {
                subject = "";
            } else {
                subject = MDSUtils.replaceNewlinesWithSpaces(subject);
                subject = MimeUtility.encodeText(subject, charset, null);
            }
            message.setSubject(subject);
            message.addHeaderLine("X-Mailer: Web Help Desk");
            message.addHeaderLine("X-Auto-Generated: Web Help Desk");
            // Precedence: bulk is added only when requested, while the X-Loop line always names
            // this host without its port.
            if (usePrecedenceBulk) {
                message.addHeaderLine("Precedence: bulk");
            }
            message.addHeaderLine("X-Loop: WebHelpDesk-" + hostNameWithoutPort);
        } catch (Exception e) {
        	System.out.println(e.toString());
            throw new MailDeliveryException(e.toString());
        }
        System.out.println("emptyMessage is: " + message);
        return message;
    }
}
