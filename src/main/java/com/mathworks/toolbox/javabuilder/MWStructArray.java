package com.mathworks.toolbox.javabuilder;

import com.mathworks.toolbox.javabuilder.internal.MWMCR;
import com.mathworks.toolbox.javabuilder.internal.NativePtr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This is the wrapper class for a MATLAB struct array.
 */
public class MWStructArray extends MWBuiltinArray
{
    /*
     * Constructors - Initialize MWArray Objects
     */

    /**
     * Creates an empty struct array
     */
    public MWStructArray()
    {
        // The base constructor runs validate, which rejects any native array whose class is not
        // STRUCT.
        super(MWUtil.CreateEmptyArray(MWClassID.STRUCT));
    }

    /**
     * Creates a struct array with the given dimensions
     * @param dimensions The dimensions for the new struct array
     * @param fieldnames The field names
     */
    public MWStructArray(int[] dimensions, String[] fieldnames)
    {
        super(MWUtil.CreateStructArray(dimensions, fieldnames));
    }

    /**
     * Creates a struct array with the given number of rows and columns
     * @param rows The number of rows for the new struct array
     * @param columns The number of columns for the new struct array
     * @param fieldnames The field names
     */
    public MWStructArray(int rows, int columns, String[] fieldnames)
    {
        super(MWUtil.CreateStructArray(rows, columns, fieldnames));
    }

