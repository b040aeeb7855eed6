package com.bravelin.widgets;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * <p>Base of the pages that produce an XSL-FO document (fo:root ...): the subclass writes the
 *  document, this class gives the response its content type.</p>
 *
 * <p>No FO processor is part of this build, so the document is not turned into PDF: when the
 *  subclass asks for a content type that is not XML (e.g. application/pdf), the response
 *  carries the XSL-FO text as text/xml and a warning is logged.</p>
 */
public class FOComponent extends WOComponent
{

    private static Logger _logger = LoggerUtils.getLogger( FOComponent.class );

    private static final String _FO_CONTENT_TYPE = "text/xml; charset=UTF-8";

    /** The fonts folder set up by initializeFop(...). */
    private static String _defaultFontsFolder = null;

    private String _fontsFolder;
    private String _contentType = _FO_CONTENT_TYPE;


    /**
     * <p>Sets the folder of the fonts the FO documents may name, for all FO pages. Called
     *  once when the program starts.</p>
     */
    public static void initializeFop( String fontsFolder )
    {
        _defaultFontsFolder = fontsFolder;
        File folder = ( fontsFolder == null ) ? null : new File( fontsFolder );
        if ( folder == null || !folder.isDirectory() ) {
            _logger.warn( "PDF fonts folder '" + fontsFolder + "' does not exist; only the standard fonts can be used." );
        } else {
            String[] fontFiles = folder.list();
            _logger.info( "PDF fonts folder '" + fontsFolder + "' holds " + fontFiles.length + " file(s)." );
        }
        _logger.warn( "No XSL-FO processor is present: FO pages are answered with their XSL-FO document." );
    }


    /**
     * <p>A null fontsFolder means the folder given to initializeFop(...).</p>
     */
    public FOComponent( WOContext context, String fontsFolder )
    {
        super( context );
        _fontsFolder = ( fontsFolder != null ) ? fontsFolder : _defaultFontsFolder;
    }


    public String fontsFolder()
    {
        return _fontsFolder;
    }

    public String contentType()
    {
        return _contentType;
    }

    /**
     * <p>The content type the page asks for (e.g. "application/pdf").</p>
     */
    public void setContentType( String value )
    {
        _contentType = value;
    }


    /**
     * <p>Lets the subclass write its FO document, then, when this component is the page,
     *  sets the response's content type.</p>
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext )
    {
        super.appendToResponse( aResponse, aContext );

        if ( aContext != null && aContext.page() == this ) {
            String contentType = _contentType;
            if ( contentType == null || contentType.indexOf( "xml" ) < 0 ) {
                _logger.warn( getClass().getName() + " asks for content type '" + contentType
                              + "' but no XSL-FO processor is present; answering with the XSL-FO document." );
                contentType = _FO_CONTENT_TYPE;
            }
            aResponse.setHeader( contentType, "content-type" );
        }
    }

}
