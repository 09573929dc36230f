/*
 * Builds small struct arrays with person() and checks deep clones, shared copies, equality,
 * hashing and ordering, and disposal. It also checks byte round trips through serialize and
 * deserialize, and Java object-stream serialization. Function handle bytes built by functionHandle
 * are deserialized and checked for their text, class and shape, and for refusing data access.
 * deserialize is called on MWStructArray, yet it returns the class that matches the bytes.
 */
package com.mathworks.toolbox.javabuilder;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Jobs 9 to 12: copies, comparison and disposal; byte and Java serialization; function handles. */
public class SerializationTest {

    private static MWStructArray person(String name) {
        MWStructArray s = new MWStructArray(1, 1, new String[] {"name", "scores"});
        // Element indices are 1-based: 1 is the only element of this 1x1 struct.
        s.set("name", 1, name);
        s.set("scores", 1, new double[] {1, 2, 3});
        return s;
    }

    /** A function handle in the stand-in's serialized form (stubs/README.md). */
    private static byte[] functionHandle(String text) {
        // The length written counts UTF-8 bytes, not chars. The buffer holds five 4-byte
        // little-endian ints and then the text, so "@(x)x.^2" needs 20 + 8 = 28 bytes.
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(20 + utf8.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(16).putInt(2).putInt(1).putInt(1).putInt(utf8.length).put(utf8).array();
    }

    @Test
    public void copiesAreIndependentAndCompareConsistently() throws Exception {
        MWStructArray original = person("Ada");
        // The clone is deep: renaming the copy below leaves the original's name "Ada".
        MWStructArray copy = (MWStructArray) original.clone();
        assertEquals(original, copy);
        assertEquals(original.hashCode(), copy.hashCode());
        assertEquals(0, original.compareTo(copy));
        copy.set("name", 1, "Bob");
        assertEquals("Ada", original.getField("name", 1).toString());
        assertNotEquals(original, copy);
        // compareTo must be antisymmetric: swapping the operands flips the sign.
        assertEquals(-Integer.signum(copy.compareTo(original)), Integer.signum(original.compareTo(copy)));
        assertNotEquals(0, original.compareTo(copy));

        // sharedCopy is typed as Object, yet it must still be a struct array equal to its source.
        Object shared = original.sharedCopy();
        assertTrue(shared instanceof MWStructArray);
        assertEquals(original, shared);
        MWArray scores = original.getField("scores", 1);
        assertEquals(scores, scores.clone());
        assertEquals(scores, scores.sharedCopy());
    }

    @Test
    public void aDisposedArrayRefusesUse() {
        MWArray scores = person("Ada").getField("scores", 1);
        scores.dispose();
        // A second dispose must not throw.
        scores.dispose();
        try {
            // Any use after disposal throws an IllegalStateException with the exact message below.
            scores.numberOfElements();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Attempt to use an MWArray that has been disposed", e.getMessage());
        }
    }

    @Test
    public void bytesDeserializeToAnEqualArrayOfTheRightClass() {
        MWStructArray original = person("Ada");
        // The struct's bytes come back as a struct, while a double field's bytes come back as
        // MWBuiltinArray.
        MWArray struct = MWStructArray.deserialize(original.serialize());
        assertTrue(struct instanceof MWStructArray);
        assertEquals(original, struct);
        MWArray scores = MWStructArray.deserialize(original.getField("scores", 1).serialize());
        assertEquals(MWBuiltinArray.class, scores.getClass());
        assertArrayEquals(new double[] {1, 2, 3}, (double[]) scores.getData(), 0);
        // Null and zero-length input both yield an empty 0x0 array rather than an error.
        for (byte[] empty : new byte[][] {null, new byte[0]}) {
            MWArray array = MWStructArray.deserialize(empty);
            assertTrue(array.isEmpty());
            assertArrayEquals(new int[] {0, 0}, array.getDimensions());
        }
        try {
            // Three bytes that are not a valid encoding must give an IllegalArgumentException.
            MWStructArray.deserialize(new byte[] {1, 2, 3});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void javaSerializationRestoresAnEqualArray() throws Exception {
        MWStructArray original = person("Ada");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Two objects go to one stream and are read back in the same order.
        out.writeObject(original);
        out.writeObject(original.getField("scores", 1));
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(original, in.readObject());
        MWArray scores = (MWArray) in.readObject();
        // A row vector prints its elements separated by spaces.
        assertEquals("1 2 3", scores.toString());
    }

    @Test
    public void functionHandlesFromTheRuntimeKeepTheirText() {
        MWArray handle = MWStructArray.deserialize(functionHandle("@(x)x.^2"));
        assertTrue(handle instanceof MWFunctionHandle);
        assertEquals("@(x)x.^2", handle.toString());
        assertEquals(MWClassID.FUNCTION, handle.classID());
        assertArrayEquals(new int[] {1, 1}, handle.getDimensions());
        assertEquals(1, handle.numberOfElements());
        // A handle survives a byte round trip equal to itself.
        assertEquals(handle, MWStructArray.deserialize(handle.serialize()));
        try {
            // A handle has no data: both getData and toArray are unsupported.
            handle.getData();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            handle.toArray();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        MWStructArray s = new MWStructArray(1, 1, new String[] {"f"});
        // Storing a handle in a struct field keeps its subclass when the field is read back.
        s.set("f", 1, handle);
        assertTrue(s.getField("f", 1) instanceof MWFunctionHandle);
    }
}