    /*
     * Package level NativeArray Constructor
     */
    MWStructArray(NativeArray array)
    {
        super(array);
    }
    /*
     * Package level NativePtr Constructor
     */
    MWStructArray(NativePtr pArray)
    {
        super(pArray);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public Object sharedCopy()
    {
        return new MWStructArray(getNativeArray().sharedCopy());
    }

    public MWClassID classID()
    {
        return MWClassID.STRUCT;
    }


    /**
     * Gets the number of fields in the struct array.
     * @return The number of fields.
     * @post {@code $ret == fieldNames().length}
     */
    public int numberOfFields()
    {
        return MWMCR.getNativeMCR().mxGetNumberOfFields(getNativeArray());
    }


    /**
     * Gets an array of the structure field names
     * @return The field names.
     */
    public String[] fieldNames()
    {
        return MWMCR.getNativeMCR().mxGetFieldNames(getNativeArray());
    }


    /**
     * Gets the field index for the given field name
     * @param fieldname The field name
     * @return The field index.
     */
    public int fieldIndex(String fieldname)
    {
        return MWMCR.getNativeMCR().mxGetFieldNumber(getNativeArray(), fieldname);
    }

    /**
     * Sets the data of this array at the linear index
     * @param index The linear index of the cell to set
     * @param data The data to set
     */
    public void set(int index, Object data)
    {
        // The index is 1-based over all field cells, of which there are numberOfElements times
        // numberOfFields.
        MWUtil.SetCell(getNativeArray(), index, data);
    }

    /**
     * Sets the data of this array at the designated index
     * @param idx The index of the cell to set
     * @param data The data to set
     */
    public void set(int[] idx, Object data)
    {
        set(MWUtil.CalcStructSingleSubscript(getNativeArray(), idx), data);
    }

    /**
     * Sets the data of this array at the designated index
     * @param name The name of the field to set
     * @param idx The index in the struct of the field
     * @param data The data to set
     */
    public void set(String name, int[] idx, Object data)
    {
        set(MWUtil.CalcStructSingleSubscript(getNativeArray(), name, idx), data);
    }

    /**
     * Sets the data of this array at the designated index
     * @param name The name of the field to set
     * @param index The linear index within the struct of the field
     * @param data The data to set
     */
    public void set(String name, int index, Object data)
    {
        set(MWUtil.CalcStructSingleSubscript(getNativeArray(), name, index), data);
    }


    /**
     * Gets the data of this array at the linear index
     * @param index The linear index of the cell to get
     * @return a Java object
     */
    public Object get(int index)
    {
        // The temporary field wrapper is disposed in finally even if toArray throws. An empty
        // field returns null.
        MWArray tmp = null;
        try {
            tmp = getField(index);
            return (tmp != null) ? tmp.toArray() : null;
        } finally {
            if(tmp != null)
                tmp.dispose();
        }
    }
    /**
     * Gets the data of this array at the given index
     * @param idx The index of the cell to get
     * @return a Java object
     */
    public Object get(int[] idx)
    {
        MWArray tmp = null;
        try {
            tmp = getField(idx);
            return (tmp != null) ? tmp.toArray() : null;
        } finally {
            if(tmp != null)
                tmp.dispose();
        }
    }
    /**
     * Gets the data of this array at the given index
     * @param name The name of the field to get
     * @param idx The index in the struct of the field
     * @return a Java object
     */
    public Object get(String name, int[] idx)
    {
        MWArray tmp = null;
        try {
            tmp = getField(name, idx);
            return (tmp != null) ? tmp.toArray() : null;
        } finally {
            if(tmp != null)
                tmp.dispose();
        }
    }
    /**
     * Gets the data of this array at the linear index
     * @param name The name of the field to get
     * @param index The linear index within the struct of the field
     * @return a Java object
     */
    public Object get(String name, int index)
    {
        MWArray tmp = null;
        try {
            tmp = getField(name, index);
            return (tmp != null) ? tmp.toArray() : null;
        } finally {
            if(tmp != null)
                tmp.dispose();
        }

    }

    /**
     * Gets MATLAB data for the provided linear index
     * @param index The linear index
     * @return An MWArray subclass, or null if the cell is empty
     */
    public MWArray getField(int index)
    {
    	return (MWArray) MWUtil.GetCell(getNativeArray(), index);
    }

    /**
     * Gets MATLAB data for the provided index
     * @param index The subscripts
     * @return an MWArray subclass, or null if the cell is empty
     */
    public MWArray getField(int[] index)
    {
        return (MWArray) MWUtil.GetCell(getNativeArray(),
                                        MWUtil.CalcStructSingleSubscript(getNativeArray(), index));
    }
    /**
     * Gets MATLAB data for the provided index
     * @param field The name of the field
     * @param index The index in the struct
     * @return an MWArray subclass, or null if the cell is empty
     */
    public MWArray getField(String field, int[] index)
    {
       	return (MWArray) MWUtil.GetCell(getNativeArray(),
                   		    			MWUtil.CalcStructSingleSubscript(getNativeArray(), field, index));
    }
    /**
     * Gets MATLAB data for the provided index
     * @param field The name of the field
     * @param index The linear index within the struct
     * @return an MWArray subclass, or null if the cell is empty
     */
    public MWArray getField(String field, int index)
    {
        return (MWArray) MWUtil.GetCell(getNativeArray(),
                                        MWUtil.CalcStructSingleSubscript(getNativeArray(), field, index));
    }

	public Object getData()
	{
        MWArray tmp = null;
        // There is one slot per field of every element. A 2-by-3 struct with 4 fields has 24
        // slots.
        Object[] arr = new Object[this.numberOfElements()*this.numberOfFields()];
        try {
            for(int i = 0; i < arr.length; i++) {
                // Cell indices are 1-based, hence i+1. Each temporary is disposed right after
                // conversion and reset to null, so the finally block disposes only the one that
                // was in use if toArray threw.
                if( (tmp = getField(i+1)) != null) {
                    arr[i] = tmp.toArray();
                    tmp.dispose();
                    tmp = null;
                }
            }
            return arr;
        } finally {
            if(tmp != null)
                tmp.dispose();
        }
	}

    public Object[] toArray()
    {
        // This counts field cells, not fields: elements times fields.
        int nfields = this.numberOfElements()*this.numberOfFields();
        MWArray[] arr = new MWArray[nfields];
        int[] dims = getDimensions();
        // The field count is placed in front of the struct dimensions. For example, a 2-by-3
        // struct with 4 fields gives dims {2,3} and newDims {4,2,3}.
        int[] newDims = new int[dims.length+1];
        newDims[0] = this.numberOfFields();
        for(int i = 0; i < dims.length; i++)
            newDims[i+1] = dims[i];

        try {
            for(int i = 0; i<nfields; i++)
                arr[i] = getField(i+1);
            return MWUtil.cells2Array(arr, newDims);
        } finally {
            // Every fetched field wrapper is passed to disposeArray whether or not the conversion
            // succeeded.
            disposeArray(arr);
        }
    }

    @Override
    protected void validate()
    {
        super.validate();
        // This is reached from the base constructor and from readResolve. A non-STRUCT native
        // array is disposed before the exception, so a rejected instance does not keep it.
        final MWClassID classID = getNativeArray().classID();
        if(classID != MWClassID.STRUCT) {
            this.dispose();
            throw new ArrayStoreException("Cannot initialize struct array with type: " + classID.toString());
        }
    }

    /**
     * Converts a Map into a 1-by-1 struct array, using the keys as field names
     * and the values as the corresponding field values.
     *
     * @param source The map to be converted.
     *
     * @return A MWStructArray containing the map's entries.
     *
     * @throws MWException if the struct array cannot be created.
     *
     */
	public static MWStructArray fromMap(Map<String, Object> source) throws MWException
    {
		// The keys become field names in the map's key-set order. An empty map gives a 1-by-1
		// struct with no fields.
		MWStructArray ret = 
            new MWStructArray(1,1, source.keySet().toArray(new String[source.size()]));
		// Index 1 is the only element of the 1-by-1 struct. Null values are passed to set
		// unchanged.
		for(Map.Entry<String, Object> entry: source.entrySet()) 
			ret.set(entry.getKey(), 1, entry.getValue());
		return ret;
	}

    /**
     * Converts a Java Bean into a 1-by-1 struct array, using the names of the readable
     * properties (except {@code class}) as field names and their values as field values.
     *
     * To update specific fields afterwards, use {@code MWStructArray.set(String, int, Object)}.
     *
     * @param source The Java Bean to be converted.
     *
     * @return A MWStructArray containing the bean's properties.
     *
     * @throws MWException if a property cannot be read.
     *
     */
    public static MWStructArray fromBean(Object source) throws IntrospectionException, MWException
    {
        // A null source throws NullPointerException here.
        BeanInfo info = Introspector.getBeanInfo(source.getClass());
        PropertyDescriptor[] properties = info.getPropertyDescriptors();
        Map<String, Object> map = new HashMap<String, Object>();

        for ( PropertyDescriptor propertyDescriptor : properties ) {

            Method getter = propertyDescriptor.getReadMethod();
            try {
                // Properties without a read method are skipped. The getClass-derived "class"
                // property is excluded, since every object has it.
                if ( getter != null && !getter.getName().equalsIgnoreCase("getClass")) {
                    map.put(propertyDescriptor.getName(), getter.invoke(source));
                }
            } catch (IllegalArgumentException e) {
                // Only the message is kept in the MWException. The original exception is not
                // attached as its cause.
                throw new MWException("Issue creating MWStructArray from Bean.  Error: " + e.getMessage());
            } catch (IllegalAccessException e) {
                throw new MWException("Issue creating MWStructArray from Bean.  Error: " + e.getMessage());
            } catch (InvocationTargetException e) {
                throw new MWException("Issue creating MWStructArray from Bean.  Error: " + e.getMessage());
            }
        }

        return fromMap(map);
    }

    /**
     * Converts a Properties object into a 1-by-1 struct array, using the property names
     * as field names and the property values as field values.
     *
     * This only handles the keys and String values of the Properties object.  It won't handle
     * nested Properties.
     *
     * @param source The properties to be converted.
     *
     * @return A MWStructArray containing the properties.
     */
    public static MWStructArray fromProperties(Properties source)
    {
        // propertyNames includes keys from the defaults list, and it throws ClassCastException if
        // any key is not a String.
        Enumeration e = source.propertyNames();

        // Figure out the length of the Enumeration
        int propCount = 0;
        // The enumeration is walked once only to count the names, because the array must be sized
        // before it is filled.
        while ( e.hasMoreElements() ) {
           e.nextElement();
            propCount++;
        }

        String[] propNames = new String[propCount];

        // A fresh enumeration is needed, because the first one is exhausted by the counting loop.
        e = source.propertyNames();
        int i = 0;
        while ( e.hasMoreElements() ) {
            propNames[i++] = (String) e.nextElement();
        }

        MWStructArray ret =
                new MWStructArray(1,1, propNames);
        for( String s: propNames ) {
            // getProperty also consults the defaults, matching the names gathered from
            // propertyNames.
            ret.set(s, 1, source.getProperty(s));
        }
        return ret;
    }
}
