package cometa.translator.method;

import cometa.exist.MetadataDB;
import cometa.translator.product.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}parameters"/>
 *         &lt;element ref="{}combinationProcedure"/>
 *       &lt;/sequence>
 *       &lt;attribute name="methodID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "parameters",
    "combinationProcedure"
})
@XmlRootElement(name = "method")
public class Method implements Serializable {

    @XmlElement(required = true)
    protected Parameters parameters;
    @XmlElement(required = true)
    protected CombinationProcedure combinationProcedure;
    @XmlAttribute
    protected String methodID;

    // Prints only the method ID, as Product prints its product ID.
    @Override
    public String toString() {
        return getMethodID();
    }

    /**
     * Gets the value of the parameters property.
     * 
     * @return
     *     possible object is
     *     {@link Parameters }
     *     
     */
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Sets the value of the parameters property.
     * 
     * @param value
     *     allowed object is
     *     {@link Parameters }
     *     
     */
    public void setParameters(Parameters value) {
        this.parameters = value;
    }

    /**
     * Gets the value of the combinationProcedure property.
     * 
     * @return
     *     possible object is
     *     {@link CombinationProcedure }
     *     
     */
    public CombinationProcedure getCombinationProcedure() {
        return combinationProcedure;
    }

    /**
     * Sets the value of the combinationProcedure property.
     * 
     * @param value
     *     allowed object is
     *     {@link CombinationProcedure }
     *     
     */
    public void setCombinationProcedure(CombinationProcedure value) {
        this.combinationProcedure = value;
    }

    /**
     * Gets the value of the methodID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMethodID() {
        return methodID;
    }

    /**
     * Sets the value of the methodID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMethodID(String value) {
        this.methodID = value;
    }

	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 * <p>Holds the observations, simple parameters and compound parameters
	 * of a method, plus an optional base attribute.
	 *
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "observation",
	    "simpleParam",
	    "compoundParam"
	})
	public static class Parameters implements Serializable {

		@XmlElement(required = true)
		protected List<Method.Parameters.Observation> observation;
		// These fields have no annotation but are still bound as elements under FIELD access. They
		// stay null when absent, which the getters below handle.
		protected List<SimpleParam> simpleParam;
		protected List<CompoundParam> compoundParam;
		@XmlAttribute
		protected String base;
		
		

		/**
		 * Gets the value of the observation property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the observation property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getObservation().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link Method.Parameters.Observation }
		 * 
		 * 
		 */
		public List<Method.Parameters.Observation> getObservation() {
			//this method can't return null, so we must initialize the object if null
			if (observation == null) {
				// Created on first access so that callers can add to the live list directly.
				observation = new ArrayList<Method.Parameters.Observation>();
			}
			return this.observation;
		}

                public List<SimpleParam> getSimpleParam() {
			//this method can't return null, so we must initialize the object if null
			if (simpleParam == null) {
				simpleParam = new ArrayList<SimpleParam>();
			}
			return this.simpleParam;
		}


                public List<CompoundParam> getCompoundParam() {
			//this method can't return null, so we must initialize the object if null
			if (compoundParam == null) {
				compoundParam = new ArrayList<CompoundParam>();
			}
			return this.compoundParam;
		}

		/**
		 * Gets the value of the base property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link String }
		 *     
		 */
		public String getBase() {
			return base;
		}

		/**
		 * Sets the value of the base property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setBase(String value) {
			this.base = value;
		}

		/**
		 * <p>Java class for anonymous complex type.
		 * 
		 * <p>An observation with its parameters and a comma separated
		 * list of product types.
		 *
		 * 
		 */
		@XmlAccessorType(XmlAccessType.NONE)
		@XmlType(name = "")
		public static class Observation implements Serializable {

                        /**
                         * Under XmlAccessType.NONE only annotated members are bound: simpleParam
                         * as elements and type as an attribute. compoundParam and observationType
                         * are never filled from XML.
                         */
                        @XmlElement
			protected List<SimpleParam> simpleParam;
			protected List<CompoundParam> compoundParam;
			@XmlAttribute
			protected String type;

                        /**
                         * Set only through setObservationType. getProducts neither reads nor
                         * writes it.
                         */
                        private Product observationType=null;

                        public Product getObservationType() {
                            return observationType;
                        }

