/*
 * Starts the MCR without its JVM or display, builds a struct from an ordered map, prints the class
 * and value of each field, then serializes the struct, deserializes it and compares the copy with
 * the original. Each array read is disposed once printed, and the struct is disposed last.
 */
import com.mathworks.toolbox.javabuilder.MWApplication;
import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWMCROption;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.util.LinkedHashMap;
import java.util.Map;

/** Example: a struct made from a Map, read back, serialized, deserialized and compared. */
public class StructExample {
    public static void main(String[] args) throws Exception {
        MWApplication.initializeApplication(MWMCROption.NOJVM, MWMCROption.NODISPLAY);
        System.out.println("MCR initialized: " + MWApplication.isMCRInitialized()
                           + ", JVM enabled: " + MWApplication.isMCRJVMEnabled());

        // A LinkedHashMap hands fromMap the fields in insertion order.
        Map<String, Object> person = new LinkedHashMap<String, Object>();
        person.put("name", "Ada");
        person.put("age", 36);
        person.put("scores", new double[] {9.5, 8, 7.25});
        MWStructArray struct = MWStructArray.fromMap(person);
        System.out.println(struct);
        for (String field : struct.fieldNames()) {
            // Index 1 is 1-based, as in MATLAB.
            MWArray value = struct.getField(field, 1);
            System.out.println(field + " (" + value.classID() + "): " + value);
            // Dispose frees the value's MCR array.
            value.dispose();
        }

        byte[] bytes = struct.serialize();
        MWArray copy = MWStructArray.deserialize(bytes);
        System.out.println("Serialized to " + bytes.length + " bytes; the copy is equal: " + copy.equals(struct));
        copy.dispose();
        struct.dispose();
    }
}
