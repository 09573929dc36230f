/*
 * Tests struct arrays: construction, setting and reading fields by linear cell index, by
 * subscripts that put the field first, and by field name with an element index. It checks
 * conversions from a Map, a bean and Properties, and the class ID each Java value gets. It queries
 * and changes the numeric value of a field, and checks the Java exceptions for bad names,
 * subscripts, values and dimensions. Each field read returns the caller's own copy, so disposing
 * it or changing its source afterwards leaves the struct as it was.
 */
package com.mathworks.toolbox.javabuilder;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;

/** Jobs 7 to 9: struct arrays, their conversions from Java data and their field values. */
public class StructArrayTest {

    /** A Java bean with two readable properties. */
    public static class Person {
        /**
         * fromBean turns these two getters into the fields "name" and "age".
         */
        public String getName() { return "Ada"; }
        public int getAge() { return 36; }
    }

    @Test
    public void fieldsAreSetAndReadByIndexSubscriptsAndName() {
        MWStructArray empty = new MWStructArray();
        assertEquals(0, empty.numberOfElements());
        assertEquals(0, empty.numberOfFields());

        // A 1x2 struct with two fields has four cells.
        MWStructArray s = new MWStructArray(new int[] {1, 2}, new String[] {"name", "age"});
        assertArrayEquals(new String[] {"name", "age"}, s.fieldNames());
        assertEquals(2, s.numberOfFields());
        assertEquals(1, s.fieldIndex("age"));
        // Linear cell indices run through the fields fastest: 1 is name(1), 2 is age(1), 3 is
        // name(2), 4 is age(2). The reads of cell 2 (36) and cell 3 ("Bob") below rely on this.
        s.set(1, "Ada");                       // cell 1: field 1 of element 1
        // The subscripts are {field, row, column}, so {2,1,1} is age of element (1,1).
        s.set(new int[] {2, 1, 1}, 36.0);      // field 2 of element (1,1)
        s.set("name", new int[] {1, 2}, "Bob");
        s.set("age", 2, 41.0);
        // get returns plain Java arrays: a string as a one-row char[][], and a scalar as
        // double[][] {{x}}.
        assertArrayEquals(new char[][] {"Ada".toCharArray()}, (char[][]) s.get("name", 1));
        assertArrayEquals(new double[][] {{36}}, (double[][]) s.get(2));
        assertArrayEquals(new char[][] {"Bob".toCharArray()}, (char[][]) s.get(new int[] {1, 1, 2}));
        assertArrayEquals(new double[][] {{41}}, (double[][]) s.get("age", new int[] {1, 2}));
        // A field that was never set reads back as null.
        assertNull(new MWStructArray(1, 1, new String[] {"unset"}).getField(1));

        MWArray field = s.getField("name", 2);
        field.dispose(); // The caller's copy: the struct keeps its value.
        assertEquals("Bob", s.getField(3).toString());

        // getData lists the cells in linear order, so data[3] is cell 4, the age of element 2.
        Object[] data = (Object[]) s.getData();
        assertEquals(4, data.length);
        assertArrayEquals(new double[][] {{41}}, (double[][]) data[3]);
        // cells[0][0][1] is the name of element (1,2), and cells[1][0][0] is the age of element
        // (1,1).
        Object[][][] cells = (Object[][][]) s.toArray(); // [field][row][column]
        assertEquals(2, cells.length);
        assertArrayEquals(new char[][] {"Bob".toCharArray()}, (char[][]) cells[0][0][1]);
        assertArrayEquals(new double[][] {{36}}, (double[][]) cells[1][0][0]);
    }

    @Test
    public void structsAreMadeFromMapsBeansAndProperties() throws Exception {
        MWStructArray nested = new MWStructArray(1, 1, new String[] {"x"});
        // A LinkedHashMap keeps insertion order, so field i+1 lines up with expected[i] in the
        // loop below.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("text", "hi");
        map.put("letter", 'c');
        map.put("flag", true);
        map.put("d", 1.5);
        map.put("f", 2.5f);
        map.put("b", (byte) 3);
        map.put("s", (short) 4);
        map.put("i", 5);
        map.put("l", 6L);
        map.put("row", new int[] {1, 2, 3});
        map.put("matrix", new double[][] {{1, 2, 3}, {4, 5, 6}});
        map.put("struct", nested);
        map.put("none", null);
        MWStructArray s = MWStructArray.fromMap(map);
        // These are the class IDs for the first twelve entries in insertion order. int[] maps to
        // INT32 and double[][] maps to DOUBLE. The thirteenth entry, "none", is checked for null
        // separately.
        MWClassID[] expected = {MWClassID.CHAR, MWClassID.CHAR, MWClassID.LOGICAL, MWClassID.DOUBLE,
            MWClassID.SINGLE, MWClassID.INT8, MWClassID.INT16, MWClassID.INT32, MWClassID.INT64,
            MWClassID.INT32, MWClassID.DOUBLE, MWClassID.STRUCT};
        for (int i = 0; i < expected.length; i++)
            assertEquals(s.fieldNames()[i], expected[i], s.getField(i + 1).classID());
        assertNull(s.getField("none", 1));
        assertArrayEquals(new int[] {2, 3}, s.getField("matrix", 1).getDimensions());
        assertArrayEquals(new double[][] {{1, 2, 3}, {4, 5, 6}}, (double[][]) s.get("matrix", 1));
        assertArrayEquals(new long[][] {{6}}, (long[][]) s.get("l", 1));
        assertArrayEquals(new boolean[][] {{true}}, (boolean[][]) s.get("flag", 1));
        // Changing nested after fromMap leaves the struct's own copy unset.
        nested.set(1, 9.0); // The struct holds a copy.
        assertNull(((MWStructArray) s.getField("struct", 1)).getField(1));

        MWStructArray bean = MWStructArray.fromBean(new Person());
        assertEquals(2, bean.numberOfFields());
        assertEquals("Ada", bean.getField("name", 1).toString());
        // An int bean property becomes INT32.
        assertEquals(MWClassID.INT32, bean.getField("age", 1).classID());

        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        assertEquals("localhost", MWStructArray.fromProperties(properties).getField("host", 1).toString());
    }