                        public void setObservationType(Product observationType) {
                            this.observationType = observationType;
                        }
                        
                        /*
                         * Returns the simple and compound parameters together in a new list.
                         */
                        public List<Param> getParam(){
                            // Creating both lists here keeps the copy below from failing on null.
                            if (this.simpleParam == null) {
                                    this.simpleParam = new ArrayList<SimpleParam>();
                            }
                            if (this.compoundParam == null) {
                                    this.compoundParam = new ArrayList<CompoundParam>();
                            }
                            // This is a new list holding the simple parameters first, then the
                            // compound ones. Adding to or removing from it leaves the observation
                            // unchanged.
                            List<Param> newParamList = new ArrayList<Param>(this.simpleParam);
                            newParamList.addAll(this.compoundParam);
                            return newParamList;
                        }

                        /**
                         * Returns the stored value of the first parameter whose name matches
                         * case-insensitively. Compound parameters are not computed here, so their
                         * value is whatever computeValue last stored, or null.
                         */
                        public String getParamValue(String paramName){
                             Iterator<Param> pi = getParam().iterator();
                             while(pi.hasNext()){
                                Param thisParam = pi.next();
                                if(thisParam.getName().equalsIgnoreCase(paramName)){
                                    return thisParam.getValue();
                                }
                             }
                             return null;
                        }

			// this method can't return null, so we must initialize the object if null
			
			
			public List<SimpleParam> getSimpleParam() {
				if (this.simpleParam == null) {
					this.simpleParam = new ArrayList<SimpleParam>();
				}
				return this.simpleParam;
			}
			public List<CompoundParam> getCompoundParam() {
				if (this.compoundParam == null) {
					this.compoundParam = new ArrayList<CompoundParam>();
				}
				return this.compoundParam;
			}

                        

			public String getType() {
				return type;
			}

			/**
			 * Sets the value of the type property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setType(String value) {
				this.type = value;
			}
			
			/**
			 * Does one product lookup per type ID, in the order given by getTypes. Each call
			 * creates a new MetadataDB.
			 */
			public ArrayList<Product> getProducts(){
				ArrayList<Product> pl = new ArrayList<Product>(); 
				MetadataDB comm = new MetadataDB();
				ArrayList<String> types = getTypes();
				Iterator<String> ti = types.iterator();
				while(ti.hasNext()){			
					pl.add(comm.getProductObjectWithID(ti.next(), false));
				}
				return(pl);
			}
			
