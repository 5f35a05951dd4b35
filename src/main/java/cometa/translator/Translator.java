/*
 * Turns XML into JDOM document trees or byte streams, reading either files under the MetadataDB
 * working directory or the text content of an XML:DB resource. Resource content is printed as
 * UTF-8 into an in-memory buffer, which is then parsed or handed back as a stream. Several methods
 * report failures to the error streams and return null, so callers must check for null.
 */
package cometa.translator;

import cometa.exist.MetadataDB;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Converts a given XML ExistDB resource object into a document tree to be queried
 *
 */
public class Translator {

    public static File writeToFile(String filename, String content){

        try{

            // The working directory is joined by plain concatenation with no separator added, so a
            // directory "work/" and name "a.xml" give "work/a.xml". The returned File carries this
            // full path.
            filename = MetadataDB.getXmlFilesWorkingDirectory()+ filename;
            // Create file
            FileWriter fstream = new FileWriter(filename);
            BufferedWriter out = new BufferedWriter(fstream);

            try {
                out.write(content);
            } finally {
                // Closing in finally flushes the buffered text and frees the file handle even when
                // write throws.
                out.close();
            }

            return new File(filename);
            
        }catch (Exception e){
            //Catch exception if any
            System.err.println("Error: " + e.getMessage());
            // Any failure, including a missing directory, is printed and turned into null rather
            // than thrown.
            return null;
        }
    }

    public static Document getDocumentTree(File xmlFile) throws JDOMException, IOException{
        SAXBuilder parser = new SAXBuilder();
        // do not resolve external entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The File's path is appended to the working directory, so the file is expected to be
        // named relative to that directory.
        return parser.build(MetadataDB.getXmlFilesWorkingDirectory()+ xmlFile);
    }

    public static Document getDocumentTree(XMLResource xmlResource) throws JDOMException, IOException {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The PrintStream encodes the content in UTF-8, the parser's default. Closing it
            // flushes every byte into out before toByteArray is read.
            PrintStream ps = new PrintStream (out, false, StandardCharsets.UTF_8);
            ps.print(xmlResource.getContent());
            ps.close();

            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            SAXBuilder parser = new SAXBuilder();
            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return parser.build(in);

        } catch(XMLDBException ex){
            ex.printStackTrace();
            // Only failures reading the resource content become null. Malformed XML still
            // propagates as a JDOMException.
            return null;
        }
    }

    public static InputStream getInputStream(XMLResource xmlResource) throws JDOMException, IOException {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes with the same UTF-8 charset as getDocumentTree, so the stream carries the
            // bytes the parser expects.
            PrintStream ps = new PrintStream (out, false, StandardCharsets.UTF_8);
            ps.print(xmlResource.getContent());
            ps.close();

            return new ByteArrayInputStream(out.toByteArray());

        }catch(XMLDBException ex){
            ex.printStackTrace();
            return null;
        }
    }

    public static InputStream getInputStreamFromFile(File xmlFile) throws IOException {
        try {

            // No working directory is prefixed here. The caller owns the returned stream and must
            // close it.
            return new FileInputStream(xmlFile);

        } catch(IOException ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same bytes as getInputStream, but the concrete type lets callers use mark, reset and
     * available.
     */
    public static ByteArrayInputStream getByteInputStream(XMLResource xmlResource) throws JDOMException, IOException {

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream (out, false, StandardCharsets.UTF_8);
            ps.print(xmlResource.getContent());
            ps.close();

            return new ByteArrayInputStream(out.toByteArray());


        } catch(XMLDBException ex){
            ex.printStackTrace();
            return null;
        }
    }
}