    @Test
    public void fieldValuesAnswerQueriesAndChange() {
        MWStructArray s = new MWStructArray(1, 1, new String[] {"m", "t"});
        // A 2x3 matrix.
        s.set("m", 1, new double[][] {{1, 0, 3}, {0, 5, 6}});
        s.set("t", 1, "abc");
        MWArray m = s.getField("m", 1);
        assertEquals(MWClassID.DOUBLE, m.classID());
        assertEquals(2, m.numberOfDimensions());
        assertEquals(6, m.numberOfElements());
        assertFalse(m.isEmpty());
        assertFalse(m.isSparse());
        // The four nonzeros are 1, 5, 3 and 6.
        assertEquals(4, m.numberOfNonZeros());
        // Nonzeros are listed in column-major order with 1-based positions: (1,1), (2,2), (1,3),
        // (2,3).
        assertArrayEquals(new int[] {1, 2, 1, 2}, m.rowIndex());
        assertArrayEquals(new int[] {1, 2, 3, 3}, m.columnIndex());
        // getData is column-major: the columns (1,0), (0,5) and (3,6) are laid end to end.
        assertArrayEquals(new double[] {1, 0, 0, 5, 3, 6}, (double[]) m.getData(), 0);
        // Linear index 4 is row 2, column 2 in column-major order, which holds 5.
        assertEquals(6.0, m.get(new int[] {2, 3}));
        assertEquals(5.0, m.get(4));
        // Linear index 2 is (2,1), so 7 goes under the 1. The setData call then writes the full
        // matrix with the same values, so the result is {{1,8,3},{7,5,6}}.
        m.set(2, 7);
        m.set(new int[] {1, 2}, 8.0);
        m.setData(new double[] {1, 7, 8, 5, 3, 6});
        assertArrayEquals(new double[][] {{1, 8, 3}, {7, 5, 6}}, (double[][]) m.toArray());
        // toString separates rows with a newline and elements with a space.
        assertEquals("1 8 3\n7 5 6", m.toString());

        MWArray t = s.getField("t", 1);
        assertArrayEquals(new char[][] {"abc".toCharArray()}, (char[][]) t.toArray());
        assertEquals("abc", t.toString());
        // A struct array prints its size first, such as "2x2 struct array".
        assertTrue(new MWStructArray(2, 2, new String[] {"a"}).toString().startsWith("2x2 struct array"));
    }

    @Test
    public void mistakesGiveJavaExceptions() throws Exception {
        // A 2x1 struct with the single field "a".
        MWStructArray s = new MWStructArray(2, 1, new String[] {"a"});
        try {
            s.set("b", 1, 1.0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Reference to non-existent field 'b'", e.getMessage());
        }
        // Each subscript set is {field, row, column}: row 3 is past 2, field 2 is past 1, row 0 is
        // below the 1-based start, and column 2 is past 1.
        int[][] badSubscripts = {{1, 3, 1}, {2, 1, 1}, {1, 0, 1}, {1, 1, 2}};
        for (int[] subscripts : badSubscripts) {
            try {
                s.getField(subscripts);
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
        }
        // A linear element index must lie in 1..2 for two elements, so 0 and 3 both fail.
        for (int index : new int[] {0, 3}) {
            try {
                s.get("a", index);
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
        }
        try {
            // A value type with no conversion is refused, and the message names its class.
            MWStructArray.fromMap(java.util.Collections.<String, Object>singletonMap("x", new Object()));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("java.lang.Object"));
        }
        s.set(1, new double[] {1, 2});
        MWArray field = s.getField(1);
        try {
            // The field holds two elements, so index 3 is out of range.
            field.get(3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // A negative dimension is refused.
            new MWStructArray(new int[] {-1, 1}, new String[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try { // A non-struct array is refused by validate().
            // A deep copy of the double field's native array has the wrong type for a struct, and
            // the message names the type.
            new MWStructArray(((MWBuiltinArray) field).getNativeArray().deepCopy());
            fail();
        } catch (ArrayStoreException e) {
            assertEquals("Cannot initialize struct array with type: double", e.getMessage());
        }
    }
}
