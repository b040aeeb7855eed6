/*
 * Persistent note written by a tech on a job ticket, carrying the note text, a visibility flag,
 * billable minutes, a billing rate and a derived cost. Insertion stamps the note date and marks
 * the note as new and needing a save; the first save validation then stamps creationDate and
 * clears the new flag. Several text getters render noteText as HTML, as plain text or as a short
 * HTML summary, each combining an application-wide BBCode formatter with FaqLinkFormatter. Cost
 * flows from billingMinutes through billingHours and the billing rate into noteCost, and __tax and
 * __costPlusTax add labor tax using the job ticket's settings.
 */
package com.bravelin.whd;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.util.FaqLinkFormatter;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class TechNote extends MDSGenericRecord implements TicketNote {

  /**
   * A plain Java field, not a stored property, so it is not persisted; insertion sets it to true.
   */
  public boolean needsSave;
  
	protected static Logger _logger = LoggerUtils.getLogger(TechNote.class);
  private boolean _isNew = false;

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDate(new NSTimestamp());
    setNeedsSave(true);
    _isNew = true;
	}

  /**
   * creationDate is stamped only on the first validation after insertion. Later saves leave it
   * unchanged because _isNew is cleared here.
   */
  public void validateForSave() {
    super.validateForSave();
    if (_isNew) {
      setCreationDate(new NSTimestamp());
    }

    _isNew = false;
  }

  public boolean isNew() {
    return _isNew;
  }

  public void setIsNew(boolean newIsNew) {
    _isNew = newIsNew;
  }

	public TechNote() {
		super();
	}

	public Number id() {
		return (Number) storedValueForKey("techNoteId");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "techNoteId");
	}

	public Number technicianId() {
		return (Number) storedValueForKey("technicianId");
	}

	public void setTechnicianId(Number value) {
		takeStoredValueForKey(value, "technicianId");
	}

	/**
	 * The variants differ only in which formatter the application supplies under its key and in
	 * the integer mode passed to FaqLinkFormatter. The BBCode pass runs first, and its output is
	 * what FaqLinkFormatter receives.
	 */
	public String faqFormattedNoteTextForHtmlWithJavascript() {
    BBCodeFormatter formatter = (BBCodeFormatter)WOApplication.application().valueForKey("bbCodeFormatter");
    return new FaqLinkFormatter(jobticket().preference(), 2).format(formatter.format(noteText()));
	}

	public String faqFormattedNoteTextForHtml() {
    BBCodeFormatter formatter = (BBCodeFormatter)WOApplication.application().valueForKey("bbCodeFormatter");
    return new FaqLinkFormatter(jobticket().preference(), 1).format(formatter.format(noteText()));
	}

  public String faqFormattedNoteTextForPlainText() {
    BBCodeTextFormatter formatter = (BBCodeTextFormatter)WOApplication.application().valueForKey("bbCodeTextFormatter");
    return new FaqLinkFormatter(jobticket().preference(), 3).format(formatter.format(noteText()));
  }

  public String faqFormattedNoteTextWithoutLinks() {
    // Skips the BBCode pass, so FaqLinkFormatter receives the raw note text.
    return new FaqLinkFormatter(jobticket().preference(), 4).format(noteText());
  }

  public String noteText() {
    return (String) storedValueForKey("noteText");
  }

  public String htmlShortDescription() {
    String techNoteStr = htmlFullText();
    // The length counts the escaped text plus the bold name prefix, so markup uses up part of the
    // 80 characters. A string of 81 characters is kept whole, while one of 82 is cut to at most its
    // first 80, never inside an entity or tag and with the bold tag closed, plus an ellipsis.
    if ((techNoteStr != null) && (techNoteStr.length() > 81)) {
      String substr = techNoteStr.substring(0, 80);
      int amp = substr.lastIndexOf('&');
      if (amp > substr.lastIndexOf(';')) substr = substr.substring(0, amp);
      int lt = substr.lastIndexOf('<');
      if (lt > substr.lastIndexOf('>')) substr = substr.substring(0, lt);
      if (substr.indexOf("</b>") < 0) substr = substr + "</b>";
      techNoteStr = substr + "...";
    }

    return techNoteStr;
  }

  public String htmlFullText() {
    String techNoteStr = null;

    Tech tech = clientTech();
    // A note without a tech is attributed to System.
    String techName = (tech == null ? "System" : tech.firstInitialAndLastName());
    techName = ((techName == null) ? "" : WOMessage.stringByEscapingHTMLString(techName));
    String noteText = noteText();
    // Runs of whitespace, including newlines, collapse to one space before escaping, so the text
    // stays on one line.
    noteText = ((noteText == null) ? "" : WOMessage.stringByEscapingHTMLString(noteText.replaceAll("\\s+", " ")));

    techNoteStr = "<b>" + techName + ": </b> " + noteText;

    return techNoteStr;
  }
  
	public void setNoteText(String value) {
		takeStoredValueForKey(value, "noteText");
	}

	public Number jobTicketId() {
		return (Number) storedValueForKey("jobTicketId");
	}

	public void setJobTicketId(Number value) {
		takeStoredValueForKey(value, "jobTicketId");
	}

	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}
	public BigDecimal discount() {
		return (BigDecimal)storedValueForKey("discount") == null ? 
				new BigDecimal(0) : (BigDecimal)storedValueForKey("discount");
	}

	public void setDiscount(BigDecimal value) {
		takeStoredValueForKey(value, "discount");
	}
	public boolean hasDiscount() {
		// compareTo ignores scale, so a stored 0.00 still counts as no discount.
		return (discount().compareTo(new BigDecimal(0)) != 0 ? true : false);
	}

	public Number hidden() {
		return (Number) storedValueForKey("hidden") == null ? new Integer(0) : (Number) storedValueForKey("hidden");
	}

	public void setHidden(Number value) {
		takeStoredValueForKey(value, "hidden");
	}

	public String hiddenSymbol() {
		String result = null;
		// Only a stored 1 means hidden. Any other value, including the 0 used when nothing is
		// stored, shows the visible icon.
		result = hidden().intValue() == 1 ? "/helpdesk/invisible.gif" : "/helpdesk/checkmark2.gif";
		return result;
	}

	public boolean isHidden() {
		boolean result = false;
		if (hidden().intValue() == 1) result = true;
		return result;
	}

	public Tech clientTech() {
		return (Tech) storedValueForKey("clientTech");
	}

	public void setClientTech(Tech value) {
		takeStoredValueForKey(value, "clientTech");
	}

	public JobTicket jobticket() {
		return (JobTicket) storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value) {
		takeStoredValueForKey(value, "jobticket");
	}

	public Number billingMinutes() {
		return (Number) storedValueForKey("billingMinutes") == null ? new Integer(0) : (Number) storedValueForKey("billingMinutes");
	}

	public void setBillingMinutes(Number value) {
		takeStoredValueForKey(value, "billingMinutes");
	}
  public Double billingHours() {
    // For example, 90 minutes gives 1.5 hours; an unset value counts as 0.
    return new Double(billingMinutes().doubleValue() / 60.0);
  }

	public BillingRate billingRate() {
		return (BillingRate) storedValueForKey("billingRate");
	}

	public void setBillingRate(BillingRate value) {
		takeStoredValueForKey(value, "billingRate");
	}
	public BigDecimal noteCost() {
		return (BigDecimal) storedValueForKey("noteCost") ==null? new BigDecimal(0) : 
			(BigDecimal) storedValueForKey("noteCost");
	}

	public void setNoteCost(BigDecimal value) {
		takeStoredValueForKey(value, "noteCost");
	}
  
  public void updateNoteCost() {
    // Without a billing rate, the stored cost stays as it was. Otherwise hours times rate is
    // rounded half-up to cents: 90 minutes at a rate of 40 gives 60.00.
    if (billingRate() != null) {
      BigDecimal newNoteCost = new BigDecimal(billingHours().doubleValue()).multiply(billingRate().rateValue());
      setNoteCost(newNoteCost.setScale(2, BigDecimal.ROUND_HALF_UP));
    }
  }
  
  /**
   * @return currency value including labor taxation using the job ticket's
   *      labor tax rate. If this labor note's job ticket is tax-free, it
   *      will not be taxed. It also checks a few other things to determine
   *      if tax should be added to a billable hour (task) or travel hour (task).
   */
  public BigDecimal __costPlusTax() {
    BigDecimal recalcCost = noteCost();
    recalcCost = recalcCost.add(__tax());  
    return recalcCost;
  }  
  
  /**
   * Computes the tax on the current noteCost, using the job ticket's labor tax rate
   * @return the tax amount, or 0 if no tax applies
   */
  public BigDecimal __tax() {
    // Tax is zero for a tax-free ticket or a note with no rate. Travel rates are taxed only when
    // the ticket preference's applyTravelTax is 1; all other rates are always taxed. The divide
    // keeps the scale of the product, so a cost of 60.00 at a rate of 8.25 gives 495.0000 / 100 =
    // 4.9500.
    BigDecimal tax = null;
    //If tax free, return 0 for tax
    if (new Integer(1).equals(jobticket().isTaxFree()) ||
        ((billingRate() == null))) {
      tax = new BigDecimal(0);
    }
    else if ((billingRate().isTravel().intValue() != 1) ||
             ((billingRate().isTravel().intValue() == 1) && (jobticket().preference().applyTravelTax().intValue() == 1))) {
      //Add tax to the original labor value
      tax = noteCost().multiply(jobticket().__laborTaxRate()).divide(new BigDecimal(100), BigDecimal.ROUND_HALF_UP);
    }
    else {
      tax = new BigDecimal(0);
    }

    return tax;
  }

	public String creator() {
		String creator = "";
		Tech aTech = clientTech();
		// Returns an empty string, never null, when no tech is set.
		if (aTech != null) creator = aTech.lastFirst();
		return creator;
	}
  public NSTimestamp creationDate() {
    return (NSTimestamp) storedValueForKey("creationDate");
  }

  public void setCreationDate(NSTimestamp value) {
    takeStoredValueForKey(value, "creationDate");
  }

  /**
   * Lets TicketNote callers get the author without knowing the note type; for these notes it is
   * clientTech.
   */
  public EOEnterpriseObject creatorObject() {
    return this.clientTech();
  }

  public boolean isTechNote() {
    return true;
  }

  public boolean needsSave() {
    return needsSave;
  }

  public void setNeedsSave(boolean newNeedsSave) {
    needsSave = newNeedsSave;
  }

  /**
   * False for null or for any stored value other than 1.
   */
  public boolean isSolutionBoolean() {
    return new Integer(1).equals(isSolution());
  }
  
  public Number isSolution() {
    return (Number) storedValueForKey("isSolution");
  }

	public void setIsSolution(Number value) {
		takeStoredValueForKey(value, "isSolution");
	}

  public Number dateOverride() {
    return (Number) storedValueForKey("dateOverride") == null ? new Integer(0) : (Number) storedValueForKey("dateOverride");
  }

	public void setDateOverride(Number value) {
		takeStoredValueForKey(value, "dateOverride");
	}

}
