package com.bravelin.widgets;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.log4j.Logger;

/**
 * <p>Base of the pages that produce an XSL-FO document (fo:root ...): the subclass writes the
 *  document; when the page asks for application/pdf, the document is rendered with Apache FOP
 *  and the response carries the PDF, else the response carries the document in the content type
 *  asked for.</p>
 */
public class FOComponent extends WOComponent
{

    private static Logger _logger = LoggerUtils.getLogger( FOComponent.class );

    private static final String _FO_CONTENT_TYPE = "text/xml; charset=UTF-8";

    /** The fonts folder set up by initializeFop(...). */
    private static String _defaultFontsFolder = null;

    /** The FOP factory of the program, made by initializeFop(...). */
    private static FopFactory _fopFactory = null;

    private String _fontsFolder;
    private String _contentType = _FO_CONTENT_TYPE;


    /**
     * <p>Sets up the FOP factory for all FO pages, with the fonts found in fontsFolder (FOP font
     *  auto-detection) when that folder exists, else with FOP's base fonts. Called once when the
     *  program starts.</p>
     */
    public static synchronized void initializeFop( String fontsFolder )
    {
        _defaultFontsFolder = fontsFolder;
        File baseFolder = new File( "." ).getAbsoluteFile();
        File folder = ( fontsFolder == null ) ? null : new File( fontsFolder );
        try {
            if ( folder == null || !folder.isDirectory() ) {
                _logger.warn( "PDF fonts folder '" + fontsFolder + "' does not exist; only the standard fonts can be used." );
                _fopFactory = FopFactory.newInstance( baseFolder.toURI() );
            } else {
                String directory = folder.getAbsolutePath().replace( "&", "&amp;" ).replace( "<", "&lt;" );
                String config = "<fop version=\"1.0\"><renderers><renderer mime=\"" + MimeConstants.MIME_PDF + "\"><fonts>"
                              + "<directory recursive=\"true\">" + directory + "</directory>"
                              + "</fonts></renderer></renderers></fop>";
                _fopFactory = new FopConfParser( new ByteArrayInputStream( config.getBytes( "UTF-8" ) ),
                                                 baseFolder.toURI() ).getFopFactoryBuilder().build();
                _logger.info( "PDF fonts are read from folder '" + fontsFolder + "'." );
            }
        } catch ( Exception e ) {
            _logger.error( "Could not set up FOP with fonts folder '" + fontsFolder + "': " + e, e );
            _fopFactory = FopFactory.newInstance( baseFolder.toURI() );
        }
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
     * <p>Lets the subclass write its FO document, then, when this component is the page, renders
     *  it to PDF if the page asks for application/pdf and sets the response's content type.
     *  A rendering error is logged and thrown.</p>
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext )
    {
        super.appendToResponse( aResponse, aContext );

        if ( aContext != null && aContext.page() == this ) {
            if ( MimeConstants.MIME_PDF.equals( _contentType ) ) {
                aResponse.setContent( new NSData( renderPdf( aResponse.contentBytes() ) ) );
            }
            aResponse.setHeader( _contentType, "content-type" );
        }
    }

    /**
     * <p>The PDF that FOP renders from the XSL-FO document foDocument. Sets up FOP with this
     *  page's fonts folder when initializeFop(...) was not called.</p>
     */
    private byte[] renderPdf( byte[] foDocument )
    {
        synchronized ( FOComponent.class ) {
            if ( _fopFactory == null ) {
                initializeFop( _fontsFolder );
            }
        }
        try {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Fop fop = _fopFactory.newFop( MimeConstants.MIME_PDF, pdf );
            TransformerFactory.newInstance().newTransformer().transform( new StreamSource( new ByteArrayInputStream( foDocument ) ),
                                                                        new SAXResult( fop.getDefaultHandler() ) );
            return pdf.toByteArray();
        } catch ( Exception e ) {
            _logger.error( getClass().getName() + " could not render its XSL-FO document to PDF: " + e, e );
            throw new RuntimeException( e.toString(), e );
        }
    }

}