			/**
			 * The type must be non-null. "A,B" gives [A, B] and "A" gives [A]. Tokens are not
			 * trimmed, and empty tokens between commas are dropped.
			 */
			public ArrayList<String> getTypes(){
				ArrayList<String> prdIds= new ArrayList<String>();
				if (this.getType().contains(",")){			
					StringTokenizer st= new StringTokenizer(this.getType(), ",");
					while (st.hasMoreTokens()){
						prdIds.add(st.nextToken());
					}
				} else {
					prdIds.add(this.getType());
				}
				return (prdIds);  
			}

		}

	}

	/**
	 * <p>Java class for anonymous complex type.
	 * 
	 * <p>The following schema fragment specifies the expected content contained within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element ref="{}ref"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "ref"
	})
	public static class CombinationProcedure implements Serializable {

	    @XmlElement(required = true)
	    protected List<CombinationProcedure.Ref> ref;

	    /**
	     * Gets the value of the ref property.
	     * 
	     * <p>
	     * This accessor method returns a reference to the live list,
	     * not a snapshot. Therefore any modification you make to the
	     * returned list will be present inside the JAXB object.
	     * This is why there is not a <CODE>set</CODE> method for the ref property.
	     * 
	     * <p>
	     * For example, to add a new item, do as follows:
	     * <pre>
	     *    getRef().add(newItem);
	     * </pre>
	     * 
	     * 
	     * <p>
	     * Objects of the following type(s) are allowed in the list
	     * {@link CombinationProcedure.Ref }
	     * 
	     * 
	     */
	    public List<CombinationProcedure.Ref> getRef() {
	        if (ref == null) {
	            // Created on first access so that callers can add to the live list directly.
	            ref = new ArrayList<CombinationProcedure.Ref>();
	        }
	        return this.ref;
	    }


	    /**
	     * <p>Java class for anonymous complex type.
	     * 
	     * <p>The following schema fragment specifies the expected content contained within this class.
	     * 
	     * <pre>
	     * &lt;complexType>
	     *   &lt;complexContent>
	     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	     *       &lt;attribute name="class" type="{http://www.w3.org/2001/XMLSchema}string" />
	     *     &lt;/restriction>
	     *   &lt;/complexContent>
	     * &lt;/complexType>
	     * </pre>
	     * 
	     * 
	     */
	    @XmlAccessorType(XmlAccessType.FIELD)
	    @XmlType(name = "")
	    public static class Ref implements Serializable {

	        /**
	         * Named clazz because class is a reserved word in Java. The XML attribute is still
	         * called "class".
	         */
	        @XmlAttribute(name = "class")
	        protected String clazz;

	        /**
	         * Gets the value of the clazz property.
	         * 
	         * @return
	         *     possible object is
	         *     {@link String }
	         *     
	         */
	        public String getClazz() {
	            return clazz;
	        }

	        /**
	         * Sets the value of the clazz property.
	         * 
	         * @param value
	         *     allowed object is
	         *     {@link String }
	         *     
	         */
	        public void setClazz(String value) {
	            this.clazz = value;
	        }

	    }

	}
	
	/**
	 * Computes the value of a parameter
	 * 
	 * @param paramName parameter name to be calculated
	 * @return the String representation of the parameter
	 */
	public String getParamValue(String paramName){
		// Simple parameters are searched before compound ones, so a simple parameter shadows a
		// compound one with the same name. Names match case-insensitively and the first match
		// wins. The parameters field must be set, or this throws NullPointerException.
		ArrayList<Param> allParams = new ArrayList<Param>(parameters.getSimpleParam());
		allParams.addAll(parameters.getCompoundParam());
		Iterator<Param> api = allParams.iterator();
		while (api.hasNext()){
			Param thisParam = api.next();
			if (thisParam.getName().equalsIgnoreCase(paramName)){
				if(thisParam instanceof SimpleParam){
					return thisParam.getValue();
					
				} else{
					CompoundParam cp = (CompoundParam)thisParam;
					// A compound value is recomputed on every call and also stored on that
					// parameter.
					return cp.computeValue(this);
				}
			}
		}
		// Null means no simple or compound parameter has that name.
		return null;
	}
	
	/**
	 * Retrieves the current value for a simple parameter
	 * 
	 * @param paramName parameter name 
	 * @return the String representation of this parameter
	 */
	public String getSimpleParamValue(String paramName){
		Iterator<SimpleParam> spi = parameters.getSimpleParam().iterator();
		while (spi.hasNext()){
			SimpleParam thisSimpleParam = spi.next();
			if (thisSimpleParam.getName().equalsIgnoreCase(paramName)){
				return thisSimpleParam.getValue();
			}			
		}
		// Null is returned both for an unknown name and for a parameter whose value was never set.
		return null;
	}

	/**
	 * Calculates the value of a compound parameter
	 * 
	 * @param paramName name of the parameter to be calculated
	 * @return the String representation of the parameter computed
	 */
	public String getCompoundParamValue(String paramName){
		Iterator<CompoundParam> cpi = parameters.getCompoundParam().iterator();
		while (cpi.hasNext()){
			CompoundParam thisCompoundParam = cpi.next();
			if (thisCompoundParam.getName().equalsIgnoreCase(paramName)){
				// Recomputed on every call, just like in getParamValue.
				return thisCompoundParam.computeValue(this);
			}			
		}
		return null;
	}

	/**
	 * Retrieves a simple parameter based in the parameter name
	 * 
	 * @param paramName name of the desired parameter
	 * @return the parameter object (SimpleParam)
	 */
	public SimpleParam getSimpleParam(String paramName){
		Iterator<SimpleParam> spi = parameters.getSimpleParam().iterator();
		while (spi.hasNext()){
			SimpleParam thisSimpleParam = spi.next();
			if (thisSimpleParam.getName().equalsIgnoreCase(paramName)){
				// The live parameter object is returned, so calling setValue on it changes what
				// the value lookups above report.
				return thisSimpleParam;
			}			
		}
		return null;
	}

}
