package cometa.translator.method;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the cometa.translator.method package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cometa.translator.method
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SimpleParam }
     *
     */
    public SimpleParam createSimpleParam() {
        // A JAXBContext built from the package name loads this @XmlRegistry class and starts from
        // the types that its create methods return.
        return new SimpleParam();
    }

    /**
     * Create an instance of {@link CompoundParam }
     *
     */
    public CompoundParam createCompoundParam() {
        return new CompoundParam();
    }

    /**
     * Create an instance of {@link Method.Parameters.Observation }
     *
     */
    public Method.Parameters.Observation createMethodParametersObservation() {
        // Instances come out empty. The lists inside Parameters and Observation are only created
        // when their getters are first called.
        return new Method.Parameters.Observation();
    }

    /**
     * Create an instance of {@link Method.Parameters }
     *
     */
    public Method.Parameters createMethodParameters() {
        return new Method.Parameters();
    }

    /**
     * Create an instance of {@link Method }
     *
     */
    public Method createMethod() {
        return new Method();
    }

    /**
     * Create an instance of {@link Method.CombinationProcedure.Ref }
     *
     */
    public Method.CombinationProcedure.Ref createMethodCombinationProcedureRef() {
        // The new Ref has a null clazz until setClazz is called or the class attribute is
        // unmarshalled.
        return new Method.CombinationProcedure.Ref();
    }
    /**
     * Create an instance of {@link Method.CombinationProcedure }
     *
     */
    public Method.CombinationProcedure createMethodCombinationProcedure() {
        return new Method.CombinationProcedure();
    }


}
