/*
 * Builds a short problem summary for a bound ticket as a subject and a description. Before each
 * render it collapses runs of whitespace to single spaces and adds ": " after a non-empty subject.
 * It substitutes "[Empty]" when both parts are empty. Unless full text is requested, it cuts the
 * combined length to shortReportLength, which defaults to 100. Because the component is stateless,
 * reset clears the cached ticket and texts between uses.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class TicketListProblemReport extends WOComponent {
  private static final int _DEFAULT_SHORT_REPORT_LENGTH = 100;
  public static final String 
    _TICKET_KEY = "ticket",
    _SHORT_REPORT_LENGTH_KEY = "shortReportLength",
    _IS_HTML_KEY = "isHtml",
    _USE_FULL_TEXT_KEY = "useFullText";
    
  public TicketListProblemReport(WOContext aContext) {
    super(aContext);
  }

//  =========  Override WOComponent Methods =========                
  public boolean synchronizesVariablesWithBindings() {return false;}
  /**
   * A stateless instance may be reused for other tickets, which is why reset clears every cached
   * field.
   */
  public boolean isStateless() { return true; }

  public void reset() {
    _ticket = null;
    _subject = null;
    _description = null;
  }
  
  private void _initSubjectAndDescriptionWithTicket(JobTicket ticket) {
    String subject = ticket.subject();
    if(subject == null) { subject = ""; }
    // Only a non-empty subject gets the ": " separator, so an empty subject adds nothing in front
    // of the description.
    if(!MDSUtils.isEmptyOrNullString(subject)) {
      //Replace all whitespace runs with a single space
      subject = subject.replaceAll("\\s+", " ");
      subject = subject + ": ";
    }
    String desc = ticket.questionText();
    if(desc == null) { desc = ""; }
    desc = desc.replaceAll("\\s+", " ");
    if(MDSUtils.isEmptyOrNullString(subject) && MDSUtils.isEmptyOrNullString(desc)) {
      desc = "[Empty]";
    }
    
    //We don't format if the View Mode is set to full text
    if(!useFullText()) {
      //Format
      int len = shortReportLength();
      // The subject length includes the ": " separator. With a limit of 100 and a 30-character
      // subject, the description gets at most 70 characters. A 120-character subject is cut to 100
      // and the description is dropped.
      int subjectLen = subject.length();
      //If the subject alone is longer than the short report length, truncate it to the short report length
      //and do not include a description
      if(subjectLen > len) {
        subject = MDSUtils.cutoffString(subject, len);
        desc = "";
      } else if(desc.length() > len - subjectLen) {
        desc = MDSUtils.cutoffString(desc, len - subjectLen);
      }
    }
    
    _subject = subject;
    _description = desc;
  }
  
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The texts are rebuilt on every render, so changes to the bindings or the ticket take effect.
    _initSubjectAndDescriptionWithTicket(ticket());
    super.appendToResponse(aResponse, aContext);
  }
  
//=================== Accessors / Mutators =======================    
  private JobTicket _ticket;
  
  public JobTicket ticket() {
    if(_ticket == null) {
      _ticket = (JobTicket)valueForBinding(_TICKET_KEY);
    }
    return _ticket;
  }
  
  public int shortReportLength() {
    Number length = (Number)valueForBinding(_SHORT_REPORT_LENGTH_KEY);
    // A missing or zero length falls back to 100.
    if(MDSUtils.isZeroOrNull(length)) { length = new Integer(_DEFAULT_SHORT_REPORT_LENGTH); }
    return length.intValue();
  }
  
  /**
   * Only an explicit Boolean.FALSE turns HTML off. Null or any other value means true.
   */
  public boolean isHtml() {
    //Default to true
    return !(Boolean.FALSE.equals(valueForBinding(_IS_HTML_KEY)));
  }

  /**
   * Accepts either a Boolean or a Number; any non-zero number means true. Null or any other type
   * means false.
   */
  public boolean useFullText() {
    boolean useFullText = false;
    Object value = valueForBinding(_USE_FULL_TEXT_KEY);
    if(value != null) {
      if(value instanceof Boolean) {
        useFullText = Boolean.TRUE.equals(value);
      } else if(value instanceof Number) {
        useFullText = !MDSUtils.isZeroOrNull((Number)value);
      }
    }
    return useFullText;
  }

  private String _subject;
  public String subject() {
    return _subject;
  }
  
  private String _description;
  public String description() {
    return _description;
  }
}
