package cometa.translator.method;

import java.io.Serializable;

/**
 * <p>Base class for method parameters: holds the parameter value,
 * subclasses supply the parameter name.
 * 
 * 
 */
public abstract class Param
    implements Serializable
{

    /**
     * Stays null until set. For a CompoundParam it is filled in by computeValue.
     */
    private String value;
    
    public void setValue(String value){

    	this.value = value;
    }


    public String getValue(){
    	return value;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public abstract String getName();
    
}
