package cometa.combine;

/**
 *
 * Class to represent an ObjectFactory of metadata combiners.
 * The method newInstanceOf creates an object of the Combiner class
 * corresponding to the passed parameter objectType The objectType 
 * string is the value of the CombinationProcedure.Ref.clazz 
 * attribute of the combinationMethod passed to the CombinationEngine
 */
public class ObjectFactory {

    public static Combiner newInstanceOf(String objectType)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class type = Class.forName("cometa.combine." + objectType);
        return (Combiner ) type.newInstance();
    }
}
