/*
 * What a survey report covers: the survey and the qualifier that limits its responses.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Survey;
import com.webobjects.eocontrol.EOQualifier;

public class SurveyReportDescriptor {
    public Survey survey;
    /** Limits the survey responses counted (by default: those not deleted with their ticket). */
    public EOQualifier fetchQualifier = EOQualifier.qualifierWithQualifierFormat("deleted <> 1", null);
}
