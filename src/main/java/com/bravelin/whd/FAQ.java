/*
 * Represents one question-and-answer entry whose attributes and to-many relationships
 * (attachments, locations, models, tech groups, departments) are read and written by key through
 * the inherited stored-value methods. On insertion it stamps the date, sets the flag attributes to
 * 0 and marks itself new; each save validation restamps the date and clears the new mark. Most
 * flag getters substitute 0 for a missing value, so the display helpers can compare against
 * Integer 1 or 0 without null checks. Those helpers turn the stored data into text: approval,
 * privacy and audience labels, average rating, a truncated question, and links built with
 * FaqLinkFormatter and the application's bbCodeFormatter.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.FaqLinkFormatter;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.text.Format;
import java.util.Enumeration;

public class FAQ extends MDSGenericRecord {


	/**
	 * Set true in awakeFromInsertion and false in validateForSave; held only in memory, not as a
	 * stored value.
	 */
	private boolean _isNew = false;

	public boolean answerVisible = false;


	/**
	 * handle object creation
	 */
	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		// The parent's insertion handling runs first, then the defaults below are applied on top
		// of it.
		super.awakeFromInsertion(ec);

		setDate(new NSTimestamp());
		setDeleted(new Integer(0));
		setApproved(new Integer(0));
		setSpecificModels(new Integer(0));
		setSpecificLocations(new Integer(0));
		setIsPrivate(new Integer(0));
		
		_isNew = true;
	}

	/**
	 * handle saving: refresh the date and clear the new flag
	 */
	@Override
	public void validateForSave() {
		// If the parent validation throws, the date and the new flag below are left unchanged.
		super.validateForSave();

		// The date is reset on every save, so it ends up holding the time of the last save rather
		// than the creation time.
		setDate(new NSTimestamp());

		_isNew = false;
	}


	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public String approvalString() {
		// Only a value of exactly 1 gives "Yes"; 0, 2 or any other number gives "No".
		if(approved() != null) {
			return (approved().intValue()==1?"Yes":"No");
		} else {
			return new String("No");
		}
	}

	public boolean hasAttachments() {
		// Relies on attachments() returning an array; a count of zero means no attachments.
		if(attachments().count() != 0) {
		    return true;
		}
		 return false;
	}


	/**
	 * @return -- average rating rounded to one decimal place
	 */
	public Double averageRating() {
	    double rating = 0.0;

	    // Zero votes give 0.0 without dividing. Otherwise the 10.0 factor makes the division
	    // floating point, and the result is rounded to tenths: 17 points over 4 votes gives
	    // 10.0*17/4 = 42.5, which rounds to 43, and 43/10.0 = 4.3.
	    if (totalRatingVotes().intValue() > 0) {
	        rating = Math.round(10.0 * totalRatingPoints().intValue() / totalRatingVotes().intValue()) / 10.0;
	    }

	    return new Double(rating);
	}


	// Attribute totalRatingPoints
	public Number totalRatingPoints() {
		Number value =  (Number)storedValueForKey("totalRatingPoints");
		
		// A missing total is read as 0, so averageRating can call intValue without a null check;
		// the same holds for totalRatingVotes.
		if ( value == null )
		    value = new Integer( 0 );
		
		return value;
	}

	public void setTotalRatingPoints(Number value) {
		takeStoredValueForKey(value, "totalRatingPoints");
	}


	// Attribute totalRatingVotes
	public Number totalRatingVotes() {
		Number value =  (Number)storedValueForKey("totalRatingVotes");
		
        if ( value == null )
            value = new Integer( 0 );

		return value;
	}

	public void setTotalRatingVotes(Number value) {
		takeStoredValueForKey(value, "totalRatingVotes");
	}


	// Attribute faqId
	public Number faqId() {
		return (Number)storedValueForKey("faqId");
	}

	public void setFaqId(Number value) {
		takeStoredValueForKey(value, "faqId");
	}
	
	//  FaqId in string form
	public String faqNumber ()
	{
	    // Null when no id has been assigned yet.
	    return (faqId() != null ? faqId().toString() : null );
	}

	// Attribute problemTypeId
	public Number problemTypeId() {
		return (Number)storedValueForKey("problemTypeId");
	}

	public void setProblemTypeId(Number value) {
		takeStoredValueForKey(value, "problemTypeId");
	}


	// Attribute answer
	public String answer() {
		return (String)storedValueForKey("answer");
	}

	public void setAnswer(String value) {
		takeStoredValueForKey(value, "answer");
	}


	// Attribute deleted
	public Number deleted() {
		return (Number)storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}


	// Attribute date
	public NSTimestamp date() {
		return (NSTimestamp)storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}


	// Attribute question
	public String question() {
		return (String)storedValueForKey("question");
	}

	public void setQuestion(String value) {
		takeStoredValueForKey(value, "question");
	}


	// Attribute subscriberId
	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}


	// Attribute approved
	public Number approved() {
		// A missing value reads as 0, so callers always get a Number; the same pattern is used by
		// the other flag getters below.
		return ((Number)storedValueForKey("approved")==null)?new Integer(0):(Number)storedValueForKey("approved");
	}

	public void setApproved(Number value) {
		takeStoredValueForKey(value, "approved");
	}


	// Relationship problemtype
	public ProblemType problemtype() {
		return (ProblemType)storedValueForKey("problemtype");
	}

	public void setProblemtype(ProblemType value) {
		takeStoredValueForKey(value, "problemtype");
	}

	// Relationship subscriber
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}


	// Relationship attachments
	public NSArray faqAttachmentsSortedByDate() {
	    NSMutableArray sortingKeys = new NSMutableArray();

	    // Orders by upload date, and attachments uploaded at the same time by file name ignoring
	    // case.
	    sortingKeys.addObject( new EOSortOrdering( "uploadDate", EOSortOrdering.CompareAscending ) );
	    sortingKeys.addObject( new EOSortOrdering( "fileName", EOSortOrdering.CompareCaseInsensitiveAscending ) );

	    return EOSortOrdering.sortedArrayUsingKeyOrderArray( attachments(), sortingKeys );
	}
	
	public NSArray attachments() {
		return (NSArray)storedValueForKey("attachments");
	}
	public void setAttachments(NSMutableArray value) {
		takeStoredValueForKey(value, "attachments");
	}
	public void addToAttachments(FAQAttachment object) {
		// The cast requires the stored relationship array to be mutable. willChange is called
		// before the mutation so the editing context records the change; the other add and remove
		// methods follow the same order.
		NSMutableArray array = (NSMutableArray)attachments();
		willChange();
		array.addObject(object);
	}
	public void removeFromAttachments(FAQAttachment object) {
		NSMutableArray array = (NSMutableArray)attachments();
		willChange();
		array.removeObject(object);
	}

	// Relationship locations
	public NSArray locations() {
		return (NSArray)storedValueForKey("locations");
	}

	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}
	public void addToLocations(Location object) {
		NSMutableArray array = (NSMutableArray)locations();
		willChange();
		array.addObject(object);
	}
	public void removeFromLocations(Location object) {
		NSMutableArray array = (NSMutableArray)locations();
		willChange();
		array.removeObject(object);
	}

	// Relationship models
	public NSArray models() {
		return (NSArray)storedValueForKey("models");
	}

	public void setModels(NSMutableArray value) {
		takeStoredValueForKey(value, "models");
	}
	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray)models();
		willChange();
		array.addObject(object);
	}
	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray)models();
		willChange();
		array.removeObject(object);
	}

	// Attribute specificLocations
	public Number specificLocations() {
		return ((Number)storedValueForKey("specificLocations")==null)?new Integer(0):(Number)storedValueForKey("specificLocations");
	}

	public void setSpecificLocations(Number value) {
		takeStoredValueForKey(value, "specificLocations");
	}


	// Attribute specificModels
	public Number specificModels() {
		return ((Number)storedValueForKey("specificModels")==null)?new Integer(0):(Number)storedValueForKey("specificModels");
	}

	public void setSpecificModels(Number value) {
		takeStoredValueForKey(value, "specificModels");
	}


	// Relationship techCreator
	public Tech techCreator() {
		return (Tech)storedValueForKey("techCreator");
	}

	public void setTechCreator(Tech value) {
		takeStoredValueForKey(value, "techCreator");
		// Setting the creator also overwrites the last updater with the same tech, so calling
		// setTechUpdater before setTechCreator loses the updater value.
		setTechUpdater( value );
	}
	
	// Relationship Last Tech To Update
	public Tech techUpdater() {
	    return (Tech)storedValueForKey( "techUpdater" );
	}
	
	public void setTechUpdater( Tech value ) {
	    takeStoredValueForKey( value, "techUpdater" );
	}


	// Attribute isPrivate
	public Number isPrivate() {
		return ((Number)storedValueForKey("isPrivate")==null)?new Integer(0):(Number)storedValueForKey("isPrivate");
	}

	public void setIsPrivate(Number value) {
		takeStoredValueForKey(value, "isPrivate");
	}
    
    public String isPrivateString () {
        // Only a value equal to Integer 1 gives "Techs Only"; 0, including the default for a
        // missing value, gives "Everyone".
        return (new Integer( 1 ).equals( isPrivate() ) ? "Techs Only" : "Everyone" );
    }

    // Returns a bookmarkable link to this FAQ, or an empty string if it has no id yet.
    public String faqBookmarkableLink () {
        String url = "";
        
        // Before an id is assigned this returns the empty string. Once there is an id, it needs
        // subscriber() to be set so its preference can configure the formatter.
        if ( faqId() != null ) {
            FaqLinkFormatter linkGenerator = new FaqLinkFormatter( subscriber().preference(), 1 );
            url = linkGenerator.faqLinkForFaqId(faqId().intValue());
        }
        
        return url;
    }
    
    // Returns the BBCode formatted answer with links to other FAQ items linkified.
    public String faqFormattedAnswer () {
        // The answer is first converted by the application-wide formatter looked up under
        // "bbCodeFormatter", and that output is then passed through the FAQ link formatter.
        Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
        FaqLinkFormatter faqLinkFormatter = new FaqLinkFormatter( subscriber().preference(), 2 );

        return faqLinkFormatter.format(bbCodeFormatter.format(answer()));
    }


    // Relationship techGroups
    public NSArray techGroups() {
        return (NSArray)storedValueForKey("techGroups");
    }

    public void setTechGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "techGroups");
    }
    public void addToTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray)techGroups();
        willChange();
        array.addObject(object);
    }
    public void removeFromTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray)techGroups();
        willChange();
        array.removeObject(object);
    }

    // Attribute specificTechGroups
    public Number specificTechGroups() {
        return ((Number)storedValueForKey("specificTechGroups")==null)?new Integer(0):(Number)storedValueForKey("specificTechGroups");
    }

    public void setSpecificTechGroups(Number value) {
        takeStoredValueForKey(value, "specificTechGroups");
    }
    
    public String audienceString () {
        String audienceString = "";
        
        // Three exclusive cases. isPrivate 0 gives "Everyone". isPrivate 1 with specificTechGroups
        // 0 gives "All Techs". Both 1 lists the group names sorted, each followed by "<br>", for
        // example "Alpha<br>Beta<br>". Both 1 with no groups gives "Undefined Tech Groups".
        if ( ! new Integer( 1 ).equals( isPrivate() ) )
            audienceString = "Everyone";
        
        if ( new Integer( 1 ).equals( isPrivate() ) && ! ( new Integer( 1 ).equals( specificTechGroups() ) ))
                audienceString = "All Techs";
            
        if ( new Integer( 1 ).equals( isPrivate() ) && ( new Integer( 1 ).equals( specificTechGroups() ) ))
            if (sortedTechGroups().count() > 0) {
                // sortedTechGroups() sorts again on each call, so the list is sorted once for the
                // count and once for the loop.
                Enumeration textStringEnum = sortedTechGroups().objectEnumerator();

                while ( textStringEnum.hasMoreElements() ) {
                    TechGroup aTechGroup = (TechGroup)textStringEnum.nextElement();
                    audienceString = audienceString + aTechGroup.name() + "<br>";
                }
            } else {
                audienceString = "Undefined Tech Groups";
            }
        
        return audienceString;
    }

    public NSArray sortedTechGroups() {
        
        // Sorts tech groups ascending by their name key; sortedLocations and sortedDepartments do
        // the same by locationName and name.
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending );
        NSArray sorts = new NSArray( order );
        
        return EOSortOrdering.sortedArrayUsingKeyOrderArray( techGroups(), sorts );
    }
    
    public NSArray sortedLocations() {
        
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("locationName", EOSortOrdering.CompareAscending );
        NSArray sorts = new NSArray( order );
        
        return EOSortOrdering.sortedArrayUsingKeyOrderArray( locations(), sorts );
    }


    // Attribute specificDepartments
    public Number specificDepartments() {
        return ((Number)storedValueForKey("specificDepartments")==null)?new Integer(0):(Number)storedValueForKey("specificDepartments");
    }

    public void setSpecificDepartments(Number value) {
        takeStoredValueForKey(value, "specificDepartments");
    }

    // Attribute expirationDate
    public NSTimestamp expirationDate() {
        return (NSTimestamp)storedValueForKey("expirationDate");
    }

    public void setExpirationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "expirationDate");
    }


    // Relationship departments
    public NSArray departments() {
        return (NSArray)storedValueForKey("departments");
    }

    public void setDepartments(NSMutableArray value) {
        takeStoredValueForKey(value, "departments");
    }
    public void addToDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.addObject(object);
    }
    public void removeFromDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.removeObject(object);
    }
    
    public NSArray sortedDepartments() {
        
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending );
        NSArray sorts = new NSArray( order );
        
        return EOSortOrdering.sortedArrayUsingKeyOrderArray( departments(), sorts );
    }

    // True when the FAQ is not private and has not expired.
    public boolean availableToPublic () {
        // A missing expiration date means no expiry. Because after() is strict, an expiration
        // equal to the current moment counts as expired. Any isPrivate value other than Integer 0
        // makes the FAQ unavailable.
        if ( new Integer( 0 ).equals( isPrivate() ) &&
             ( expirationDate() == null || expirationDate().after( new NSTimestamp() ) ) )
            return true;
            
        return false;
    }

    
    // Used to display a truncated question when it's super long
    private static final int MAX_QUESTION_LENGTH = 100;
    
    public String shortQuestion () {
        String shortQuestion = question();

        // A null or empty question becomes "[Empty]". Otherwise every run of whitespace, including
        // newlines, collapses to a single space; leading and trailing space is kept as one space,
        // not trimmed.
        shortQuestion = MDSUtils.isEmptyOrNullString(shortQuestion) ? "[Empty]" : shortQuestion.replaceAll("\\s+", " ");

        // Anything longer than 100 characters keeps its first 100 and gains "...", so a
        // 150-character question becomes 103 characters.
        if (shortQuestion.length() > MAX_QUESTION_LENGTH)
            shortQuestion = shortQuestion.substring(0, MAX_QUESTION_LENGTH) + "...";
        
        return shortQuestion;
    }

    public String faqNumberDiv () {
        // With no id, string concatenation turns the null from faqNumber() into "div_null".
        return "div_" + faqNumber();
    }
    
	
}
