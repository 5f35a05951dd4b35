package cometa.translator.procedure;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * <p>This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the cometa.translator.procedure package.
 * </p><p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class. </p>
 */
@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    /**
     * Gives a new, empty CombProc; its lists appear on first access.
     */
    public CombProc createDataCombinationProcedure() {
        return new CombProc();
    }

}
