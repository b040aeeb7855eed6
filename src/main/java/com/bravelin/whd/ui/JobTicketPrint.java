/*
 * Produces job ticket output as a PDF: the constructor hands the fonts folder to FOComponent and
 * sets the response content type. The public fields and accessors hold the ticket display group,
 * the current ticket, note, history entry and asset, and formatting settings. The helper methods
 * build display strings from whichever aJobTicket and aNote are set when they are called.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

public class JobTicketPrint extends FOComponent{
    
    public JobTicket aJobTicket;
    public WODisplayGroup ticketDG;
    public boolean useDepartments;
    public TicketNote aNote;
    public NSTimestampFormatter dateTime;
    public NSTimestamp currentDate = new NSTimestamp();
    public Tech currentTech;
    public HistoryEntry aHistoryEntry;
    public Asset aAsset;
    
    public JobTicketPrint(WOContext context){
        
        super(context, AppProperties.fontsFolder());
        
        this.setContentType("application/pdf");
        
    }
    
    public JobTicket aJobTicket(){
        return aJobTicket;
    }
    
    public void setAJobTicket(JobTicket newAJobTicket){
        aJobTicket = newAJobTicket;
    }
    
    public WODisplayGroup ticketDG(){
        return ticketDG;
    }
    
    public void setTicketDG(WODisplayGroup newTicketDG){
        ticketDG = newTicketDG;
    }
    
    public boolean useDepartments(){
        return useDepartments;
    }
    
    public void setUseDepartments(boolean newUseDepartments){
        useDepartments = newUseDepartments;
    }
    
    public NSTimestampFormatter dateTime(){
        return dateTime;
    }
    
    public void setDateTime(NSTimestampFormatter newDateTime){
        dateTime = newDateTime;
    }
    
    public void setCurrentTech(Tech newCurrentTech){
        currentTech = newCurrentTech;
    }
    
    /**
     * Combines the assigned tech and the tech group level. With both set, the result looks like
     * 'Tech Name (Group Level)'; with only one set, it is that name alone; with neither, it is
     * null.
     */
    public String assignedTechOrGroup(){
        String assignedTechOrGroup = null;
        if(aJobTicket().clientTech()!=null) assignedTechOrGroup = aJobTicket().clientTech().fullName();
        if(aJobTicket().techGroupLevel()!=null){
            if(assignedTechOrGroup==null)
                assignedTechOrGroup = aJobTicket().techGroupLevel().techGroupNameAndLevel();
            else
                assignedTechOrGroup += " ("+aJobTicket().techGroupLevel().techGroupNameAndLevel()+")";
        }
        return assignedTechOrGroup;
    }
    
    public String aNoteText(){
        String text = null;
        // Client notes give their plain note text and tech notes give their FAQ-formatted text
        // without links. Any other note type, or a null aNote, yields null.
        if(aNote instanceof ClientNote){
            text = ((ClientNote)aNote).noteText();
        }else if(aNote instanceof TechNote){
            text = ((TechNote)aNote).faqFormattedNoteTextWithoutLinks();
        }
        return text;
    }
    
    public boolean isLastTicket(){
        // True only when the current ticket equals, by equals, the last object in ticketDG's
        // displayed order.
        return ticketDG().displayedObjects().lastObject().equals(aJobTicket());
    }

    
}
